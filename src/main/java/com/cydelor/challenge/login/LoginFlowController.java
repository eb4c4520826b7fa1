/*
 * Drives a third-party sign-in from launch to the screen that follows it, acting as the
 * LoginCallback of a LoginManager2 and reporting to a LoginView. start builds the manager, reads
 * the intent's config extra and pushes the terms and privacy texts and URLs to the view.
 * handleDeepLink can switch on invite or migrate mode before a login is launched. Results come
 * back through onLoginSuccess, onError or onCancel, which close the loading dialog, toast and send
 * tracking events. After success, navigateAfterLogin and handleResult step through profile screens
 * opened with request code 18 until finishLogin closes the view.
 */
package com.cydelor.challenge.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.cam001.selfie.route.Router;
import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.StatusInfo;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.userprofile.GenderAndBirthdayEditActivity;
import com.cydelor.challenge.userprofile.HeadImageEditActivity;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.challenge.util.ToastUtils;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.AppUtils;
import com.cydelor.common.utils.BuildUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.login.LoginManager2;
import com.cydelor.login.server.LoginResultModel;
import com.cydelor.login.thirdLogin.LoginCallback;
import com.cydelor.login.thirdLogin.UserInfoFromThirdPart;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 登录流程控制类
 */

public class LoginFlowController implements LoginCallback {
    /**
     * Tag passed to LogUtils for the deep link log line.
     */
    private static final String logTag = "a";

    // 当前登录对话框
    private LoginView callback;

    /** 上下文 */
    private Activity activity;
    /** 三方登录类型（FB、GOOGLE）*/
    private String thirdPartType = null;
    /** 平台类型 */
    public int platformType = 0;
    /** 三方登录管理器 */
    LoginManager2 thirdPartLoginManager;
    /** 登录动画 */
    public Dialog loadingDialog;
    /** *条款链接文案 */
    public String termsOfUseText;
    /** *条款链接URL */
    public String termsOfUseUrl;
    /** 隐私策略链接文案 */
    public String privacyPolicyText;
    /** 隐私策略链接URL */
    public String privacyPolicyUrl;
    /** *条款&隐私策略合并文案，保留占位参数 */
    public String termsAndPrivacyText;
    
    /** 邀请模式，该模式下用户登录后直接接受所邀请的好友 */
    private boolean inviteMode;
    /** 账号迁移模式，该模式下登录前需要提示账号迁移 */
    private boolean migrateMode;
    /** 是否跳过了账号迁移 */
    private boolean migrateSkipped;

    /** 登录配置字符串，默认为login */
    private String loginConfig;
    /** 深链Uri */
    private Uri deepLinkUri;

    /** 登录后是否要求完善资料 */
    private boolean profileRequired = false;

    /**
     * Only stores the two references; start must be called before any login is launched, because
     * the login manager and the texts are set up there.
     */
    public LoginFlowController(Activity activity, LoginView callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * The view's text setters are called from here, so a view that builds its layout from those
     * texts must call start first.
     */
    public void start() {
        initLoginState();
    }

    public void setProfileRequired(boolean profileRequired) {
        this.profileRequired = profileRequired;
    }

    /**
     * Setting up in this order leaves thirdPartLoginManager non-null once start returns, which
     * launchThirdPartLogin and the dialog's result forwarding rely on.
     */
    private void initLoginState() {
        // 三方登录管理器初始化
        thirdPartLoginManager = new LoginManager2(activity, this);

        // 解析登录配置
        loginConfig = activity.getIntent().getStringExtra("config");
        // A missing or empty config extra falls back to "login", so loginConfig is never empty
        // after start.
        if (TextUtils.isEmpty(loginConfig)) {
            loginConfig = "login";
        }

        loadPrivacyTexts();
    }

    /**
     * A type query parameter of invite turns on invite mode and migrate turns on migrate mode; any
     * other value, or a null Uri, leaves both flags as they were, since this method only ever sets
     * them to true.
     */
    public void handleDeepLink(Uri u) {
        deepLinkUri = u;
        if (deepLinkUri != null) {
            LogUtils.log(logTag, "onCreate, deepLink = " + deepLinkUri);

            // 检查是否邀请登录
            if ("invite".equals(deepLinkUri.getQueryParameter("type"))) {
                setInviteMode(true);
            } else if ("migrate".equals(deepLinkUri.getQueryParameter("type"))) {
                setMigrateMode(true);
            }
        }
    }

    public LoginManager2 getThirdPartLoginManager() {
        return thirdPartLoginManager;
    }

    public void setInviteMode(boolean inviteMode) {
        this.inviteMode = inviteMode;
    }

    public void setMigrateMode(boolean migrateMode) {
        this.migrateMode = migrateMode;
    }

    public int getPlatformType() {
        return platformType;
    }

    /**
     * Each value is kept in a field and also handed to the view, so the view holds its own copy by
     * the time start returns; platformType is set here too and later passed to the login manager.
     */
    private void loadPrivacyTexts() {
        platformType = PackageHelper.getPackageType(activity);
        termsOfUseText = getLocalizedString("str_login_privacypolicy_termsofuse");
        callback.setTermsOfUseText(termsOfUseText);

        termsOfUseUrl = "http://res.company.example/aboutus/src/Service.html";
        callback.setTermsOfUseUrl(termsOfUseUrl);

        privacyPolicyText = getLocalizedString("str_login_privacypolicy_privacypolicye");
        callback.setPrivacyPolicyText(privacyPolicyText);

        // The privacy URL depends on PackageHelper.isSnapContext, while the terms URL is the same
        // for every package.
        privacyPolicyUrl = PackageHelper.isSnapContext(activity) ?
                "http://res.company.example/aboutus/src/policy.html"
                : "http://res.company.example/aboutus/src/policy.chat.html";
        callback.setPrivacyPolicyUrl(privacyPolicyUrl);

        termsAndPrivacyText = getLocalizedString("str_login_privacypolicy_termsofuse_and_privacypolicy");
        callback.setCombinedText(termsAndPrivacyText);
    }

    public String getThirdPartType() {
        return thirdPartType;
    }

    public void setThirdPartType(String thirdPartType) {
        this.thirdPartType = thirdPartType;
    }

    /**
     * Looks a string resource up by name at run time in the activity's own package; getIdentifier
     * returns 0 for an unknown name and getString then throws Resources.NotFoundException, so each
     * name passed in must exist as a string resource.
     */
    private String getLocalizedString(String name){
        return activity.getResources().getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    /**
     * 启动第三方登录
     */
    public void launchThirdPartLogin() {
        // When checkNetworkAndToast returns true the login is not started and no loading dialog is
        // shown.
        if (ChatTimeUtils.checkNetworkAndToast(activity)) {
            return;
        }
        // The loading dialog is kept in loadingDialog so every result callback can dismiss it.
        if (!activity.isFinishing()) {
            loadingDialog = DialogUtils.createBaseDialog(activity);
            loadingDialog.show();
        }
        // thirdPartType must be set first: a value ending in facebook, such as "facebook", takes
        // the first login route, and every other value, such as "gmail", takes the second.
        if (thirdPartType.endsWith("facebook")) {
            ChallengeSdk.trackEventWithExtras("chat_login_page_click", "third_part", "facebook");
            thirdPartLoginManager.startFirstLogin(platformType);
        } else {
            ChallengeSdk.trackEventWithExtras("chat_login_page_click", "third_part", "gmail");
            thirdPartLoginManager.startSecondLogin(platformType);
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            DialogUtils.dismissQuietly(loadingDialog);
        }
    }

    /**
     * 显示账号迁移提示对话框
     */
    public boolean showMigrateDialog() {
        if (!migrateMode) {
            return false;
        }

        DialogUtils.showNormalTips(activity,
                DisplayUtils.getString(activity, R.string.sc_migrate_account),
                DisplayUtils.getString(activity, R.string.sc_dialog_migrate_account_are_you_sure),
                R.drawable.sc_image_migrate_account,
                DisplayUtils.getString(activity, R.string.sc_migrate_account_wanna_more_later),
                DisplayUtils.getString(activity, R.string.sc_migrate_account_wanna_more_migrate),
                new DialogInterface.OnClickListener() {
                    // Skipping clears migrate mode and sets migrateSkipped before launching, so a
                    // later success shows the normal login toast instead of the migration one.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 跳过迁移
                        migrateMode = false;
                        migrateSkipped = true;
                        launchThirdPartLogin();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 立刻迁移
                        HashMap<String, Object> map = new HashMap(2);
                        // Only with a deep link are the extra parameters set: preUuid from its
                        // uuid parameter and ifMigrate set to 1; without one the login runs with
                        // no extra parameters.
                        if (deepLinkUri != null) {
                            String uid = deepLinkUri.getQueryParameter("uid");
                            String uuid = deepLinkUri.getQueryParameter("uuid");
                            map.put("preUuid", uuid);
                            map.put("ifMigrate", 1);
                            thirdPartLoginManager.setExtraParams(map);
                        }
                        launchThirdPartLogin();
                    }
                });
        return true;
    }

    /**
     * 接受邀请
     * 邀请模式下，用户登录之后直接接受所邀请的好友
     */
    private void acceptInvite(UserBaseInfo userInfo) {
        if (deepLinkUri != null) {
            UserInfoFromThirdPart userInfoFromThirdPart = UserManager.getInstance().getThirdPartInfo(activity);
            String targetUid = deepLinkUri.getQueryParameter("invitedby");
            String targetUuid = deepLinkUri.getQueryParameter("inviteUUID");

            HashMap<String,Object> inviteParam = new HashMap<>();
            inviteParam.put("uid", userInfo.uid);
            inviteParam.put("uuid", userInfoFromThirdPart.userId);
            inviteParam.put("targetUid", targetUid);
            inviteParam.put("targetUuid", targetUuid);

            String inviteUrl= UserManager.buildApiUrl(String.format(Locale.ENGLISH,
                    "/user/%s/invite/%s",
                    userInfo.uid, targetUid));
            ServerApiFactory.getApi().getInviteInfo(userInfo.uid, targetUid, inviteParam, userInfo.uid, inviteUrl)
                    .enqueue(new ResponseCallback<BaseResponseModel<StatusInfo>>() {
                @Override
                protected void onSuccess(BaseResponseModel<StatusInfo> model) {
                    // A finishing activity stops the success branch before the toast and the
                    // navigation; the other two outcomes navigate without this check.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    // Only a status of 1 shows the toast; any other status still continues to
                    // navigation.
                    if (model.data.status == 1) {
                        ToastUtils.showShort(activity, "邀请成功");
                    }

                    navigateAfterLogin(userInfo);
                }

                @Override
                protected void onOtherCode(BaseResponseModel<StatusInfo> model) {
                    // 接受邀请失败不影响登录
                    navigateAfterLogin(userInfo);
                }

                @Override
                protected void onFail(int code, String msg) {
                    // 接受邀请失败不影响登录
                    navigateAfterLogin(userInfo);
                }
            });
        }
    }

    /**
     * 登录成功后的页面导航，比如引导用户完善资料
     */
    public void navigateAfterLogin(UserBaseInfo userInfo) {
        if (userInfo.ifNewUser && PackageHelper.isSnapPackage() && profileRequired) {
            Intent intent = new Intent(activity, GenderAndBirthdayEditActivity.class);
            intent.putExtra("jump_image_edit", true);
            activity.startActivityForResult(intent, 18);
        } else if (UserManager.isUserInfoIncomplete(userInfo) && profileRequired) {
            completeProfile();
        } else {
            finishLogin();
        }
    }

    public void finishLogin() {
        // A view that does not dismiss on login, or the Snap package, gets RESULT_OK set on the
        // activity; only otherwise is the vote homepage opened in a new task. The view is closed
        // in both cases.
        if (!callback.isDismissOnLogin() || PackageHelper.isSnapPackage()) {
            activity.setResult(Activity.RESULT_OK);
        } else {
            Router.getInstance()
                    .build("challenge/vote/homepage")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .exec(activity);
        }

        callback.closeDialog();
    }

    /**
     * Opens the screen for the first missing item in the order gender, birthday, avatar, and falls
     * back to the full profile when none is missing. Each screen uses request code 18, whose
     * result the dialog passes to handleResult, which calls this again while the profile still
     * needs completing.
     */
    private void completeProfile() {
        Map<String,String> eventParams = new HashMap<>();
        if (!UserManager.getInstance().hasValidGender()) {
            // 没有有效性别
            Intent intent = new Intent(activity, GenderAndBirthdayEditActivity.class);
            activity.startActivityForResult(intent, 18);
            eventParams.put("complete_profile_type", "complete_profile_gender");
        } else if (!UserManager.getInstance().hasValidBirthday()) {
            // 没有有效生日
            Intent intent = new Intent(activity, GenderAndBirthdayEditActivity.class);
            activity.startActivityForResult(intent, 18);
            eventParams.put("complete_profile_type", "complete_profile_birthday");
        } else if (!UserManager.getInstance().hasAvatar()) {
            // 没有头像
            Intent intent = new Intent(activity, HeadImageEditActivity.class);
            activity.startActivityForResult(intent, 18);
            eventParams.put("complete_profile_type", "complete_profile_avatar");
        } else {
            // 要求完整资料
            UserBaseInfo userBaseInfo = UserManager.getInstance().getCurrentUser();
            ChallengeRouter.openUserProfile(activity,
                    userBaseInfo.uid,
                    userBaseInfo.userName,
                    userBaseInfo.headImg,
                    userBaseInfo.subType,
                    "",
                    18);

            eventParams.put("complete_profile_type", "complete_profile_all");
        }

        ChallengeSdk.trackEventMap("event_id_complete_profile_start", eventParams);
    }

    @Override
    public void onUserInfo(UserInfoFromThirdPart userinfo) {

    }

    @Override
    public void onLoginSuccess(LoginResultModel loginResultModel, boolean completeProfile) {
        // After this check the activity is known to be running, so the later isFinishing test
        // always passes.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        DialogUtils.dismissQuietly(loadingDialog);
        if (!activity.isFinishing() && !completeProfile) {
            if (migrateMode && !migrateSkipped) {
                ToastUtils.showShort(activity, R.string.sc_dialog_migrate_account_migrate_success);
            } else {
                ToastUtils.showShort(activity, R.string.str_login_success);
            }
        }

        // The login result is handed to UserManager before the view is notified, so the navigation
        // that follows runs after UserManager has processed the login.
        UserManager.getInstance().onLogin(loginResultModel);
        if (!TextUtils.isEmpty(getThirdPartType())) {
            Map<String, String> eventMap = new HashMap<>();
            eventMap.put("type", getThirdPartType());
            eventMap.put("from_page", callback.getSourceName());
            ChallengeSdk.trackEventMap("login_regist_success_type", eventMap);
        }

        // Every case goes to the view's onLoginSuccess except a new user in invite mode, which
        // goes through acceptInvite and then navigates directly without calling the view.
        if (!loginResultModel.isNewUser || !inviteMode) {
            callback.onLoginSuccess(UserBaseInfo.copyFromLoginResult(loginResultModel));
        } else {
            acceptInvite(UserBaseInfo.copyFromLoginResult(loginResultModel));
        }
    }

    @Override
    public void onError(int error, String msg) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (!activity.isFinishing()) {
            // Release builds show only the error code; other builds add the message too.
            if (BuildUtils.isReleaseBuild()) {
                ToastUtils.showShort(activity, DisplayUtils.getString(activity, R.string.toast_network_error_and_retry) + " errorCode :" + error);
            } else {
                ToastUtils.showShort(activity, DisplayUtils.getString(activity, R.string.toast_network_error_and_retry) + " errorCode :" + error + " errorMsg :" + msg);
            }
        }

        DialogUtils.dismissQuietly(loadingDialog);
        Map<String, String> eventMap = new HashMap<>();
        if (!StringUtils.isEmpty(getThirdPartType())) {
            eventMap.put("from", getThirdPartType());
            eventMap.put("from_page", callback.getSourceName());
        }

        // Branches are tested in order, so codes 3 and 5 keep their own reasons even offline,
        // while any later code is reported as no_network when the network is down; for example
        // code 2 offline becomes no_network, not third_part.
        if (error == 3) {
            eventMap.put("reason", "our");
            ChallengeSdk.trackEventMap("chat_login_fail", eventMap);
        } else if (error == 5){
            eventMap.put("reason", "our_network");
            ChallengeSdk.trackEventMap("chat_login_fail", eventMap);
        } else if (!NetworkUtils.isNetworkAvailable(activity)) {// 网络异常
            eventMap.put("reason", "no_network");
            ChallengeSdk.trackEventMap("chat_login_fail", eventMap);
        } else if (error == 1 || error == 4) {
            eventMap.put("reason", "init_fail");
            ChallengeSdk.trackEventMap("chat_login_fail", eventMap);
        } else if (error == 2 || error == 6) {// 登录第三方失败问题
            eventMap.put("reason", "third_part");
            ChallengeSdk.trackEventMap("chat_login_fail", eventMap);
        } else if (error == 7) {// Age restrictions
            DialogUtils.showConfirmDialog(activity, activity.getString(R.string.sc_toast_complete_profile_age), "", activity.getString(R.string.text_ok),
                    null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    } );
            eventMap.put("reason", "other");
            ChallengeSdk.trackEventMap("chat_login_fail", eventMap);
        } else if (error == 5000) {
            if (migrateMode && !migrateSkipped) {
                ToastUtils.showShort(activity, R.string.sc_dialog_migrate_account_migrate_fail);
            } else {
                return;
            }
        } else {
            eventMap.put("reason", "other");
            ChallengeSdk.trackEventMap("chat_login_fail", eventMap);
        }
    }

    @Override
    public void onCancel() {
        DialogUtils.dismissQuietly(loadingDialog);
        Map<String, String> eventMap = new HashMap<>();
        if (!StringUtils.isEmpty(getThirdPartType())) {
            eventMap.put("from", getThirdPartType());
        }

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            eventMap.put("reason", "no_network");
        } else {
            eventMap.put("reason", "user_cancel");
        }

        eventMap.put("from_page", callback.getSourceName());
        ChallengeSdk.trackEventMap("chat_login_fail", eventMap);
    }

    /**
     * resultCode RESULT_OK means a profile step finished, so the profile is checked again or the
     * login ends; any other code re-initialises UserManager and clears pending profile updates,
     * sending the deletion feedback first when delete is true.
     */
    public void handleResult(int resultCode, boolean delete) {
        // 成功
        if (resultCode == Activity.RESULT_OK) {
            // 如果当前用户没有完成个人资料信息，则启动资料初始化
            if (UserManager.getInstance().needsProfileComplete(activity) && profileRequired) {
                completeProfile();
            } else {
                finishLogin();
            }
        } else {
            if (delete) {
                submitFeedback("删除账号");
            }
            // 取消
            UserManager.getInstance().init(activity);
            ChallengeSdk.clearUserProfileUpdate(activity);
        }
    }

    public void submitFeedback(String description) {
        // Nothing is sent while offline.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            return;
        }


        Map<String,Object> feedbackParams = new HashMap<>();
        feedbackParams.put("uid", UserManager.getInstance().getCurrentUser().uid);
        feedbackParams.put("description", description);
        feedbackParams.put("mobileBrand", Build.BRAND);
        feedbackParams.put("mobileType", Build.MODEL);
        feedbackParams.put("osVersion", Build.VERSION.RELEASE);
        feedbackParams.put("currentAppVersion", AppUtils.getAppVersion(activity));

        Locale locale = activity.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        String language = locale.getLanguage();
        feedbackParams.put("country", country);
        feedbackParams.put("lang", language);
        long nowMillis = TimeUtils.currentTimeMillis();
        // createTime is in whole seconds, for example 12345 ms becomes 12.
        feedbackParams.put("createTime", nowMillis / 1000);

        String feedbackUrl= UserManager.buildApiUrl(String.format(Locale.ENGLISH,
                "/user/%s",
                UserManager.getInstance().getCurrentUser().uid));

        // The request is queued on ServerApiFactory's API and its callbacks do nothing, so the
        // outcome has no effect on the flow.
        ServerApiFactory.getApi().deleteUser(UserManager.getInstance().getCurrentUser().uid, feedbackParams, UserManager.getInstance().getCurrentUser().uid, feedbackUrl)
                .enqueue(new ResponseCallback<BaseResponseModel<Boolean>>() {
            @Override
            protected void onSuccess(BaseResponseModel<Boolean> model) {

            }

            @Override
            protected void onOtherCode(BaseResponseModel<Boolean> model) {

            }

            @Override
            protected void onFail(int code, String msg) {

            }
        });
    }
}
