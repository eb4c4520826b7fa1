/*
 * Drives a swipeable stack of recommended user cards: it pages cards from the server into
 * userList, hands each page to the view, and sends like, dislike, super like and rewind requests
 * whose responses update remaining-count fields on UserManager's ChallengeInit object, put cards
 * back or drop them, and pick dialogs through view.setItemRange. Loading enters through
 * onCardSwipeLeft and is guarded by the volatile loading flag, set before each request and cleared
 * in onAfter. Like and dislike push the user onto the front of likedUsers and record actionType,
 * which the rewind in setSwipeEnabled later reads. A successful or code-1002 super like sets
 * skipNextLike, so the next call to like is swallowed. Matches are written to the friend store
 * through saveMatch.
 */
package com.cydelor.challenge.card;

import com.cydelor.challenge.R;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.base.LikeResult;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.database.UserEventTable;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.challenge.server.model.UserSettingRespond;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.user.UserMatchModel;
import com.cydelor.challenge.util.CountdownTimer;
import com.cydelor.challenge.util.GoldTaskManager;
import com.cydelor.common.network.GlobalScopeTimeUtil;
import com.cydelor.common.utils.LocationUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserMatchCardPresenter implements MatchCardCallback {
    /**
     * Page size sent with every card request; pageIndex counts pages of this size.
     */
    private static final int PAGINATION_SIZE = 10;
    /**
     * Divisor that turns the millisecond clock into the seconds stored in createTime.
     */
    private static final long MILLIS_PER_SECOND = 1000L;
    /**
     * Sent as the trigger argument of both card requests.
     */
    private static final String LAZY_LOAD_TRIGGER = "v3";
    private static final String RETENTION_EVENT = "send_super_like";
    private static final String MATCH_EVENT = "match";
    private static final String SUPER_LIKE_EVENT = "social_homepage_like_success";
    private static final String LANG_PARAM = "lang";
    /**
     * Cards waiting in the stack, in display order; likes, dislikes and super likes remove from it
     * and rejected likes or rewinds reinsert at index 0.
     */
    public List<UserMatchModel> userList = new ArrayList<>();
    /**
     * Receives every UI update; its getActivityContext() returning null is how late responses
     * detect that the screen is gone.
     */
    MatchCardContract view;
    /**
     * Undo history of liked and disliked users, newest at index 0; setSwipeEnabled rewinds only
     * the entry at index 0.
     */
    private List<UserMatchModel> likedUsers = new ArrayList<>();
    /**
     * Set to the user whose like came back with an account-exception code or 1003.
     */
    private UserMatchModel lockedUser;
    /**
     * Zero-based page number of the next card request; reset to 0 when cards run out or the
     * filtered endpoint returns an empty page.
     */
    private int pageIndex = 0;
    /**
     * 1 after a like, 2 after a dislike; sent as "type" by the rewind and picks the slot its card
     * is shown in.
     */
    private int actionType;
    /**
     * true 的时候，跳过 action like
     */
    private boolean skipNextLike;
    /**
     * Volatile so a second load started while one is in flight sees the flag and returns.
     */
    private volatile boolean loading = false;
    /**
     * Cached copy of the stored settings; reread in refreshSettings and written back after the
     * account is unpaused.
     */
    private UserSettingRespond.UserSettingConfig userSettings;
    private UserMatchModel superLikeUser;
    /**
     * Once true, the milestone dialog is no longer offered after a like.
     */
    private boolean promptShown;
    private boolean secondPromptShown;
    /**
     * Session counts of likes and dislikes, passed to the ChallengePrefs checks that decide which
     * dialog to show.
     */
    private int likeCount;
    private int dislikeCount = 0;
    private boolean filtered = false;
    private boolean actionInProgress = false;
    private String lastQuery = "";

    /**
     * Reads the stored settings at once, so the view's context must already be available when the
     * presenter is built.
     */
    public UserMatchCardPresenter(MatchCardContract matchCardFragment) {
        view = matchCardFragment;
        userSettings = ChallengePrefs.getUserSettingConfig(view.getActivityContext());
    }

    /**
     * Rereads settings from storage; when the match card is hidden it moves to tab 2 and loads
     * nothing, otherwise it starts a card load.
     */
    public void refreshSettings() {
        userSettings = ChallengePrefs.getUserSettingConfig(view.getActivityContext());
        if (userSettings.hideMatchCard()) {
            view.setTabIndex(2);
            return;
        }
        onCardSwipeLeft();
    }

    @Override
    public void onCardSwipeLeft() {
        // A load already in flight makes this call a no-op until its onAfter clears the flag.
        if (loading) {
            return;
        }
        // Without a signed-in user the unfiltered endpoint is used; with one, the request carries
        // the stored age, gender and distance filters.
        if (UserManager.getInstance().getCurrentUser() == null) {
            loadNearbyCards();
        } else {
            loadRecommendedCards();
        }

    }

    private void loadNearbyCards() {
        // Location may be null, in which case lon and lat go out as null.
        LocationUtils.MyLocationModel location = LocationUtils.getLocation(view.getActivityContext(), null);
        String lon = null;
        String lat = null;
        if (null != location) {
            lon = String.valueOf(location.getLongitude());
            lat = String.valueOf(location.getLatitude());
        }

        // The flag is raised before the request so repeated calls return early; onAfter lowers it
        // and turns refreshing back on whatever the outcome.
        loading = true;
        view.setRefreshing(false);
        String loc = Locale.getDefault().getCountry();
        String lang = view.getActivityContext().getResources().getConfiguration().locale.getLanguage();
        String trigger = LAZY_LOAD_TRIGGER;
        ServerApiFactory.getApi().getRecommendedUsers(pageIndex, PAGINATION_SIZE, lon, lat, loc, lang, trigger)
                .enqueue(new ResponseCallback<BaseResponseModel<List<UserMatchModel>>>() {
            @Override
            protected void onSuccess(BaseResponseModel<List<UserMatchModel>> data) {
                // An empty page shows tab 1, but pageIndex still advances below, so the next load
                // asks for the following page.
                if (CollectionUtils.isEmpty(data.data)) {
                    view.setTabIndex(1);
                } else {
                    appendCards(data.data);
                }
                pageIndex++;
            }

            @Override
            protected void onFail(int errorCode, String msg) {
                view.setTabIndex(1);
            }

            @Override
            protected void onOtherCode(BaseResponseModel<List<UserMatchModel>> body) {
                view.setTabIndex(1);
            }

            @Override
            protected void onAfter() {
                loading = false;
                view.setRefreshing(true);
            }
        });
    }

    private void loadRecommendedCards() {
        // Returns without touching loading when no signed-in user with a uid exists.
        if (UserManager.getInstance().getCurrentUser() == null || StringUtils.isEmpty(UserManager.getInstance().getCurrentUser().uid)) {
            return;
        }

        // Without network it switches to tab 1 but does not return, so the request is still sent.
        if (!NetworkUtils.isNetworkAvailable(view.getActivityContext())) {
            view.setTabIndex(1);
        }

        String uid = UserManager.getInstance().getCurrentUser().uid;
        // The uid is formatted with Locale.ENGLISH so the path does not depend on the device
        // locale.
        String apiPath = String.format(Locale.ENGLISH, "/sns/%s/recommend", uid);
        String url = UserManager.buildApiUrl(apiPath);

        LocationUtils.MyLocationModel location = LocationUtils.getLocation(view.getActivityContext(), null);
        String lon = null;
        String lat = null;
        if (null != location) {
            lon = String.valueOf(location.getLongitude());
            lat = String.valueOf(location.getLatitude());
        }

        loading = true;
        view.setRefreshing(false);

        UserSettingRespond.UserSettingConfig config = ChallengePrefs.getUserSettingConfig(view.getActivityContext());
        int minAge = config.minAge;
        int maxAge = config.maxAge;
        int gender = config.showMeGender;
        String loc = Locale.getDefault().getCountry();
        String lang = view.getActivityContext().getResources().getConfiguration().locale.getLanguage();

        int distance = config.maxDistance;
        int isRevisit = 0;

        // Evaluated from the same stored config that supplies the request filters, before the
        // request is sent.
        filtered = matchesFilter(gender, minAge, maxAge, distance);
        String trigger = LAZY_LOAD_TRIGGER;
        ServerApiFactory.getApi()
                .getRecommendUsersByFilter(uid, pageIndex, PAGINATION_SIZE, lon, lat, minAge, maxAge, gender, loc, lang, distance, isRevisit,
                        uid, url, trigger)
                .enqueue(new ResponseCallback<BaseResponseModel<List<UserMatchModel>>>() {
            @Override
            protected void onFail(int errorCode, String msg) {
                // Failure and unexpected codes lead to tab 2 when the cached settings hide the
                // match card, otherwise to tab 1.
                if (userSettings.hideMatchCard()) {
                    view.setTabIndex(2);
                } else {
                    view.setTabIndex(1);
                }
            }

            @Override
            protected void onSuccess(BaseResponseModel<List<UserMatchModel>> data) {
                // An empty page is still passed on so the view gets setMatches even when nothing
                // was added.
                appendCards(data.data);

                // An empty page resets paging: after pages 0, 1 and 2 returned cards pageIndex is
                // 3, and an empty page 3 sets it to 0 so the next load starts from the first page
                // again.
                if (CollectionUtils.isEmpty(data.data)) {
                    pageIndex = 0;
                } else {
                    pageIndex++;
                }
            }

            @Override
            protected void onOtherCode(BaseResponseModel<List<UserMatchModel>> body) {
                if (userSettings.hideMatchCard()) {
                    view.setTabIndex(2);
                } else {
                    view.setTabIndex(1);
                }
            }

            @Override
            protected void onAfter() {
                loading = false;
                view.setRefreshing(true);
            }

        });
    }

    /**
     * Appends a page to userList only when it has entries, but always forwards the page, empty or
     * null, to view.setMatches.
     */
    private void appendCards(List<UserMatchModel> data) {
        if (!CollectionUtils.isEmpty(data)) {
            userList.addAll(data);
        }
        view.setMatches(data);
    }

    /**
     * Returns true when no signed-in user exists. Otherwise true only when a nonzero gender
     * differs from the user's gender and the filters are exactly 13, 55 and 100: gender 2 for a
     * user of gender 1 with ages 13 to 55 and distance 100 gives true, the same with maxAge 40
     * gives false, and gender 0 gives false.
     */
    private boolean matchesFilter(int gender, int minAge, int maxAge, int distance) {
        if (null == UserManager.getInstance().getCurrentUser() || StringUtils.isEmpty(
                UserManager.getInstance().getCurrentUser().uid)) {
            return true;
        }

        if (0 != gender && gender != UserManager.getInstance().getCurrentUser().gender) {
            return minAge == 13 && maxAge == 55
                    && distance == 100;
        }

        return false;
    }

    @Override
    public void onMatchItemClick(UserMatchModel userMatchModel, int action, boolean countsByGold) {
        if (userMatchModel == null){
            return;
        }

        // Action codes: 1 like, 2 dislike, 3 super like; any other value does nothing.
        if (action == 1) {
            like(userMatchModel);
        } else if (action == 2) {
            dislike(userMatchModel);
        } else if (action == 3) {
            superLike(userMatchModel, countsByGold);
        }
    }

    /**
     * isBuying is sent as useCoin 1 or 0 and, on success, also triggers dialog 13.
     */
    private void superLike(UserMatchModel userMatchModel, boolean isBuying) {
        if (UserManager.getInstance().getCurrentUser() == null || StringUtils.isEmpty(
                UserManager.getInstance().getCurrentUser().uid)) {
            return;
        }

        String uid = UserManager.getInstance().getCurrentUser().uid;
        String apiPath = String.format(Locale.ENGLISH, "/sns/%s/superlike/%s", uid, userMatchModel.uid);
        String url = UserManager.buildApiUrl(apiPath);
        if (StringUtils.isEmpty(uid)) {
            return;
        }
        // The event is stored before the request, so it is recorded even if the super like fails.
        UserEventTable.saveEvent(uid, RETENTION_EVENT);
        HashMap<String, Object> params = new HashMap<>();
        params.put("useCoin", isBuying ? 1 : 0);
        params.put(LANG_PARAM, Locale.getDefault().getLanguage());
        ServerApiFactory.getApi().superLikeUser(uid, userMatchModel.uid, params, uid, url)
                .enqueue(new ResponseCallback<BaseResponseModel<LikeResult>>() {
            @Override
            protected void onSuccess(BaseResponseModel<LikeResult> data) {
                if (view.getActivityContext() == null) {
                    return;
                }
                view.setLoading(false);
                // A match gets createTime from the server timestamp when positive, else from the
                // local clock divided by 1000 (5,500 ms gives 5), is saved as a friend and shown.
                if (data.data.isMatched) {
                    UserEventTable.saveEvent(UserManager.getInstance().getCurrentUser().uid, MATCH_EVENT);
                    userMatchModel.hasJustBeenAdd = true;
                    if (data.data.matchTimestamp > 0) {
                        userMatchModel.createTime = data.data.matchTimestamp;
                    } else {
                        userMatchModel.createTime = GlobalScopeTimeUtil.getCurrentTime() / MILLIS_PER_SECOND;
                    }
                    saveMatch(userMatchModel);
                    view.showMatch(userMatchModel);
                }
                // Makes the next like call return without a request and clears the flag there; the
                // card leaves the stack here with slot 5 instead.
                skipNextLike = true;
                superLikeUser = null;
                // The response's remaining and bought-remaining counts replace the cached super
                // like counters.
                UserManager.getInstance().getChallengeInit().superLikeNum = data.data.remain;
                UserManager.getInstance().getChallengeInit().buySuperLikeNum = data.data.buyRemain;
                view.showMatchAt(userMatchModel, 5);
                userList.remove(userMatchModel);
                if (isBuying) {
                    view.setItemRange(13, 0);
                }
            }

            @Override
            protected void onFail(int errorCode, String msg) {
                // ignore
            }

            @Override
            protected void onOtherCode(BaseResponseModel<LikeResult> body) {
                if (view.getActivityContext() == null) {
                    return;
                }
                // Code 1002 is handled like a success without a match: the card leaves the stack
                // and the next like is skipped. Code 1001 zeroes both super like counters, starts
                // the countdown with the returned ttl and refreshes gold before dialog 1.
                if (body.code == 1002) {
                    view.setLoading(false);
                    skipNextLike = true;
                    superLikeUser = null;

                    view.showMatchAt(userMatchModel, 5);
                    userList.remove(userMatchModel);
                } else if (body.code == 1001) {
                    UserManager.getInstance().getChallengeInit().superLikeNum = 0;
                    UserManager.getInstance().getChallengeInit().buySuperLikeNum = 0;
                    CountdownTimer.getInstance().startCountdown(body.data.ttl);
                    GoldTaskManager.refreshGoldAmount(null);
                    view.setItemRange(1, 0);
                } else if (body.code == 1003) {
                    view.setItemRange(11, 0);
                } else if (body.code == 1004) {
                    view.setItemRange(12, 0);
                } else if (body.code == 8005) {
                    // Code 8005 refreshes gold and shows dialog 1 without touching the counters;
                    // other codes are ignored.
                    GoldTaskManager.refreshGoldAmount(null);
                    view.setItemRange(1, 0);
                }
            }

            @Override
            protected void onAfter() {
            }
        });

    }

    /**
     * Resets paging and empties the stack before refreshSettings, so the reload starts from page 0
     * with no stale cards; view.onRetry runs once gold refresh reports back, whatever its result.
     */
    @Override
    public void onCardsExhausted() {
        pageIndex = 0;
        userList.clear();
        refreshSettings();
        GoldTaskManager.refreshGoldAmount(new GoldTaskManager.GoldTaskCallback() {
            @Override
            public void onResult(boolean show) {
                view.onRetry();
            }
        });
    }

    /**
     * Rewinds the newest entry of likedUsers on the server; with an empty history it only shows a
     * toast asking for a like first.
     */
    @Override
    public void setSwipeEnabled(boolean isBuying) {
        if (CollectionUtils.isEmpty(likedUsers)) {
            view.showToast(DisplayUtils.getString(view.getActivityContext(), R.string.toast_you_should_like_first));
            return;
        }
        // Index 0 is the latest like or dislike because both insert at the front; after liking A
        // then disliking B the list is [B, A], actionType is 2, and B is rewound with type 2.
        final UserMatchModel lastMatchUser = likedUsers.get(0);

        if (UserManager.getInstance().getCurrentUser() == null || StringUtils.isEmpty(
                UserManager.getInstance().getCurrentUser().uid)) {
            return;
        }
        String uid = UserManager.getInstance().getCurrentUser().uid;
        String apiPath = String.format(Locale.ENGLISH, "/sns/%s/rewind/%s", uid, lastMatchUser.uid);
        String url = UserManager.buildApiUrl(apiPath);
        // Left true if the request fails at network level, because onFail does nothing and there
        // is no onAfter here.
        actionInProgress = true;
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", actionType);
        params.put("useCoin", isBuying ? 1 : 0);
        params.put("source", 1);
        params.put(LANG_PARAM, Locale.getDefault().getLanguage());
        ServerApiFactory.getApi()
                .rewindSnsUser(uid, lastMatchUser.uid, params, uid, url)
                .enqueue(new ResponseCallback<BaseResponseModel<LikeResult>>() {
            @Override
            protected void onSuccess(BaseResponseModel<LikeResult> data) {
                if (view.getActivityContext() == null) {
                    return;
                }
                view.setLoading(false);
                actionInProgress = false;
                // The response's remaining counts replace the cached rewind counters; a coin
                // purchase also shows dialog 2.
                UserManager.getInstance().getChallengeInit().cancelNum = data.data.remain;
                UserManager.getInstance().getChallengeInit().buyCancelNum = data.data.buyRemain;
                if (isBuying) {
                    view.setItemRange(2, 0);
                }
                // The rewound card goes back to the front of the stack and leaves likedUsers.
                likedUsers.remove(lastMatchUser);
                userList.add(0, lastMatchUser);
                // Slot 2 is used when the last action was a like, slot 4 for a dislike.
                view.showMatchAt(lastMatchUser, actionType == 1 ? 2 : 4);
            }

            @Override
            protected void onFail(int errorCode, String msg) {
                // ignore
            }

            @Override
            protected void onOtherCode(BaseResponseModel<LikeResult> body) {
                if (view.getActivityContext() == null) {
                    return;
                }
                actionInProgress = false;
                // Code 1001 zeroes both rewind counters and starts the countdown from ttl; code
                // 8005 refreshes gold and shows dialog 1 with argument 1.
                if (body.code == 1001) {
                    UserManager.getInstance().getChallengeInit().cancelNum = 0;
                    UserManager.getInstance().getChallengeInit().buyCancelNum = 0;
                    CountdownTimer.getInstance().startCountdown(body.data.ttl);
                } else if (body.code == 8005) {
                    GoldTaskManager.refreshGoldAmount(null);
                    view.setItemRange(1, 1);
                }
            }
        });
    }

    /**
     * Sends a settings update that clears pauseAccount and hideMe; on success the cached settings
     * are changed to match, saved, and refreshSettings reloads cards unless the match card is
     * hidden.
     */
    @Override
    public void onCardSwipeRight() {
        if (UserManager.getInstance().getCurrentUser() == null || StringUtils.isEmpty(
                UserManager.getInstance().getCurrentUser().uid)) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("uid", UserManager.getInstance().getCurrentUser().uid);
        // Values go as strings, including "false" for hideMe.
        params.put("settingFlag", String.valueOf(1));
        params.put("pauseAccount", String.valueOf(0));
        params.put("hideMe", String.valueOf(false));
        String apiPath = String.format(Locale.ENGLISH, "/user/%s/settings", UserManager.getInstance().getCurrentUser().uid);
        String url = UserManager.buildApiUrl(apiPath);
        ServerApiFactory.getApi().updateUserSettings(UserManager.getInstance()
                .getCurrentUser().uid, params, UserManager.getInstance().getCurrentUser().uid, url)
                .enqueue(new ResponseCallback<BaseResponseModel<Boolean>>() {
            @Override
            protected void onSuccess(BaseResponseModel<Boolean> data) {
                if (view.getActivityContext() == null) {
                    return;
                }
                userSettings.mPauseAccount = 0;
                userSettings.hideMe = false;
                ChallengePrefs.saveUserSettingConfig(view.getActivityContext(), userSettings);
                refreshSettings();
            }

            @Override
            protected void onFail(int errorCode, String msg) {
            }

            @Override
            protected void onOtherCode(BaseResponseModel<Boolean> body) {
            }
        });
    }

    private void like(UserMatchModel userMatchModel) {
        if (null == userMatchModel) {
            return;
        }

        // Consumes the flag set by a super like: exactly one following like is dropped before any
        // counting or request.
        if (skipNextLike) {
            skipNextLike = false;
            return;
        }

        if (UserManager.getInstance().getCurrentUser() == null || StringUtils.isEmpty(
                UserManager.getInstance().getCurrentUser().uid)) {
            return;
        }
        String uid = UserManager.getInstance().getCurrentUser().uid;
        UserEventTable.saveEvent(uid, "send_like");

        // The card leaves the stack and enters likedUsers before the response, so a rewind can
        // target it while the request is still pending.
        userList.remove(userMatchModel);
        likeCount++;
        actionInProgress = true;
        String apiPath = String.format(Locale.ENGLISH, "/sns/%s/like/%s", uid, userMatchModel.uid);
        String url = UserManager.buildApiUrl(apiPath);
        likedUsers.add(0, userMatchModel);
        actionType = 1;

        HashMap<String, Object> params = new HashMap<>();
        params.put("source", 1);
        params.put("userType", userMatchModel.cardType);

        LogUtils.debug("cacheUser", " add :" + userMatchModel.uid + "  size :  " + likedUsers.size());
        ServerApiFactory.getApi()
                .likeUser(uid, userMatchModel.uid, params, uid, url)
                .enqueue(new ResponseCallback<BaseResponseModel<LikeResult>>() {
            @Override
            protected void onSuccess(BaseResponseModel<LikeResult> data) {
                if (view.getActivityContext() == null) {
                    return;
                }

                ChallengeSdk.trackEventWithExtras(SUPER_LIKE_EVENT, "from", "like");

                // Dialog 3 is shown, with the count, only when the remaining like count is exactly
                // 80 or 50.
                if (data.data.remain == 80 || data.data.remain == 50) {
                    view.setItemRange(3, data.data.remain);
                }
                if (data.data.isMatched) {
                    UserEventTable.saveEvent(UserManager.getInstance().getCurrentUser().uid, MATCH_EVENT);
                    view.setLoading(false);
                    userMatchModel.hasJustBeenAdd = true;
                    if (data.data.matchTimestamp > 0) {
                        userMatchModel.createTime = data.data.matchTimestamp;
                    } else {
                        userMatchModel.createTime = GlobalScopeTimeUtil.getCurrentTime() / MILLIS_PER_SECOND;
                    }
                    saveMatch(userMatchModel);
                    view.showMatch(userMatchModel);
                    // A matched user leaves likedUsers so it can no longer be rewound.
                    likedUsers.remove(userMatchModel);
                    LogUtils.debug("cacheUser", " remove :" + userMatchModel.uid + "  size : " + likedUsers.size());
                } else {
                    view.setLoading(!userMatchModel.isGenderQuestion());
                    // Milestone dialog first, once per presenter; otherwise the like-limit dialog
                    // if its check passes.
                    if (!promptShown && UserManager.getInstance().isProfileIncomplete() && ChallengePrefs.shouldShowMilestoneDialog(
                            view.getActivityContext(), 1, likeCount, dislikeCount)) {
                        promptShown = true;
                        view.setItemRange(5, 0);
                    } else if (ChallengePrefs.shouldShowLikeLimitDialog(view.getActivityContext(), likeCount)) {
                        view.setItemRange(7, 0);
                    }
                }
                // Set on every success, matched or not.
                UserManager.getInstance().getChallengeInit().likeNum = data.data.remain;
            }

            @Override
            protected void onFail(int errorCode, String msg) {
                if (view.getActivityContext() == null) {
                    return;
                }
                // The card is dropped from likedUsers but not returned to userList, so it stays
                // off the stack.
                likedUsers.remove(userMatchModel);
                LogUtils.debug("cacheUser", " remove :" + userMatchModel.uid + "  size : " + likedUsers.size());
                view.showToast(DisplayUtils.getString(view.getActivityContext(), R.string.toast_network_error_and_retry));
            }

            @Override
            protected void onOtherCode(BaseResponseModel<LikeResult> body) {
                if (view.getActivityContext() == null) {
                    return;
                }
                LogUtils.debug("cacheUser", " remove :" + userMatchModel.uid + "  size : + " + likedUsers.size());
                // Account-exception codes and 1003 put the card back at the front of the view and
                // userList, record lockedUser and show dialog 10 or 11.
                if (isAccountException(body.code)) {
                    view.showMatchAt(userMatchModel, 2);
                    userList.add(0, userMatchModel);
                    lockedUser = userMatchModel;
                    view.setItemRange(10, 0);
                    likedUsers.remove(userMatchModel);
                } else if (body.code == 1003) {
                    view.showMatchAt(userMatchModel, 2);
                    userList.add(0, userMatchModel);
                    lockedUser = userMatchModel;
                    view.setItemRange(11, 0);
                    likedUsers.remove(userMatchModel);
                } else if (body.code == 1004) {
                    // Code 1004 shows dialog 12 and removes the card from likedUsers without
                    // putting it back in the stack.
                    view.setItemRange(12, 0);
                    likedUsers.remove(userMatchModel);
                } else if (body.code == 1002) {
                    // Code 1002 is tracked like a success and the card stays in likedUsers, so it
                    // can still be rewound.
                    ChallengeSdk.trackEventWithExtras(SUPER_LIKE_EVENT, "from", "like");
                    view.setLoading(!userMatchModel.isGenderQuestion());
                } else if (body.code == 1001) {
                    // Code 1001 starts the countdown from ttl, puts the card back and shows dialog
                    // 14; unknown codes leave the card in likedUsers.
                    CountdownTimer.getInstance().startCountdown(body.data.ttl);
                    view.showMatchAt(userMatchModel, 2);
                    userList.add(0, userMatchModel);
                    view.setItemRange(14, 0);
                    likedUsers.remove(userMatchModel);
                }
            }

            @Override
            protected void onAfter() {
                actionInProgress = false;
            }
        });
    }

    /**
     * dislikeCount rises before the user check, so it counts even when no request is sent.
     */
    private void dislike(UserMatchModel userMatchModel) {
        if (userMatchModel == null) {
            return;
        }

        dislikeCount++;
        if (UserManager.getInstance().getCurrentUser() == null || StringUtils.isEmpty(
                UserManager.getInstance().getCurrentUser().uid)) {
            return;
        }

        String uid = UserManager.getInstance().getCurrentUser().uid;
        String apiPath = String.format(Locale.ENGLISH, "/sns/%s/dislike/%s", uid, userMatchModel.uid);
        String url = UserManager.buildApiUrl(apiPath);
        UserEventTable.saveEvent(uid, "send_dislike");
        // Disliked users go into the same undo history as likes, so a rewind can target them too.
        likedUsers.add(0, userMatchModel);
        actionType = 2;

        userList.remove(userMatchModel);

        ServerApiFactory.getApi()
                .dislikeUser(uid, userMatchModel.uid, userMatchModel.cardType, uid, url)
                .enqueue(new ResponseCallback<BaseResponseModel<LikeResult>>() {
            @Override
            protected void onSuccess(BaseResponseModel<LikeResult> data) {
                if (view.getActivityContext() == null){
                    return;
                }
                ChallengeSdk.trackEventWithExtras(SUPER_LIKE_EVENT, "from", "dislike");
                view.setLoading(!userMatchModel.isGenderQuestion());
                // The first check that passes wins: milestone dialog, then the dislike setting
                // dialog, then the dislike-limit dialog.
                if (!promptShown && UserManager.getInstance().isProfileIncomplete() && ChallengePrefs.shouldShowMilestoneDialog(
                        view.getActivityContext(), 2, likeCount, dislikeCount)) {
                    view.setItemRange(5, 0);
                } else if (!secondPromptShown && ChallengePrefs.shouldShowSettingDialogByDislike(view.getActivityContext(),
                        dislikeCount)) {
                    view.setItemRange(6, 0);
                } else if (ChallengePrefs.shouldShowDislikeLimitDialog(view.getActivityContext(), dislikeCount)) {
                    view.setItemRange(9, 0);
                }
                // The dislike response's remaining count is written into likeNum.
                UserManager.getInstance().getChallengeInit().likeNum = data.data.remain;
            }

            @Override
            protected void onFail(int errorCode, String msg) {
                if (view.getActivityContext() == null){
                    return;
                }
                // On failure or an unexpected code the card leaves likedUsers but is not returned
                // to userList.
                view.setLoading(false);
                likedUsers.remove(userMatchModel);
                view.showToast(DisplayUtils.getString(view.getActivityContext(), R.string.toast_network_error_and_retry));
            }

            @Override
            protected void onOtherCode(BaseResponseModel<LikeResult> body) {
                if (view.getActivityContext() == null){
                    return;
                }

                view.setLoading(false);
                likedUsers.remove(userMatchModel);
            }

            @Override
            protected void onAfter() {
                actionInProgress = false;
            }
        });
    }

    @Override
    public List<UserMatchModel> getMatchUsers() {
        // Returns the presenter's own list, so changes by the caller change the stack.
        return userList;
    }

    /**
     * Converts the card to a friend record with isNew 0 and friendState 0 and hands it to
     * UserManager.
     */
    private void saveMatch(final UserMatchModel userMatchModel) {
        MatchUser matchUser = userMatchModel.toMatchUser(userMatchModel);
        matchUser.isNew = 0L;
        matchUser.friendState = 0;
        UserManager.getInstance().updateFriend(matchUser);
    }


}
