/*
 * Declares view-side operations for a match-card screen: showing one match, a match at a position
 * or a whole list, an item range, a tab index, loading and refreshing states, toasts, the activity
 * context and a retry hook.
 */
package com.cydelor.challenge.card;

import android.content.Context;

import com.cydelor.challenge.user.UserMatchModel;

import java.util.List;

public interface MatchCardContract {

    void setItemRange(int start, int count);

    void showMatch(UserMatchModel matchModel);

    void showMatchAt(UserMatchModel matchModel, int pos);

    void setMatches(List<UserMatchModel> matchModels);

    void setTabIndex(int index);

    void setLoading(boolean loading);

    void setRefreshing(boolean refreshing);

    void showToast(String msg);

    Context getActivityContext();

    void onRetry();
}
