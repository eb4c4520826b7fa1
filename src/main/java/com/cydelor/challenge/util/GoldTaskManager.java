/*
 * Fetches the current user's gold amount and extra gold-task settings from the server, and copies
 * them into the UserManager singleton and ChallengePrefs. refreshGoldAmount reports its outcome to
 * every callback in a shared static list, while refreshGoldTasks reports only to the callback
 * passed in. applyCachedGoldTasks repeats the refreshGoldTasks success assignments from the stored
 * copy, so it can restore settings before a network call returns. All methods are static and go
 * through UserManager.getInstance(), so they need a current user (for requests) and a context (for
 * prefs).
 */
package com.cydelor.challenge.util;

import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.GoldAmount;
import com.cydelor.challenge.server.model.GoldTaskInfo;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.user.UserBaseInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoldTaskManager {

    /**
     * Shared by every refreshGoldAmount call and never pruned except by clearCallbacks, so a
     * callback added twice is notified twice per result.
     */
    private static List<GoldTaskCallback> callbacks = new ArrayList<>();

    /**
     * Registers the callback first, then asks the server for the coin count, and on any outcome
     * notifies every registered callback, not just this one.
     */
    public static void refreshGoldAmount(GoldTaskCallback callback) {
        // Registration comes before the user check, so with no current user the callback is still
        // kept and no request is sent; it is only notified by a later refresh.
        addCallback(callback);
        UserBaseInfo currentUser = UserManager.getInstance().getCurrentUser();
        if (currentUser == null) {
            return;
        }
        String userId = currentUser.uid;
        // The user id fills the path, e.g. uid "42" gives "/user/42/coin/num" before buildApiUrl
        // is applied.
        String uri = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/user/%s/coin/num", userId));
        ServerApiFactory.getApi().getGoldAmount(userId, userId, uri)
                .enqueue(new ResponseCallback<BaseResponseModel<GoldAmount>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<GoldAmount> baseResponseModel) {
                        // The server amount is cast to long, stored on UserManager, and then
                        // persisted with the same value on the next line.
                        UserManager.getInstance().sessionStartTime = (long) baseResponseModel.data.mAmount;
                        ChallengePrefs.saveGoldCoinAmount(UserManager.getInstance().getContext(), UserManager.getInstance().sessionStartTime);
                        // Callbacks run only after the prefs write, so a listener that reads
                        // ChallengePrefs sees the new amount.
                        notifyCallbacks(true);
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<GoldAmount> baseResponseModel) {
                        // Any non-success response code counts as a failure for listeners, the
                        // same as a transport error.
                        notifyCallbacks(false);
                    }

                    @Override
                    protected void onFail(int errorCode, String errorMsg) {
                        notifyCallbacks(false);
                    }
                });
    }

    public static void addCallback(GoldTaskCallback callback) {
        if (callback != null){
            callbacks.add(callback);
        }
    }

    /**
     * Calls every registered callback in insertion order with the same result; the list is not
     * cleared afterwards.
     */
    public static void notifyCallbacks(boolean result) {
        for (int i = 0; i < callbacks.size(); i++) {
            callbacks.get(i).onResult(result);
        }
    }

    /**
     * Drops every callback added by refreshGoldAmount or addCallback, so none of them hear later
     * results.
     */
    public static void clearCallbacks() {
        callbacks.clear();
    }

    /**
     * Fetches the additional-task settings, stores them in prefs and on UserManager, and reports
     * only to the given callback, which may be null.
     */
    public static void refreshGoldTasks(GoldTaskCallback callback) {
        UserBaseInfo currentUser = UserManager.getInstance().getCurrentUser();
        if (currentUser == null) {
            return;
        }
        String uri = UserManager.buildApiUrl(String.format(Locale.US, "/user/%s/tasks/additional", UserManager.getInstance().getCurrentUser().uid));
        // The uid is sent twice along with the device language code, e.g. "en", so the server can
        // choose the language of its task data.
        ServerApiFactory.getApi().getAdditionalTasks(currentUser.uid, Locale.getDefault().getLanguage(), currentUser.uid, uri)
                .enqueue(new ResponseCallback<BaseResponseModel<GoldTaskInfo>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<GoldTaskInfo> response) {
                        GoldTaskInfo taskInfo = response.data;
                        ChallengePrefs.saveTaskAdditionalInfo(UserManager.getInstance().getContext(), taskInfo);
                        UserManager.getInstance().tabIndex = taskInfo.mRewardInvite;
                        UserManager.getInstance().lastSentUid = taskInfo.mRewardInviteDisplay;
                        UserManager.getInstance().dailyLimit = taskInfo.mRewardInvited;
                        UserManager.getInstance().swipeCount = taskInfo.mRewardInvitedActive;
                        UserManager.getInstance().lastMatchUid = taskInfo.mRewardSignTask;
                        UserManager.getInstance().cardIndex = taskInfo.mRewardGiveLike;
                        // 消费类 - 正数
                        UserManager.getInstance().superLikeLimit = Math.abs(taskInfo.mExpendChangeRandomGender);
                        UserManager.getInstance().chatRefreshSeconds = Math.abs(taskInfo.mExpendWhoLikeMe);
                        UserManager.getInstance().swipeLimit = Math.abs(taskInfo.mExpendSuperLike);
                        UserManager.getInstance().cancelLimit = Math.abs(taskInfo.mExpendRewind);
                        // A zero selfie reward leaves the previous likeLimit unchanged; any other
                        // value is stored as its absolute value, e.g. -20 becomes 20.
                        if (taskInfo.mRewardCharmSelfie != 0) {
                            UserManager.getInstance().likeLimit = Math.abs(taskInfo.mRewardCharmSelfie);
                        }

                        // Sets the countdown under the key "gold_task" to the server's refresh
                        // value on every successful fetch.
                        KeyedCountdownTimer.getInstance().setDuration("gold_task", taskInfo.mRefresh);

                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<GoldTaskInfo> baseResponseModel) {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }

                    @Override
                    protected void onFail(int errorCode, String errorMsg) {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                });
    }

    /**
     * Applies the last saved task settings without a network call; if nothing was saved,
     * UserManager and the timer are left unchanged.
     */
    public static void applyCachedGoldTasks() {
        GoldTaskInfo goldTaskInfo = ChallengePrefs.getTaskAdditionalInfo(UserManager.getInstance().getContext());
        if (goldTaskInfo == null) {
            return;
        }
        UserManager.getInstance().tabIndex = goldTaskInfo.mRewardInvite;
        UserManager.getInstance().lastSentUid = goldTaskInfo.mRewardInviteDisplay;
        UserManager.getInstance().dailyLimit = goldTaskInfo.mRewardInvited;
        UserManager.getInstance().swipeCount = goldTaskInfo.mRewardInvitedActive;
        UserManager.getInstance().lastMatchUid = goldTaskInfo.mRewardSignTask;
        UserManager.getInstance().cardIndex = goldTaskInfo.mRewardGiveLike;
        // 消费类 - 正数
        UserManager.getInstance().superLikeLimit = Math.abs(goldTaskInfo.mExpendChangeRandomGender);
        UserManager.getInstance().chatRefreshSeconds = Math.abs(goldTaskInfo.mExpendWhoLikeMe);
        UserManager.getInstance().swipeLimit = Math.abs(goldTaskInfo.mExpendSuperLike);
        UserManager.getInstance().cancelLimit = Math.abs(goldTaskInfo.mExpendRewind);
        if (goldTaskInfo.mRewardCharmSelfie != 0) {
            UserManager.getInstance().likeLimit = Math.abs(goldTaskInfo.mRewardCharmSelfie);
        }
        KeyedCountdownTimer.getInstance().setDuration("gold_task", goldTaskInfo.mRefresh);
    }

    /**
     * Receives true after a successful server response and false after a non-success code or a
     * failed request.
     */
    public interface GoldTaskCallback {
        void onResult(boolean successful);
    }

}
