/*
 * Facade that owns one LoginController, shares its LoginCallback with it, and forwards logins,
 * activity results and token checks to it. The start methods report error 4 after release has
 * dropped the controller. The static methods call the controller's static paths and need no
 * instance.
 */
package com.cydelor.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cydelor.common.utils.LogUtils;
import com.cydelor.login.server.LoginResultModel;
import com.cydelor.login.thirdLogin.LoginCallback;

import java.util.HashMap;

public class LoginManager2 {
    /**
     * Set to null by release; the start methods check for that.
     */
    public LoginController loginController;

    public LoginCallback callback;

    /**
     * Constructing this also constructs a controller, which replaces the static controller
     * instance and the shared callback.
     */
    public LoginManager2(Activity activity, LoginCallback loginCallback) {
        loginController = new LoginController(activity);
        loginController.setCallback(loginCallback);
        callback = loginCallback;
        LogUtils.log("UfotoLogin", "init login manager");
    }

    /**
     * start facebook login
     */
    public void startFirstLogin(int appFlag) {
        if (loginController != null) {
            loginController.startFirstLogin(appFlag);
        } else {
            if (callback != null) {
                callback.onError(4, "not init");
            }
        }
    }

    /**
     * start google login
     */
    public void startSecondLogin(int appFlag) {
        if (loginController != null) {
            loginController.startSecondLogin(appFlag);
        } else {
            if (callback != null) {
                callback.onError(4, "not init");
            }
        }
    }

    /**
     * start visit login the result is used on server , not need process thirdPartLogin just login in
     * server
     */
    public void startVisitorLogin(int appFlag) {
        if (loginController != null) {
            loginController.startVisitorLogin(appFlag);
        } else {
            if (callback != null) {
                callback.onError(4, "not init");
            }
        }
    }

    /**
     * Provider and server logout run first, and then the stored login result is cleared regardless
     * of what logoutFromServer did.
     */
    public static void logout(Activity activity) {
        LoginController.logout(activity);
        LoginController.clearLoginResult(activity);
    }

    public void setExtraParams(HashMap<String, Object> extraParams) {
        loginController.setExtraParams(extraParams);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (loginController != null) {
            loginController.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Dropping the activity makes pending responses in loginToServer return early. Clearing the
     * static callback silences reports from every controller.
     */
    public void release() {
        if (loginController == null) {
            return;
        }
        loginController.activity = null;
        LoginController.callback = null;
        loginController = null;
        callback = null;
    }

    /**
     * 校验token是否过期，服务器返回301时用保存的第三方信息重新登录
     */
    public void checkTokenExpire(final LoginResultModel resultModel, final int appFlag) {
        loginController.checkTokenExpire(resultModel, appFlag);
    }

    /**
     * 根据服务器返回的code来判断是否需要用保存的信息做登陆。
     */
    public static void verifyTokenExpire(final Context context, final LoginCallback loginCallback,
            int appFlag) {
        // 用保存的uid, token 校验token是否过期。
        LoginController.verifyTokenExpire(context, appFlag, loginCallback);
    }

    /** 自动登录 */
    public static void autoLogin(Context context, LoginCallback loginCallback, int appFlag) {
        // Runs the same saved-info login that verifyTokenExpire falls back to, but directly,
        // without checking the token first.
        LoginController.loginWithSavedInfo(context, loginCallback, appFlag);
    }
}
