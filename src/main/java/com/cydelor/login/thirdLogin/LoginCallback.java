/*
 * Receives a login outcome: a server result with a bind flag, a typed error, third-party user
 * info, or a cancel.
 */
package com.cydelor.login.thirdLogin;

import com.cydelor.login.server.LoginResultModel;

public interface LoginCallback {

    public void onLoginSuccess(LoginResultModel loginResultModel, boolean needBind);

    public void onError(int errorType, String errorMessage);

    public void onUserInfo(UserInfoFromThirdPart userInfo);

    public void onCancel();

}
