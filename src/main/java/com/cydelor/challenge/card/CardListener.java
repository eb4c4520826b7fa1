/*
 * Callbacks a card screen receives: shown state, a card's state for a user, undo, refresh and
 * toast.
 */
package com.cydelor.challenge.card;

import com.cydelor.challenge.user.UserMatchModel;

public interface CardListener {
    void onShowState(int state);

    void onShowCardState(int state, UserMatchModel userMatchModel);

    void onUndo();

    void onRefresh();

    void onToast(int toastId);
}
