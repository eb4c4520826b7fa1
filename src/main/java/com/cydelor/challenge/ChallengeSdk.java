/*
 * Bootstraps the app's challenge and social layer, restores the user session and launches its
 * screens, with all state held in static fields. init must run first, from Application startup: it
 * configures the prefs, network, login and storage helpers, stores the EventLogger and initialises
 * chat. It also registers lifecycle callbacks that track created and started activities and tell
 * the Tencent IM SDK when the app goes to the foreground or background. checkUserLogin or
 * loginAndInit then lead to onUserReady, which sets up payment, countdown and push, runs a batch
 * of server fetches unless ChallengePrefs reports a request within the day, and calls
 * startImServices, which the imLoginStarted flag guards. The remaining static methods open screens
 * through Router, ActivityLauncher or plain Intents, and pass analytics to the EventLogger, doing
 * nothing while no logger is set.
 */
package com.cydelor.challenge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.cam001.selfie.route.Router;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.tencent.imsdk.TIMBackgroundParam;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMManager;
import com.cydelor.chat.ChatApi;
import com.cydelor.chat.ChatManager;
import com.cydelor.im.callback.MessageCallback;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.GooglePayManager;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.util.AppConfig;
import com.cydelor.challenge.util.CountdownManager;
import com.cydelor.challenge.util.GoldTaskManager;
import com.cydelor.challenge.util.HoroscopeManager;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.challenge.util.RemoteConfigManager;
import com.cydelor.challenge.util.SensitiveWordFilter;
import com.cydelor.challenge.util.TaskExecutor;
import com.cydelor.challenge.util.ToastUtils;
import com.cydelor.challenge.database.DBHelper;
import com.cydelor.challenge.gift.GiftBean;
import com.cydelor.challenge.gold.GoldCoinPackageActivity;
import com.cydelor.challenge.help.HelpActivity;
import com.cydelor.challenge.login.BaseLoginActivity;
import com.cydelor.challenge.login.LoginActivity;
import com.cydelor.challenge.party.PartyActivity;
import com.cydelor.challenge.postoffice.PostOfficeMainActivity;
import com.cydelor.challenge.profile.UserProfileActivity;
import com.cydelor.challenge.push.systemPush.PushTopicHelper;
import com.cydelor.challenge.rank.RankActivity;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.UserService;
import com.cydelor.challenge.server.model.ChallengeInitResult;
import com.cydelor.challenge.server.model.SwitchPairResult;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.setting.FeedbackActivity;
import com.cydelor.challenge.subscription.LikesListActivity;
import com.cydelor.challenge.subscription.SubscriptionRepository;
import com.cydelor.challenge.subscription.SubscriptionVipActivity;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.widget.GiftEventBus;
import com.cydelor.common.network.NetworkHolder;
import com.cydelor.common.utils.BuildUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.AppUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.login.LoginManager2;
import com.cydelor.login.server.LoginResultModel;
import com.cydelor.login.server.LoginServerConfig;
import com.cydelor.login.thirdLogin.UserInfoFromThirdPart;
import com.cydelor.login.thirdLogin.LoginCallback;
import com.cydelor.sweetchat.ScShareActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static and no instance is created here, so the activity lists, flags and logger
 * are shared by the whole process.
 */
public class ChallengeSdk {
    private static final String TAG = "BaseChallengeSdk";

    /**
     * debugMode chooses which of these two ids is passed to ChatApi.init, and only at the moment
     * init runs, so setDebugMode must be called before init for the choice to take effect.
     */
    private static final int IM_APPID = 0;
    private static final int IM_DEBUG_APPID = 0;

    /**
     * Activities between onStart and onStop, kept free of duplicates by the lifecycle callbacks;
     * getStartedActivities returns this live list itself, so callers see later additions and
     * removals.
     */
    protected static List<Activity> startedActivities = new ArrayList<>();
    /**
     * Activities from onCreate until onDestroy, maintained by the same callbacks registered in
     * init.
     */
    protected static List<Activity> createdActivities = new ArrayList<>();

    /**
     * Read by init when picking the IM app id and by reportEvent to decide whether debug toasts
     * are shown.
     */
    private static boolean debugMode = false;

    /**
     * Null until setEventLogger runs (init calls it); each tracking method checks it and drops the
     * event when it is null.
     */
    private static EventLogger eventLogger;

    /**
     * Set to true by startImServices before it queues its background tasks; while it stays true,
     * later calls to startImServices return at once.
     */
    public static boolean imLoginStarted;

    public static List<Activity> getStartedActivities() {
        return startedActivities;
    }

    public static void clearUserProfileUpdate(Context context) {
        ChallengePrefs.clearUserProfileUpdate(context);
    }

    public static void setDebugMode(boolean debugMode) {
        ChallengeSdk.debugMode = debugMode;
    }

    public static boolean isDebugMode() {
        return ChallengeSdk.debugMode;
    }


    /**
     * The steps run in a fixed order: version stats are reset first when ChallengePrefs sees a new
     * app version, and package detection comes before the lines that read the package type. The
     * event logger is stored before chat is initialised.
     */
    public static void init(Application application, EventLogger eventLogger) {
        if (ChallengePrefs.isAppVersionChanged(application)) {
            ChallengePrefs.resetVersionStats(application);
        }
        RemoteConfigManager.getInstance().init(application);
        AppUtils.init(application);
        PackageHelper.initPackageName(application);
        NetworkHolder.init(application);
        // The retry count is taken from the package type value, so it relies on initPackageName
        // having run two lines above.
        NetworkHolder.retryCount = PackageHelper.getPackageType(application);
        LoginServerConfig.setSelfie(PackageHelper.isSelfiePackage());
        LoginServerConfig.setSnap(PackageHelper.isSnapPackage());
        ServerApiFactory.getApi();
        AppConfig.StorageConfig.initGiftDirs(application);
        UserManager.getInstance().init(application);

        setEventLogger(eventLogger);
        // The IM app id is chosen here from debugMode, and the chat config comes from ChatApi
        // itself.
        ChatApi.init(application,  ChallengeSdk.isDebugMode() ? IM_DEBUG_APPID : IM_APPID, ChatApi.getConfig());
        // The callbacks share startedCount, the number of activities started and not yet stopped,
        // across the whole app; a change from 0 to 1 counts as entering the foreground and a
        // change from 1 to 0 as entering the background.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // True when the last stopped activity was stopping for a configuration change, so the
            // restart that follows is not reported as a return to the foreground.
            private boolean wasChangingConfigs;
            private int startedCount = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // The contains check keeps one entry per activity instance even if onCreate is
                // reported again for the same object.
                if (!createdActivities.contains(activity)) {
                    createdActivities.add(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (!startedActivities.contains(activity)) startedActivities.add(activity);

                ++startedCount;
                // Example: rotating the only visible activity stops it with
                // isChangingConfigurations true, leaving startedCount at 0 and wasChangingConfigs
                // true; the recreated activity's onStart raises the count to 1 but skips
                // doForeground.
                if (startedCount == 1 && !wasChangingConfigs) {
                    LogUtils.log(TAG, "application enter foreground");
                    TIMManager.getInstance().doForeground(new TIMCallBack() {
                        @Override
                        public void onError(int i, String s) {
                            LogUtils.log(TAG, "doForeground err = " + i + ", desc = " + s);
                        }

                        @Override
                        public void onSuccess() {
                            LogUtils.log(TAG, "doForeground success");
                        }
                    });
                }

                // Cleared after every start, so only the start right after a configuration-change
                // stop is skipped.
                wasChangingConfigs = false;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities.remove(activity);
                CollectionUtils.isEmpty(startedActivities);

                --startedCount;
                // At zero, the unread counts of all IM conversations are added up and sent with
                // doBackground; for example, conversations with 2, 0 and 5 unread give
                // setC2cUnread(7).
                if (startedCount == 0) {
                    LogUtils.log(TAG, "application enter background");
                    int c2cNum = 0;
                    List<TIMConversation> list = TIMManager.getInstance().getConversationList();
                    for (TIMConversation item : list) {
                        c2cNum += item.getUnreadMessageNum();
                    }
                    TIMBackgroundParam param = new TIMBackgroundParam();
                    param.setC2cUnread(c2cNum);
                    TIMManager.getInstance().doBackground(param, new TIMCallBack() {
                        @Override
                        public void onError(int i, String s) {
                            LogUtils.log(TAG, "doBackground err = " + i + ", desc = " + s);
                        }

                        @Override
                        public void onSuccess() {
                            LogUtils.log(TAG, "doBackground success");
                        }
                    });
                }

                // Recorded after the background check, so the next onActivityStarted can tell
                // whether this stop was part of a configuration change.
                wasChangingConfigs = activity.isChangingConfigurations();

                // The gift event bus is reset each time no activity remains started, after the IM
                // background call has been issued.
                if(startedCount == 0) {
                    GiftEventBus.getInstance().reset();
                }

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Removing on destroy keeps the list from holding destroyed activities.
                createdActivities.remove(activity);
            }
        });
    }

    /**
     * Requests the hot gift list for the current user, with the device language, over a per-user
     * path passed through buildApiUrl. A non-empty result is saved to prefs, while an empty or
     * null result and any failure leave the saved list unchanged. A current user must exist; the
     * only caller, initUserData, is reached from onUserReady after that check.
     */
    private static void loadGiftList(final Context context){
        String apiPath = String.format(Locale.US, "/user/%s/hot/giftlist", UserManager.getInstance().getCurrentUser().uid);
        apiPath = UserManager.buildApiUrl(apiPath);

        ServerApiFactory.getApi().getHotGifts(UserManager.getInstance().getCurrentUser().uid,
                        Locale.getDefault().getLanguage() ,
                        UserManager.getInstance().getCurrentUser().uid,
                        apiPath)
                .enqueue(new ResponseCallback<BaseResponseModel<List<GiftBean>>>() {
            @Override
            protected void onSuccess(BaseResponseModel<List<GiftBean>> response) {
                if (CollectionUtils.isEmpty(response.data)) {
                    return;
                }
                ChallengePrefs.saveGiftList(context, response.data);
            }

            @Override
            protected void onFail(int code, String msg) {

            }

            @Override
            protected void onOtherCode(BaseResponseModel<List<GiftBean>> response) {

            }
        });
    }

    /**
     * Returns at once without a current user; otherwise it fetches the square entrance list and
     * passes response.data to prefs with no emptiness check, unlike loadGiftList. Failures and
     * other response codes are ignored.
     */
    public static void loadEntranceList(final Context context) {
        if (UserManager.getInstance().getCurrentUser() == null) return;
        String uid = UserManager.getInstance().getCurrentUser().uid;
        String apiPath = String.format(Locale.US,"/square/%s/entrance/list", uid);
        apiPath = UserManager.buildApiUrl(apiPath);

        ServerApiFactory.getApi().getEntranceList(uid,
                        uid,
                        apiPath)
                .enqueue(new ResponseCallback<BaseResponseModel<List<Object>>>() {
            @Override
            protected void onSuccess(BaseResponseModel<List<Object>> response) {
                ChallengePrefs.saveSquareEntranceList(context, response.data);
            }

            @Override
            protected void onFail(int code, String msg) {

            }

            @Override
            protected void onOtherCode(BaseResponseModel<List<Object>> response) {

            }
        });
    }

    /**
     * Three guards run in order: an incomplete profile, the Japanese or Simplified Chinese check
     * and the imLoginStarted flag. The flag is set before any task is queued. Each task goes to
     * TaskExecutor on its own, so this code gives no order among word filter setup, IM login, user
     * data, horoscope and database connection. syncUserState then runs on the calling thread.
     */
    private static void startImServices(Context context) {
        if (!UserManager.getInstance().isProfileComplete(false)) {
            return;
        }
        // The same language check in onUserReady stops the rest of the session setup, so these
        // users get no IM services.
        if (ChallengePrefs.isJapaneseOrSimplifiedChinese()) {
            return;
        }
        if (imLoginStarted) {
            return;
        }
        imLoginStarted = true;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SensitiveWordFilter.init(context);
            }
        });

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                reportEvent("TIM login ing ....");
                // On success, the current time is saved as the TIM new-message time and the friend
                // list is loaded from TIM. On failure, only a debug toast is shown, and since
                // imLoginStarted stays true, this method does not try again.
                ChatManager.loginIfNeeded(context, false ,new MessageCallback() {
                    @Override
                    public void onResult(Object result) {
                        ChallengePrefs.saveTimNewMsgTime(context, System.currentTimeMillis());
                        reportEvent("TIM login success ^ _ ^ ~~");
                        UserManager.getInstance().loadFriendListFromTim();
                    }

                    @Override
                    public void onFailure(String module, int errCode, String errMsg) {
                        reportEvent("TIM login fail > _ < !!!!  ");
                    }
                });
            }
        });

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                UserManager.getInstance().loadUserData();
            }
        });
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HoroscopeManager.getInstance().init(context);
            }
        });
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                DBHelper.getInstance().connectDB(context);
            }
        });
        syncUserState();
    }

    /**
     * Shows a short toast only in debug mode and only while BuildUtils.getFlag() is false. The
     * toast is posted to the UI thread because callers include runnables on TaskExecutor threads.
     */
    public static void reportEvent(final String event) {
        if (ChallengeSdk.isDebugMode()) {
            if (BuildUtils.getFlag()) {
                return;
            }
            DisplayUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showShort(UserManager.getInstance().getContext(), event);
                }
            });
        }
    }

    /**
     * Supplied by the host through init or setEventLogger. Some tracking methods strip spaces from
     * event names before calling it, while trackEventCode, trackEventData and trackEventWithMap
     * pass names unchanged.
     */
    public interface EventLogger {
        void logEvent(String event);

        void logEventWithExtras(String event, String k1, String v1);

        void logEventCode(String event, int order, String data);

        void logEventValue(String event, String value);

        void logEventWithParams(String event, String value, Map<String, String> params);

        void logPushEvent(int pushType, String event, String from, String type, long msgId);

        void logEventMap(String event, Map<String, String> data);
    }

    /**
     * Without a current user, it registers userListener, whose onUserInfoSet later calls
     * onUserReady; with a user, it goes straight to onUserReady.
     */
    public static void checkUserLogin(final Context context) {
        if (UserManager.getInstance().getCurrentUser() == null) {
            UserManager.getInstance().addUserInfoListener(userListener);
        } else {
            onUserReady(context);
        }
    }

    /**
     * One shared listener. onUserInfoSet clears the saved request time, so initUserData fetches
     * again for the newly set user. onUserInfoRefreshed only retries startImServices, which
     * returns early if IM is already started or the profile is incomplete.
     */
    static UserManager.UserInfoListener userListener = new UserManager.UserInfoListener() {
        @Override
        public void onUserInfoSet(UserBaseInfo user) {
            ChallengePrefs.clearRequestTime(UserManager.getInstance().getContext());
            onUserReady(UserManager.getInstance().getContext());
        }

        @Override
        public void onUserInfoRefreshed(UserBaseInfo user) {
            startImServices(UserManager.getInstance().getContext());
        }
    };

    /**
     * Without a user, it only asks for the region config and returns. Otherwise, after the
     * language check, payment, countdown, cached push config and cached gold tasks are applied
     * first, then initUserData starts the day's fetches, and startImServices runs last.
     */
    private static void onUserReady(Context context) {
        if (UserManager.getInstance().getCurrentUser() == null) {
            fetchRegionConfig(context);
            return;
        }
        if (ChallengePrefs.isJapaneseOrSimplifiedChinese()) {
            return;
        }
        GooglePayManager.getInstance().init(context);
        CountdownManager.getInstance().init(context);
        PushTopicHelper.applyPushConfig(context, ChallengePrefs.getPushConfig(context));
        GoldTaskManager.applyCachedGoldTasks();
        initUserData(context);
        startImServices(context);
    }

    /**
     * The request time is saved before any request is sent, so the whole batch is skipped for the
     * rest of the window even if some requests fail. fetchUserStatus reads the current user's uid,
     * so a user must exist; onUserReady guarantees this.
     */
    private static void initUserData(Context context) {
        if (ChallengePrefs.isRequestWithinDay(context)) {
            return;
        }

        ChallengePrefs.saveRequestTime(context);
        // The calls below only send requests, with null or no callbacks; their results arrive
        // later through the callbacks and services each one uses.
        fetchUserStatus();
        fetchInitStatus(context);
        fetchSwitches(context);
        initSubscription(context);
        PushTopicHelper.fetchPushConfig(context);
        refreshPushToken(context);
        GoldTaskManager.refreshGoldTasks(null);
        loadGiftList(context);
        loadEntranceList(context);
        UserManager.getInstance().loadSystemUser(null);
    }

    /**
     * Reloads the user's base info only when a user exists and UserManager reports no missing user
     * details; the null callback means the result is handled inside UserService.
     */
    private static void syncUserState() {
        UserBaseInfo info = UserManager.getInstance().getCurrentUser();
        if (info != null && !UserManager.getInstance().needsUserDetails()) {
            UserService.loadUserBaseInfo(info.uid, null);
        }
    }

    /**
     * Loads the profile only when none is held yet; it reads the current user's uid, so callers
     * must have checked for a user.
     */
    private static void fetchUserStatus() {
        if (UserManager.getInstance().getUserProfile() == null) {
            UserService.loadUserProfile(UserManager.getInstance().getCurrentUser().uid, null);
        }
    }

    /**
     * Three paths: with no user, it fetches the region config and waits for userListener. Within
     * the day window, it skips token verification and calls onUserReady directly, which then also
     * skips initUserData. Otherwise, it verifies the token and continues only on success. Cancel,
     * error and third-party info callbacks do nothing, so onUserReady is not reached in those
     * cases.
     */
    public static void loginAndInit(final Context context) {
        if (UserManager.getInstance().getCurrentUser() == null) {
            fetchRegionConfig(context);
            UserManager.getInstance().addUserInfoListener(userListener);
            return;
        }
        if (ChallengePrefs.isRequestWithinDay(context)) {
            onUserReady(context);
            return;
        }

        LoginManager2.verifyTokenExpire(context, new LoginCallback() {
            @Override
            public void onLoginSuccess(LoginResultModel loginResultModel, boolean firstLogin) {
                // The login result is stored before onUserReady so that onUserReady sees the
                // refreshed current user.
                UserManager.getInstance().onLogin(loginResultModel);
                onUserReady(context);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onUserInfo(UserInfoFromThirdPart userInfoFromThirdPart) {

            }
        }, PackageHelper.detectPackageType());
    }

    /**
     * Needs a user with a non-empty uid and token. It fetches the Firebase instance token
     * asynchronously and uploads it only when it differs from the cached one. Example: with "A"
     * cached, a returned "A" sends nothing, while a returned "B" is posted and then cached. The
     * cache is written only after the server accepts it, so a failed upload is retried on the next
     * call.
     */
    public static void refreshPushToken (final Context context) {
        final UserBaseInfo user = UserManager.getInstance().getCurrentUser();
        if (user == null || StringUtils.isEmpty(user.uid) || StringUtils.isEmpty(user.token)) {
            return;
        }
        if (FirebaseInstanceId.getInstance() == null) {
            return;
        }
        // Only a NullPointerException thrown while requesting the id is caught here; the listener
        // body runs later, outside this try.
        try {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                LogUtils.log("FireBaseMessage", "get token fail :" + task.getException());
                                return;
                            }
                            // Get new Instance ID token
                            final String token = task.getResult().getToken();
                            LogUtils.log("FireBaseMessage", "get token success");
                            if (token.equals(ChallengePrefs.getFcmToken(context))) {
                                return;
                            }
                            LogUtils.log("FireBaseMessage", "refresh token to server");
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("token", token);
                            params.put("tokenVersion", 1);

                            String apiPath = String.format("/chatmsg/%s/refresh/token", user.uid);
                            apiPath = UserManager.buildApiUrl(apiPath);
                            ServerApiFactory.getApi().refreshChatToken(user.uid, params, user.uid, apiPath)
                                    .enqueue(new ResponseCallback<BaseResponseModel<String>>() {
                                @Override
                                protected void onSuccess(BaseResponseModel<String> response) {
                                    // Saving only on success keeps the cached token equal to the
                                    // one the server last accepted.
                                    ChallengePrefs.saveFcmToken(context, token);
                                }

                                @Override
                                protected void onFail(int code, String msg) {

                                }

                                @Override
                                protected void onOtherCode(BaseResponseModel<String> response) {

                                }
                            });
                        }
                    });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only while no area id is stored. It queries area ids for the device's country code and
     * saves the first one as a string. An empty or failed response stores nothing, so the next
     * call asks again.
     */
    private static void fetchRegionConfig(final Context context) {
        if (!StringUtils.isEmpty(ChallengePrefs.getAreaId(context))) return;
        String countryCode = Locale.getDefault().getCountry();
        ServerApiFactory.getApi().getAreaIds(countryCode)
                .enqueue(new ResponseCallback<BaseResponseModel<List<Integer>>>() {
            @Override
            protected void onSuccess(BaseResponseModel<List<Integer>> response) {
                if (response.data != null && !response.data.isEmpty()) {
                    ChallengePrefs.saveAreaId(UserManager.getInstance().getContext(), response.data.get(0).toString());
                }
            }

            @Override
            protected void onFail(int code, String msg) {

            }

            @Override
            protected void onOtherCode(BaseResponseModel<List<Integer>> response) {

            }
        });
    }

    /**
     * Skips users without a uid; otherwise it asks SubscriptionRepository for the subscription
     * status with a null callback, leaving any result to the repository.
     */
    private static void initSubscription(Context context) {
        if (UserManager.getInstance().getCurrentUser() == null) {
            return;
        }
        if (StringUtils.isEmpty(UserManager.getInstance().getCurrentUser().uid)) {
            return;
        }
        SubscriptionRepository repository = new SubscriptionRepository(context);
        repository.queryStatus(UserManager.getInstance().getCurrentUser().uid, null);
    }


    /**
     * Fetches feature switches for this package and stores each known one in ChallengePrefs, where
     * status 1 means on. Unknown names and freeOneDayVip are ignored, and an empty list changes
     * nothing.
     */
    public static void fetchSwitches(final Context context) {
        if (UserManager.getInstance().getCurrentUser() == null) {
            return;
        }
        if (StringUtils.isEmpty(UserManager.getInstance().getCurrentUser().uid)) {
            return;
        }
        final String apiPath = UserManager.buildApiUrl("/sns/switches");
        ServerApiFactory.getApi().getSwitchPairs(
        UserManager.getInstance().getCurrentUser().uid,
                context.getPackageName(),
                "v1",
                UserManager.getInstance().getCurrentUser().uid,
                apiPath)
                .enqueue(new ResponseCallback<BaseResponseModel<List<SwitchPairResult>>>() {
            @Override
            protected void onSuccess(BaseResponseModel<List<SwitchPairResult>> response) {
                if (CollectionUtils.isEmpty(response.data)) {
                    return;
                }
                for (SwitchPairResult pair : response.data) {
                    switch (pair.funcSwitch) {
                        // With status 1 and an "expire" value such as "300", 300 seconds are
                        // saved. With status 1 and a value that is not a number, the error is
                        // printed and nothing is saved. With status 1 and no config or no expire
                        // entry, nothing is saved. Any other status saves 0.
                        case "randomMatch":
                            if (1 == pair.status) {
                                if (!CollectionUtils.isEmpty(pair.config) && pair.config.get("expire") != null) {
                                    try {
                                        int second = Integer.parseInt(pair.config.get("expire"));
                                        ChallengePrefs.saveDatingActivitySeconds(context, second);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    break;
                                }
                            } else {
                                ChallengePrefs.saveDatingActivitySeconds(context, 0);
                            }
                            break;
                        case "googleTranslate":
                            ChallengePrefs.saveTranslateSwitch(context, 1 == pair.status);
                            break;
                        case "voiceChat":
                            ChallengePrefs.saveVoiceChatSwitch(context, 1 == pair.status);
                            break;
                        case "game":
                            ChallengePrefs.saveSwitchGameIcon(context, 1 == pair.status);
                            break;
                        case "targetGiftList":
                            ChallengePrefs.saveTargetGiftListSwitch(context, 1 == pair.status);
                            break;
                        case "freeOneDayVip":
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            protected void onFail(int code, String msg) {

            }

            @Override
            protected void onOtherCode(BaseResponseModel<List<SwitchPairResult>> response) {

            }
        });
    }

    /**
     * Requires a uid and full registration. The statistics result, which may be null, is set on
     * UserManager and then saveChallengeInit is called; failures leave the existing value
     * untouched.
     */
    public static void fetchInitStatus(final Context context) {
        final UserBaseInfo user = UserManager.getInstance().getCurrentUser();
        if (user == null || StringUtils.isEmpty(user.uid)) {
            return;
        }
        if (!UserManager.getInstance().isFullyRegistered()) {
            return;
        }
        String apiPath = String.format(Locale.ENGLISH,"/sns/%s/status/statistics", user.uid);
        apiPath = UserManager.buildApiUrl(apiPath);
        ServerApiFactory.getApi().getChallengeStatistics(user.uid, user.uid, apiPath)
                .enqueue(new ResponseCallback<BaseResponseModel<ChallengeInitResult>>() {
            @Override
            protected void onSuccess(BaseResponseModel<ChallengeInitResult> response) {
                UserManager.getInstance().setChallengeInit(response.data);
                UserManager.getInstance().saveChallengeInit();
            }

            @Override
            protected void onFail(int code, String msg) {
            }

            @Override
            protected void onOtherCode(BaseResponseModel<ChallengeInitResult> response) {

            }
        });
    }

    public static void openPartyPage(Context context) {
        ActivityLauncher.startActivity(context, PartyActivity.class, new BaseActivityInfo());
    }

    /**
     * No new-task flag is added, so the context should be an Activity.
     */
    public static void openLikesList(Context context) {
        Intent intent = new Intent(context, LikesListActivity.class);
        context.startActivity(intent);
    }

    /**
     * Launches from the application-level context held by NetworkHolder, which works because
     * openGoldPage adds FLAG_ACTIVITY_NEW_TASK, and tags the page with "systemUser" as its source.
     */
    public static void openGoldPageFromSystemUser(Context context) {
        ChallengeSdk.openGoldPage(NetworkHolder.getContext(), "systemUser");
    }

    public static void openFeedback(Context context) {
        ActivityLauncher.startActivityNewTask(context, FeedbackActivity.class, null);
    }

    /**
     * A plain Intent with no new-task flag, so the context should be an Activity; a fixed
     * "extras_from" value marks where the page was opened from.
     */
    public static void openSubscriptionVip(Context context) {
        Intent intent = new Intent(context, SubscriptionVipActivity.class);
        intent.putExtra("extras_from", 11);
        context.startActivity(intent);
    }

    public static void openGoldCoinPage(Activity context) {
        GoldCoinPackageActivity.start(context, "system_message");
    }

    public static void openHelpPage(Activity context) {
        ActivityLauncher.startActivity(context, HelpActivity.class, new HelpActivity.ActivityBundleInfo());
    }

    /**
     * Same as openLikesList: started directly on the given Activity with no extras.
     */
    public static void openPostOffice(Activity context) {
        Intent i = new Intent(context, PostOfficeMainActivity.class);
        context.startActivity(i);
    }

    /**
     * The tab index becomes the rank type in the bundle info that ActivityLauncher passes to
     * RankActivity.
     */
    public static void openRankPage(Activity context, int tabIndex) {
        final RankActivity.ActivityBundleInfo info = new RankActivity.ActivityBundleInfo();
        info.rankType = tabIndex;
        ActivityLauncher.startActivity(context, RankActivity.class, info);
    }

    public static void openUserProfile(Context context, String uid, String userName, String headImage, int subType, String from) {
        UserProfileActivity.Launcher.start(context, uid, userName, headImage, subType, from);
    }

    /**
     * Opens the robot chat by route path through Router, with FLAG_ACTIVITY_NEW_TASK added.
     */
    public static void openRobotChat(final Activity from) {
        Router.getInstance().build("challenge/chat/robot").addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK).exec(from);
    }

    /**
     * from is passed as the "from" extra of the gold page.
     */
    public static void openGoldPage(final Context context, String from) {
        Router.getInstance().build("challenge/gold").putExtra("from", from).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK).exec(context);
    }

    /**
     * The share count is increased even when no image is given. An empty imageUri sets the
     * BuildUtils flag to false, which reportEvent reads, and returns without opening the share
     * screen. Otherwise, the app link depends on the package type: snap packages get a fixed
     * invite link, and others get a store link formatted with the package name.
     */
    public static void shareProfile(Context context, String imageUri) {
        ChallengePrefs.increaseShareTimes(context);
        if (TextUtils.isEmpty(imageUri)) {
            BuildUtils.setFlag(false);
            return;
        }
        final String title = String.format(context.getResources().getString(R.string.sc_text_other_profiles_invite_friends_theres));
        ScShareActivity.ActivityBundleInfo info = new ScShareActivity.ActivityBundleInfo();
        info.title = title;
        if (PackageHelper.isSnapPackage()) {
            info.appLink = "https://invite.example/BTkV";
        } else {
            info.appLink = PackageHelper.formatWithPackage("https://play.google.com/store/apps/details?id=%s&referrer=utm_source=others_profile_share");
        }
        info.imageUri = imageUri;
        info.from = "others";
        ActivityLauncher.startActivity(context, ScShareActivity.class, info);
    }

    public static void shareEarnCoins(Context context, String from) {
        ChallengePrefs.increaseShareTimes(context);
        // The daily limit from UserManager is turned into a string and placed in the localized
        // title; for example, a limit of 50 fills the placeholder with "50".
        final String title = String.format(context.getResources().getString(R.string.sc_text_earn_coins_invite_friends_an_amazing),  UserManager.getInstance().dailyLimit + "");
        ScShareActivity.ActivityBundleInfo info = new ScShareActivity.ActivityBundleInfo();
        info.title = title;
        info.from = from;
        ActivityLauncher.startActivity(context, ScShareActivity.class, info);
    }


    /**
     * All four camera openers use the same route and request code. They differ only in the from
     * and type extras, and openCamera sends none.
     */
    public static void openChatCamera(Activity from, int requestCode) {
        Router.getInstance().build("snap/camera").addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("from", "chat").putExtra("type", "image").exec(from, requestCode);
    }

    public static void openProfileCamera(Activity from, int requestCode) {
        Router.getInstance().build("snap/camera").addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("from", "profile").putExtra("type", "image").exec(from, requestCode);
    }

    public static void openCamera(Activity from, int requestCode) {
        Router.getInstance().build("snap/camera").addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                .exec(from, requestCode);
    }

    public static void openPublishCamera(Activity from, int requestCode) {
        Router.getInstance().build("snap/camera").addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("from", "photo_publish").putExtra("type", "image").exec(from, requestCode);
    }

    /**
     * Logs the login page source as "socialpage", then starts the login screen for a result with
     * jumpToMatch off, so the result returns to this activity.
     */
    public static void openLoginActivity(Activity activity, int requestCode) {
        ChallengeSdk.trackEventWithExtras("loginpage_from", "from", "socialpage");

        BaseLoginActivity.ActivityBundleInfo info = new BaseLoginActivity.ActivityBundleInfo();
        info.jumpToMatch = false;
        info.fromPage = "invalid";
        ActivityLauncher.startActivityForResult(activity, LoginActivity.class, info, requestCode);
    }

    /**
     * Same as openLoginActivity, but the result is delivered to the fragment.
     */
    public static void openLoginFragment(Fragment fragment, int requestCode) {
        ChallengeSdk.trackEventWithExtras("loginpage_from", "from", "socialpage");

        BaseLoginActivity.ActivityBundleInfo info = new BaseLoginActivity.ActivityBundleInfo();
        info.jumpToMatch = false;
        info.fromPage = "invalid";
        ActivityLauncher.startActivityForResult(fragment, LoginActivity.class, info, requestCode);
    }

    /**
     * Event names lose every space and are then trimmed of other edge whitespace; for example,
     * "chat open " becomes "chatopen".
     */
    public static void trackEvent(String event) {
        if (eventLogger != null) {
            String eventRaw = event.replace(" ", "");
            eventRaw = eventRaw.trim();
            eventLogger.logEvent(eventRaw);
        }
    }

    public static void trackEventWithExtras(String event, String k1, String v1) {
        if (eventLogger != null) {
            String eventRaw = event.replace(" ", "");
            eventRaw = eventRaw.trim();
            eventLogger.logEventWithExtras(eventRaw, k1, v1);
        }
    }

    public static void trackEventMap(String event, Map data) {
        if (eventLogger != null) {
            String eventRaw = event.replace(" ", "");
            eventRaw = eventRaw.trim();
            eventLogger.logEventMap(eventRaw, data);
        }
    }

    /**
     * Unlike trackEvent, this method and the two below pass the event name unchanged.
     */
    public static void trackEventCode(String event, int code, String data) {
        if (eventLogger != null) {
            eventLogger.logEventCode(event, code, data);
        }
    }

    public static void trackEventValue(String event, String value) {
        // Goes through sendPushMessage, so value is stored as "msg_id" and the event is logged
        // twice: once under its own name and once as a value of system_push_message.
        sendPushMessage(event, value, (Map<String, String>) null);
    }

    public static void trackEventData(String event, String value) {
        if (eventLogger != null) {
            eventLogger.logEventValue(event, value);
        }
    }

    public static void trackEventWithMap(String event, String value, Map<String, String> data) {
        if (eventLogger != null) {
            eventLogger.logEventWithParams(event, value, data);
        }
    }

    /**
     * A null params map is replaced with a new one; a map supplied by the caller gets "msg_id"
     * added to it in place. Both logger calls receive the same map, the second one under the fixed
     * name with the stripped event name as its value.
     */
    public static void sendPushMessage(String event, String msgId, Map<String, String> params) {
        if (eventLogger != null) {
            if (params == null) {
                params = new HashMap<>();
            }
            String eventRaw = event.replace(" ", "");
            eventRaw = eventRaw.trim();
            params.put("msg_id", msgId);
            eventLogger.logEventMap(eventRaw, params);
            eventLogger.logEventWithParams("system_push_message", eventRaw, params);
        }
    }

    /**
     * For "systemUser" sources, it logs only the type through trackEventValue and ignores event
     * and msgId. Other sources go to logPushEvent with 0, the value used for a shown notification;
     * reportPushClick uses 1 for a click.
     */
    public static void reportPushShow(String event, String fromType, String type, long msgId) {
        if (eventLogger != null) {
            String eventRaw = event.replace(" ", "");
            eventRaw = eventRaw.trim();
            if ("systemUser".equals(fromType)) {
                ChallengeSdk.trackEventValue("system_push_message_notify_show", type);
            } else {
                eventLogger.logPushEvent(0, eventRaw, fromType, type, msgId);
            }
        }
    }

    /**
     * Same routing as reportPushShow, with the notify_click event and push code 1.
     */
    public static void reportPushClick(String event, String fromType, String type, long msgId) {
        if (eventLogger != null) {
            String eventRaw = event.replace(" ", "");
            eventRaw = eventRaw.trim();
            if ("systemUser".equals(fromType)) {
                ChallengeSdk.trackEventValue("system_push_message_notify_click", type);
            } else {
                eventLogger.logPushEvent(1, eventRaw, fromType, type, msgId);
            }
        }
    }

    /**
     * Replaces the logger used by every tracking method; passing null turns tracking off.
     */
    public static void setEventLogger(EventLogger eventLogger) {
        ChallengeSdk.eventLogger = eventLogger;
    }
}
