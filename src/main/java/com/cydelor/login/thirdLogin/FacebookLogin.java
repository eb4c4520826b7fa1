/*
 * Runs sign-in through the Facebook SDK and turns the Graph profile into a UserInfoFromThirdPart
 * for LoginController. init must run first: it stores the activity, creates the CallbackManager
 * and replaces the shared profile tracker. login clears any earlier session, registers a result
 * callback and starts the permission request. The host activity must forward results through
 * onActivityResult so that callback fires. On success a Graph me request fills userInfo, checks
 * age and hands the data to the controller; cancels and errors also go to the controller.
 */
package com.cydelor.login.thirdLogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.cydelor.common.utils.DateUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.login.LoginController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLogin extends ThirdLoginBase {

    /**
     * One object per FacebookLogin, reused across logins. Fields the next response does not
     * overwrite, such as location or hometown, keep their earlier values.
     */
    private UserInfoFromThirdPart userInfo = new UserInfoFromThirdPart(UserInfoFromThirdPart.USER_TYPE_FACEBOOK);
    private CallbackManager callbackManager;
    /**
     * Static, so a later init on any instance stops the previous tracker before creating a new
     * one.
     */
    private static ProfileTracker profileTracker;

    // appId 是facebook需要的
    String appId;
    /**
     * Pixel size requested for profile picture URIs, both by the tracker and by
     * getProfilePhotoUrl.
     */
    private static int pictureWidth = 200;
    private static int pictureHeight = 200;

    public void init(Activity activity) {
        this.activity = activity;
        callbackManager = CallbackManager.Factory.create();

        // applicationID 必须初始化
        appId = Utility.getMetadataApplicationId(this.activity);
        // Without application id metadata, init returns early and leaves the profile tracker
        // unchanged; callbackManager has already been created.
        if (appId == null) {
            LogUtils.e("SocialLogin", "applicationID can't be null,Please check https://developers.facebook.com/docs/android/getting-started/");
            return;
        }
        LogUtils.d("SocialLogin", "init facebook login");

        if (profileTracker != null) {
            profileTracker.stopTracking();
        }
        // The tracker only logs the new picture URL. It uses the old profile when the current one
        // is cleared.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                String url = currentProfile == null ? oldProfile.getProfilePictureUri(pictureWidth, pictureHeight).toString() : currentProfile.getProfilePictureUri(pictureWidth, pictureHeight).toString();
                LogUtils.d("SocialLogin", "facebook current profile changed : " + url);
            }
        };
    }

    public void login() {

        // An existing token is only logged; the logout below clears the session either way, so
        // each login starts signed out.
        if (AccessToken.getCurrentAccessToken() != null) {
            Log.d("login", "has login facebook");
        }

        logout();

        // The Graph fields read later, such as email, birthday, location and hometown, depend on
        // these read permissions being granted.
        List<String> permissions = new ArrayList<>();
        permissions.add("public_profile");
        permissions.add("email");
        permissions.add("user_gender");
        permissions.add("user_birthday");
        permissions.add("user_location");
        permissions.add("user_hometown");

        //在registerCallback()中添加 callback manager 的 callback 方法，这将处理登录结果。
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handleLoginResult(loginResult);
                    }

                    // Keeps the SDK access token as thirdPartToken, then fetches the profile
                    // fields asynchronously; the flow continues in the callback built by
                    // buildUserInfoRequest.
                    public void handleLoginResult(LoginResult result) {
                        LogUtils.d("SocialLogin", "login facebook success");
                        AccessToken accessToken = result.getAccessToken();
                        userInfo.thirdPartToken = accessToken.getToken();
                        GraphRequest request = buildUserInfoRequest(accessToken);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // A cancel notifies the controller and is reported with code 10101.
                        LogUtils.d("SocialLogin", "user cancel login facebook");
                        if (LoginController.getInstance() != null) {
                            LoginController.getInstance().onLoginCancel();
                            LoginController.getInstance().reportLoginError(10101, "user cancel login");
                        }
                    }

                    @Override
                    public void onError(FacebookException error) {
                        // SDK errors reach the controller as error type 2 and are reported with
                        // code 0.
                        LogUtils.d("SocialLogin", "login facebook error : " + error.getMessage());
                        if (LoginController.getInstance() != null) {
                            LoginController.getInstance().onLoginError(2, error.getMessage());
                            LoginController.getInstance().reportLoginError(0, error.getMessage());
                        }
                    }
                });

        // The callback must be registered before this call, because the result comes back through
        // callbackManager from onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this.activity, permissions);
    }

    /**
     * Builds the Graph me request without running it; the caller runs it with executeAsync.
     */
    private GraphRequest buildUserInfoRequest(AccessToken accessToken) {
        //get register with facebook information
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // Drops the response when the controller or its activity is gone, so
                        // nothing is delivered after teardown.
                        if (LoginController.getInstance() == null || LoginController.getInstance().activity == null) {
                            return;
                        }

                        // A null object means no usable profile came back; this is reported as
                        // type 2 with code 1.
                        if (object == null) {
                            if (LoginController.getInstance() != null) {
                                LoginController.getInstance().onLoginError(2, "JSONObject is empty");
                                LoginController.getInstance().reportLoginError(1, "JSONObject is empty");
                            }
                            return;
                        }
                        LogUtils.d("SocialLogin", "request facebook user information success");
                        LogUtils.d("SocialLogin", JsonUtils.format(object.toString()));

                        // optString returns an empty string for absent keys, so missing fields
                        // become empty rather than null.
                        userInfo.userId = object.optString("id");
                        userInfo.email = object.optString("email");
                        userInfo.username = object.optString("name");
                        userInfo.firstName = object.optString("first_name");
                        userInfo.lastName = object.optString("last_name");
                        userInfo.ageRange = object.optString("age_range");
                        userInfo.birthday = object.optString("birthday");

                        // location and hometown are nested objects. Their string form is tested
                        // first, and only the nested name is kept.
                        String location = object.optString("location");
                        if (!StringUtils.isEmpty(location)) {

                            try {
                                userInfo.location = object.getJSONObject("location").optString("name");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        String hometown = object.optString("hometown");
                        if (!StringUtils.isEmpty(hometown)) {
                            try {
                                userInfo.hometown = object.getJSONObject("hometown").optString("name");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Maps the gender text: empty becomes unknown, male and female get their
                        // constants, and any other value becomes custom.
                        String gender = object.optString("gender");
                        if (StringUtils.isEmpty(gender)) {
                            userInfo.gender = UserInfoFromThirdPart.SEX_TYPE_UNKNOWN;
                        } else if ("male".equals(gender)) {
                            userInfo.gender = UserInfoFromThirdPart.SEX_TYPE_MALE;
                        } else if ("female".equals(gender)) {
                            userInfo.gender = UserInfoFromThirdPart.SEX_TYPE_FAMALE;
                        } else {
                            userInfo.gender = UserInfoFromThirdPart.SEX_TYPE_CUSTOM;
                        }

                        userInfo.locale = object.optString("locale");

                        // Prefers the SDK's current profile picture and otherwise reads
                        // picture.data.url. Any exception, such as a missing picture object,
                        // leaves photoUrl as it was.
                        try {
                            if (StringUtils.isEmpty(getProfilePhotoUrl())) {
                                JSONObject obj = object.optJSONObject("picture");
                                JSONObject data = obj.optJSONObject("data");
                                userInfo.photoUrl = data.optString("url");
                            } else {
                                Log.d("SocialLogin", "update photo");
                                userInfo.photoUrl = getProfilePhotoUrl();
                            }
                        } catch (Exception e) {
                            // 头像获取失败时保持原值
                        }

                        // An empty id ends the login as type 2 without a report; the age check
                        // only runs after this.
                        if (StringUtils.isEmpty(userInfo.userId)) {
                            if (LoginController.getInstance() != null) {
                                LoginController.getInstance().onLoginError(2, "user id is empty");
                            }
                            return;
                        }

                        // Users under 13 are rejected with type 7. Otherwise the birthday is
                        // reformatted before the controller receives the info.
                        if (isAgeAllowed(userInfo.birthday)) {
                            userInfo.birthday = convertBirthday(userInfo.birthday);
                            if (LoginController.getInstance() != null) {
                                LoginController.getInstance().onThirdPartLoginSuccess(userInfo);
                            }
                        } else {
                            if (LoginController.getInstance() != null) {
                                LoginController.getInstance().onLoginError(7, "birthday : " + userInfo.birthday);
                            }
                        }
                    }

                });
        // Pins the Graph API version and lists the fields the callback reads; a field left out of
        // this list comes back absent.
        request.setVersion("v3.0");
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,email,cover,name,first_name,last_name,gender,locale,picture,timezone,updated_time,verified,birthday,location,hometown");
        request.setParameters(parameters);
        LogUtils.d("SocialLogin", "request facebook user information");
        return request;
    }

    /**
     * 注意到格式为"MM/dd/yyyy"，转换为"yyyy-MM-dd"
     */
    private String convertBirthday(String birthday) {
        // Empty input returns empty without parsing.
        if (StringUtils.isEmpty(birthday)) {
            return "";
        }
        // For example, 07/04/1990 is parsed and formatted as 1990-07-04.
        Calendar birthDayCalendar = DateUtils.parse(birthday, "MM/dd/yyyy");
        return DateUtils.format(birthDayCalendar, "yyyy-MM-dd");
    }

    /**
     * 生日为空、无法解析或已满13岁时返回true
     */
    private boolean isAgeAllowed(String birthday) {
        if (StringUtils.isEmpty(birthday)) {
            return true;
        }
        Calendar birthDayCalendar = DateUtils.parse(birthday, "MM/dd/yyyy");

        // Also accepts year-month-day, the format convertBirthday produces, so an already
        // converted birthday still parses.
        if (birthDayCalendar == null) {
            birthDayCalendar = DateUtils.parse(birthday, "yyyy-MM-dd");
        }

        if (birthDayCalendar != null) {
            Calendar calendar = Calendar.getInstance();
            // The cutoff is now with the year lowered by 13. A birthday on or after it fails, so
            // someone who turns 13 next month is rejected.
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 13);
            return !(birthDayCalendar.compareTo(calendar) >= 0);
        }
        return true;
    }

    /**
     * Returns the SDK's cached profile picture URL only when both a token and a current profile
     * exist, and empty otherwise.
     */
    private String getProfilePhotoUrl() {
        if (AccessToken.getCurrentAccessToken() != null) {
            if (Profile.getCurrentProfile() != null) {
                return Profile.getCurrentProfile().getProfilePictureUri(pictureWidth, pictureHeight).toString();
            }
        }
        return "";
    }

    /**
     * Exceptions from the SDK are swallowed, so a logout without an active session does not fail
     * the caller.
     */
    public static void logout() {
        LogUtils.d("SocialLogin", "logout facebook");
        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            // 忽略登出异常
        }
    }

    /**
     * The host activity must forward its results here, and init must have run so that
     * callbackManager exists.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
