/*
 * Runs the part of the login flow that every login screen shares. onCreate creates a
 * LoginFlowController, and every resume hands it the deep-link data of the current intent.
 * Activity results and the Facebook and Google button actions are forwarded to it as well, and the
 * source page and dismiss mode come from the bundle info. In debug builds, a static
 * pendingRedirect flag makes each resume send a test login straight to the login server. The
 * answer to that request goes back through the presenter's success or error callbacks.
 */
package com.cydelor.challenge.login;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.common.utils.BuildUtils;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.login.server.LoginResultModel;
import com.cydelor.login.server.LoginServerConfig;
import com.cydelor.login.server.UserBaseModel;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shared login screen logic. Subclasses supply the layout through setLoginContentView, and the
 * presenter drives the login flow and fills the agreement texts through the LoginView setters.
 */
public abstract class BaseLoginActivity extends BaseActivity<BaseLoginActivity.ActivityBundleInfo> implements LoginView{
    private static final String TAG = "BaseLoginActivity";
    public static class ActivityBundleInfo extends BaseActivityInfo {
        private static final long serialVersionUID = 1L;
        public int loginPage = -1;
        public String fromPage;

        public boolean jumpToMatch = false;
    }

    /**
     * Package-private so subclasses such as LoginActivity can call it directly. It is created in
     * onCreate and used throughout the rest of the class.
     */
    LoginFlowController presenter;

    /**
     * Agreement strings and links, written by the LoginView setters below. Subclasses read them
     * when they build their agreement text.
     */
    public String agreementText;
    public String termsText;
    public String privacyText;
    public String termsUrl;
    public String privacyUrl;
    /**
     * Playback position in milliseconds, kept for subclasses that pause and resume a background
     * video.
     */
    public int videoPosition;

    /**
     * Static, so every login screen instance shares it, and it stays set until setPendingRedirect
     * changes it. onResume acts on it only in debug builds.
     */
    private static boolean pendingRedirect = false;

    public int textColorRes = R.color.text_color_white;

    public static void setPendingRedirect(boolean pendingRedirect) {
        BaseLoginActivity.pendingRedirect = pendingRedirect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The presenter is created and started before super.onCreate. It therefore already exists
        // when any hook reached from the base onCreate, such as a subclass's initViews, calls into
        // it.
        presenter = new LoginFlowController(this, this);
        presenter.start();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isValidIntent() {
        // A missing bundle info is replaced with defaults instead of rejecting the launch. This
        // gives getSourceName, isDismissOnLogin and the tracking calls an object to read, and the
        // source is then reported as "invalid".
        if (activityInfo == null) {
            activityInfo = new ActivityBundleInfo();
            activityInfo.jumpToMatch = false;
            activityInfo.fromPage = "invalid";
        }

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that the handleIntentData call in the next onResume reads its
        // data, not the data of the intent that first started the activity.
        setIntent(intent);
    }

    /**
     * 处理跳转Intent数据
     */
    private void handleIntentData() {
        // Runs on every resume, so the same link data can reach the presenter more than once. When
        // the intent carries no data, null is passed.
        presenter.handleDeepLink(getIntent().getData());
    }

    @Override
    protected void initLayout() {
        setLoginContentView();
    }

    public abstract void setLoginContentView();

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        handleIntentData();
        // Test shortcut: each resume fires a server login with fixed test values, but only in
        // debug builds with the static flag set.
        if (BuildUtils.isDebug()&&pendingRedirect) {
            loginToServer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any loading indicator the presenter may still be showing, so it does not
        // outlive the activity.
        presenter.dismissLoading();
    }

    @Override
    public String getSourceName() {
        return activityInfo.fromPage;
    }

    @Override
    public boolean isDismissOnLogin() {
        return activityInfo.jumpToMatch;
    }

    public void loginWithUserInfo(UserBaseInfo userInfo) {
        presenter.navigateAfterLogin(userInfo);
    }

    @Override
    public void closeDialog() {
        this.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The cancel event is tracked only while no third-party provider has been picked. The
        // third-party login manager is released on every back press.
        if (StringUtils.isEmpty(presenter.getThirdPartType())){
            ChallengeSdk.trackEventWithExtras("chat_login_cancel", "from_page", activityInfo.fromPage);
        }

        presenter.getThirdPartLoginManager().release();
    }

    @Override
    public void setCombinedText(String combinedText) {
        this.agreementText = combinedText;
    }

    @Override
    public void setTermsOfUseText(String termsText) {
        this.termsText = termsText;
    }

    @Override
    public void setPrivacyPolicyText(String privacyText) {
        this.privacyText = privacyText;
    }

    @Override
    public void setTermsOfUseUrl(String termsUrl) {
        this.termsUrl = termsUrl;
    }

    @Override
    public void setPrivacyPolicyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }
    public void loginWithFacebook() {
        // 防止重复点击
        if (ClickUtils.isFastClick()) {
            return;
        }
        // The provider type is recorded before the migrate check. When showMigrateDialog returns
        // true, the launch is skipped here.
        presenter.setThirdPartType("facebook");
        if (presenter.showMigrateDialog()) {
            return;
        }
        presenter.launchThirdPartLogin();
    }

    public void loginWithGmail() {
        // 防止重复点击
        if (ClickUtils.isFastClick()) {
            return;
        }
        // Follows the same order as the Facebook path, with "gmail" as the provider type.
        presenter.setThirdPartType("gmail");
        if (presenter.showMigrateDialog()) {
            return;
        }
        presenter.launchThirdPartLogin();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the third-party login manager first. Request codes 18 and 19 are
        // also passed to handleResult, with false for 18 and true for 19.
        presenter.getThirdPartLoginManager().onActivityResult(requestCode, resultCode, data);
        if (requestCode == 18) {
            presenter.handleResult(resultCode, false);
        }else if(requestCode == 19){
            presenter.handleResult(resultCode, true);

        }
    }

    private void loginToServer() {
        // The language of the current configuration is sent as lang.
        String localLanguage= getResources().getConfiguration().locale.getLanguage();

        HashMap<String, Object> requestParams = new HashMap<>();
        // Fixed test profile values. The same fixed string is sent in the body as uuid and as the
        // second argument of login.
        requestParams.put("type", 2);
        requestParams.put("uuid", "100000000000000000000");
        requestParams.put("userName", "");
        requestParams.put("realName", "");

        requestParams.put("email", "");
        requestParams.put("phone", "");
        requestParams.put("gender", 1);
        requestParams.put("headImg", "");

        requestParams.put("longitude", "");
        requestParams.put("latitude", "");
        requestParams.put("birthTime", "1999-09-09");
        requestParams.put("location", "");

        requestParams.put("version", 2);
        requestParams.put("hometown", "");
        requestParams.put("lang", localLanguage);
        requestParams.put("token", "");
        requestParams.put("tokenVersion", "1");
        // If fetching the push token throws a NullPointerException, the accessToken key is left
        // out of the map and the request is still sent.
        try {
            requestParams.put("accessToken", FirebaseInstanceId.getInstance().getToken());
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        requestParams.put("appFlag", presenter.getPlatformType());
        requestParams.put("ifTest", true);

        Call<UserBaseModel<LoginResultModel>> loginResultModelCall =
                LoginServerConfig.getApi().login(requestParams, "100000000000000000000");

        // enqueue runs the call asynchronously, so the log line after it is written before any
        // result arrives.
        loginResultModelCall.enqueue( new Callback<UserBaseModel<LoginResultModel>>() {
            @Override
            public void onResponse(Call<UserBaseModel<LoginResultModel>> call, Response<UserBaseModel<LoginResultModel>> response) {
                LogUtils.print(response);

                // A missing response or body counts as failure. Only code 200 in the body counts
                // as success, and then the user manager gets the result data before the presenter
                // is told, with false as the second argument.
                if (response == null || response.body() == null) {
                    presenter.onError(1, "");
                    return;
                }
                LogUtils.debug("UfotoLogin", "login server result : " + JsonUtils.toJson(response.body()));

                if (response.body().code == 200) {
                    UserManager.getInstance().onLogin(response.body().data);
                    presenter.onLoginSuccess(response.body().data, false);
                } else {
                    presenter.onError(1, "");
                    LogUtils.debug("UfotoLogin", "call login callback : " + JsonUtils.toJson(response.body()));
                }

            }

            @Override
            public void onFailure(Call<UserBaseModel<LoginResultModel>> call, Throwable t) {
                // Network or conversion failures end in the same onError(1, "") call as a bad
                // response.
                presenter.onError(1, "");
            }
        });
        LogUtils.debug("UfotoLogin", "login server start");
    }
}
