package com.cydelor.testing;

import com.cydelor.login.server.LoginResultModel;
import com.cydelor.login.thirdLogin.LoginCallback;
import com.cydelor.login.thirdLogin.UserInfoFromThirdPart;

/** A LoginCallback that keeps what the login reported. */
public class LoginResult implements LoginCallback {
    public volatile LoginResultModel model;
    public volatile String error;

    public boolean done() {
        return model != null || error != null;
    }

    /** The logged-in user; fails with the reported error when the login did not succeed. */
    public LoginResultModel success() {
        if (model == null) {
            throw new AssertionError("login failed: " + error);
        }
        return model;
    }

    @Override
    public void onLoginSuccess(LoginResultModel loginResultModel, boolean needBind) {
        model = loginResultModel;
    }

    @Override
    public void onError(int errorType, String errorMessage) {
        error = errorType + " " + errorMessage;
    }

    @Override
    public void onUserInfo(UserInfoFromThirdPart userInfo) {
    }

    @Override
    public void onCancel() {
        error = "cancelled";
    }
}
