/*
 * Drives sign-in for an Android activity: it starts one of three logins (two provider wrappers and
 * a visitor login), receives their outcome through onThirdPartLoginSuccess, onLoginError or
 * onLoginCancel, and then logs in or binds an account on the server through Retrofit calls.
 * Provider user info and the server login result are kept as JSON in one SharedPreferences file,
 * which the static token-check and saved-info login paths read back without a live instance. The
 * static instance, callback and loginType fields are shared by every instance, so the most
 * recently constructed controller and the last login started decide what logout, error reports and
 * bind requests use. A Firebase token is fetched asynchronously at construction and sent with the
 * login parameters.
 */
package com.cydelor.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LocationUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.login.server.LoginResultModel;
import com.cydelor.login.server.LoginServerConfig;
import com.cydelor.login.server.UserBaseModel;
import com.cydelor.login.thirdLogin.FacebookLogin;
import com.cydelor.login.thirdLogin.GoogleLogin;
import com.cydelor.login.thirdLogin.LoginCallback;
import com.cydelor.login.thirdLogin.UserInfoFromThirdPart;
import com.cydelor.login.thirdLogin.VisitorLogin;

import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("WeakerAccess")
public class LoginController {
    /**
     * Set by each constructor call, so it points at the most recently created controller;
     * getInstance hands it out.
     */
    public static LoginController instance;
    /**
     * Static, so setCallback on any instance replaces the listener for all of them; every provider
     * and server outcome is reported through it only when it is non-null.
     */
    public static LoginCallback callback;
    /**
     * Signed-in server result, set only through setLoginResult; when present its uid is added to
     * login parameters, and bindAccount requires it.
     */
    private LoginResultModel loginResult;
    /**
     * Sent as appFlag with login requests; each start method and checkTokenExpire overwrites it.
     */
    public int appFlag = -1;
    private FacebookLogin firstThirdPartLogin;
    private GoogleLogin secondThirdPartLogin;
    public Activity activity;
    /**
     * Becomes 1 after startFirstLogin, 2 after startSecondLogin and 3 after startVisitorLogin, and
     * stays 0 until a login starts. logout reads it to pick the provider sign-out, bindAccount
     * sends it, and error reports send it as fromType.
     */
    public static int loginType;
    /**
     * Filled by fetchFirebaseToken's listener: null until that listener runs, and an empty string
     * after a failed fetch.
     */
    String token = null;
    /**
     * Chooses bindAccount instead of loginToServer after a provider success; the two provider
     * start methods set it to false.
     */
    boolean bindMode = false;
    /**
     * Merged into the login parameters last, so its entries replace any built-in key with the same
     * name.
     */
    private HashMap<String, Object> extraParams;

    /**
     * Initializes both provider wrappers with the activity, registers itself as the static
     * instance and starts the asynchronous token fetch; the callback has to be set separately
     * through setCallback.
     */
    public LoginController(Activity activity) {
        this.activity = activity;
        firstThirdPartLogin = new FacebookLogin();
        firstThirdPartLogin.init(activity);
        secondThirdPartLogin = new GoogleLogin();
        secondThirdPartLogin.init(activity);
        instance = this;
        fetchFirebaseToken();
    }

    /**
     * Returns null, after logging a warning, when no controller has been constructed yet.
     */
    public static LoginController getInstance() {
        if (instance == null) {
            LogUtils.logWarning("login", "init login first");
            return null;
        }
        return instance;
    }

    /**
     * Any exception while requesting the instance ID is printed and swallowed, which leaves token
     * null.
     */
    private void fetchFirebaseToken() {
        try {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            // On failure the token is reset to an empty string whatever it held
                            // before, so buildLoginParams later falls back to the synchronous
                            // getToken call.
                            if (!task.isSuccessful()) {
                                if (StringUtils.isEmpty(token)) {
                                    LogUtils.log("UfotoLogin", "get token fail , use old api get null");
                                } else {
                                    LogUtils.log("UfotoLogin", "get token fail , use old api token");
                                }
                                token = "";
                                return;
                            }

                            // Get new Instance ID token
                            token = task.getResult().getToken();
                            if (StringUtils.isEmpty(token)) {
                                LogUtils.log("UfotoLogin", "get token success , but token is null");
                            } else {
                                LogUtils.log("UfotoLogin", "get token success");
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * start facebook login
     */
    protected void startFirstLogin(int appFlag) {
        // Reports error 1 instead of starting when the wrapper is missing.
        if (firstThirdPartLogin == null) {
            onLoginError(1, "init fail");
            return;
        }

        // The state is set before login() so that the later success handler sees this appFlag,
        // bind mode off and loginType 1.
        this.appFlag = appFlag;
        this.bindMode = false;
        loginType = 1;
        firstThirdPartLogin.login();
    }

    /**
     * start google login
     */
    protected void startSecondLogin(int appFlag) {
        if (secondThirdPartLogin == null) {
            onLoginError(1, "init fail");
            return;
        }

        // Same order as startFirstLogin, but it tags the attempt with loginType 2.
        this.appFlag = appFlag;
        this.bindMode = false;
        loginType = 2;
        secondThirdPartLogin.login();
    }

    /**
     * start visit login the result is used on server , not need process thirdPartLogin just login in
     * server
     */
    public void startVisitorLogin(int appFlag) {
        // Unlike the two provider starts, this leaves bindMode as it was. A fresh VisitorLogin is
        // created for each call.
        this.appFlag = appFlag;
        loginType = 3;
        new VisitorLogin().login();
    }

    /**
     * Routes an activity result by request code: 64206 goes to the FacebookLogin wrapper and 64207
     * to the GoogleLogin wrapper. Any other code is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 64206) {
            if (firstThirdPartLogin != null) {
                firstThirdPartLogin.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 64207) {
            if (secondThirdPartLogin != null) {
                secondThirdPartLogin.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Provider sign-out depends on the static loginType, so a value of 0 or 3 takes the else
     * branch (Google sign-out). Server logout runs only if a login result was saved.
     */
    public static void logout(Activity activity) {
        if (LoginController.loginType == 1) {
            FacebookLogin.logout();
        } else {
            GoogleLogin.signOut(activity);
        }

        // Runs after the provider sign-out, and it also clears the stored login result when one
        // exists.
        logoutFromServer(activity);
    }

    /**
     * The map is kept by reference, so later changes the caller makes to it show up in later login
     * requests.
     */
    public void setExtraParams(HashMap<String, Object> extraParams) {
        this.extraParams = extraParams;
    }

    public void setCallback(LoginCallback loginCallback) {
        callback = loginCallback;
    }

    /**
     * Saves the provider info before contacting the server, so a later token-expiry re-login can
     * reuse it even if this server login fails. The callback receives the provider info before any
     * server result.
     */
    public void onThirdPartLoginSuccess(UserInfoFromThirdPart thirdPart) {
        LogUtils.log("UfotoLogin", "login thirdPart success");
        saveThirdPartInfo(thirdPart);

        if (callback != null) {
            callback.onUserInfo(thirdPart);
        }

        if (bindMode) {
            bindAccount(thirdPart);
        } else {
            loginToServer(thirdPart);
        }
    }

    /**
     * on third part login error
     */
    public void onLoginError(int errCode, String msg) {
        // Only forwards to the callback; nothing is logged or stored.
        if (callback != null) {
            callback.onError(errCode, msg);
        }
    }

    /**
     * login server
     */
    private void loginToServer(UserInfoFromThirdPart thirdPart) {
        // A null provider result is dropped without any callback.
        if (thirdPart == null) {
            return;
        }

        HashMap<String, Object> params = buildLoginParams(thirdPart);
        // The provider user id is passed together with the parameter map in the login call.
        Call<UserBaseModel<LoginResultModel>> call = LoginServerConfig.getApi().login(params, thirdPart.userId);
        call.enqueue(new Callback<UserBaseModel<LoginResultModel>>() {
            @Override
            public void onResponse(Call<UserBaseModel<LoginResultModel>> call,
                    final Response<UserBaseModel<LoginResultModel>> response) {

                // Once release has cleared activity, the response is ignored, because saving the
                // result needs a Context.
                if (activity == null) {
                    return;
                }

                LogUtils.logResponse(response);
                // An empty response or body is reported as error 3.
                if (response == null || response.body() == null) {
                    if (callback != null) {
                        callback.onError(3, "response is empty");
                    }
                    return;
                }

                LogUtils.log("UfotoLogin", "login server result : " + response.body().code);

                // Success needs both code 200 and data: the data is saved and then reported, and
                // both steps are skipped when no callback is set. Code 200 with null data produces
                // no callback at all. Any other code forwards the server message as error 3.
                if (response.body().code == 200) {
                    if (response.body().data != null) {
                        if (callback != null) {
                            saveLoginResult(activity, response.body().data);
                            callback.onLoginSuccess(response.body().data, bindMode);
                            LogUtils.log("UfotoLogin", "call login callback : " + response.body().data.uid);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(3, response.body().message);
                    }
                    LogUtils.log("UfotoLogin", "call login callback : " + JsonUtils.toJson(response.body()));
                }
            }

            @Override
            public void onFailure(Call<UserBaseModel<LoginResultModel>> call, Throwable t) {
                if (callback != null) {
                    callback.onError(5, t.getMessage());
                }
            }
        });
        // Logged right after enqueue and before any response, because the request runs
        // asynchronously.
        LogUtils.log("UfotoLogin", "login server start");
    }

    /**
     * Builds the server login body from the provider info plus device location, language, push
     * token and controller state. Example: firstName Ann, an empty middleName and lastName Lee
     * give the realName "Ann  Lee" with two spaces, because the three parts are always joined with
     * single spaces.
     */
    private HashMap<String, Object> buildLoginParams(UserInfoFromThirdPart thirdPart) {
        if (thirdPart == null) {
            return null;
        }

        String realName = thirdPart.firstName + " " + thirdPart.middleName + " " + thirdPart.lastName;
        String longitude = null;
        String latitude = null;

        // Location and language stay null once the activity has been released.
        if (activity != null) {
            // 获取经纬度
            LocationUtils.MyLocationModel location = LocationUtils.getLocation(activity, null);
            if (location != null) {
                longitude = String.valueOf(location.getLongitude());
                latitude = String.valueOf(location.getLatitude());
            }
        }

        // tokenVersion is 1 when the asynchronous fetch already stored a token. Otherwise it is 0
        // and the token is fetched synchronously here; the result is kept in the field for later
        // calls.
        int version = 0;
        if (StringUtils.isEmpty(token)) {
            LogUtils.logWarning("UfotoLogin", "token is empty");
            try {
                // 获取token
                token = FirebaseInstanceId.getInstance().getToken();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            version = 1;
        }

        String lang = null;
        if (activity != null) {
            lang = activity.getResources().getConfiguration().locale.getLanguage();
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("type", thirdPart.type);
        params.put("uuid", thirdPart.userId);
        params.put("userName", thirdPart.username);
        params.put("realName", realName);
        params.put("email", thirdPart.email);
        params.put("phone", thirdPart.phone);
        params.put("gender", thirdPart.gender);
        params.put("headImg", thirdPart.photoUrl);

        params.put("longitude", longitude);
        params.put("latitude", latitude);

        params.put("birthTime", thirdPart.birthday);
        params.put("location", thirdPart.location);
        // version is always 2, whatever tokenVersion is.
        params.put("version", 2);
        params.put("hometown", thirdPart.hometown);
        params.put("likes", thirdPart.likes);
        params.put("lang", lang);
        params.put("token", token);    // Firebase 推送token
        params.put("tokenVersion", version);    // 推送token版本
        params.put("accessToken", thirdPart.thirdPartToken);
        params.put("appFlag", appFlag);
        params.put("ifTest", false);

        // visitor only
        if (thirdPart.type == 3) {
            params.put("visitorSign", thirdPart.thirdPartToken);
        }

        // 携带已登录账号的uid
        if (loginResult != null) {
            // Lets the server link this login to the account already held in loginResult, for
            // example after checkTokenExpire received a 301.
            params.put("uid", loginResult.uid);
        }

        // 携带外部传入的额外参数
        if (extraParams != null) {
            // Applied last: an extra entry named appFlag, for example, overrides the value set
            // above.
            params.putAll(extraParams);
        }
        return params;
    }

    /**
     * login error report
     */
    public void reportLoginError(int errorCode, String errorMsg) {
        // Every step, including reading the locale and network state from the activity, runs
        // inside the try. A released activity or any other exception is therefore printed instead
        // of thrown, and no report is sent.
        try {
            // 得到国家信息
            String countryCode = activity.getResources().getConfiguration().locale.getCountry();

            // 得到登陆用户信息
            String uid = null;
            // Reads the uid from the stored result, not from the in-memory loginResult field.
            LoginResultModel loginResult = getLoginResult(this.activity);
            if (loginResult != null) {
                uid = loginResult.uid;
            }

            // 获取网络信息
            int internet = 2;
            // internet is 0 with no network and 1 on Wi-Fi, and it stays 2 for any other available
            // connection.
            if (!NetworkUtils.isNetworkAvailable(this.activity)) {
                internet = 0;
            } else if (NetworkUtils.isWifiConnected(this.activity)) {
                internet = 1;
            }

            // 应用信息
            String packageName = this.activity.getPackageName();

            HashMap<String, Object> params = new HashMap<>();
            params.put("countryCode", countryCode);
            params.put("uid", uid);
            // fromType is the static loginType of the last started login, or 0 if none has
            // started.
            params.put("fromType", loginType);
            params.put("errorCode", errorCode);
            params.put("errorMsg", errorMsg);
            params.put("appName", packageName);
            params.put("internet", internet);

            Call<UserBaseModel<Boolean>> call = LoginServerConfig.getApi().reportError(params);
            // The response is only logged; the caller learns nothing about the outcome.
            call.enqueue(new Callback<UserBaseModel<Boolean>>() {
                @Override
                public void onResponse(Call<UserBaseModel<Boolean>> call,
                        Response<UserBaseModel<Boolean>> response) {
                    LogUtils.logResponse(response);
                }

                @Override
                public void onFailure(Call<UserBaseModel<Boolean>> call, Throwable t) {
                    LogUtils.log("network", t.toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 登出服务器
     */
    private static void logoutFromServer(final Activity activity) {
        // Does nothing when no login result is stored.
        final LoginResultModel loginResultModel = getLoginResult(activity);
        if (loginResultModel == null) {
            return;
        }

        // The stored result is cleared before the request, so the local sign-out stands whatever
        // the server answers; the local copy still holds the uid and token the request needs.
        clearLoginResult(activity);

        // The path is signed with the saved token; uid 42 gives /v1/user/42/logout.
        String signUrl = LoginServerConfig
                .buildSignUrl(String.format(Locale.ENGLISH, "/%s/user/%s/logout", "v1", loginResultModel.uid),
                        loginResultModel.token);

        // The uid is passed as two separate arguments to the API method.
        Call<UserBaseModel> call = LoginServerConfig.getApi().logout(loginResultModel.uid, loginResultModel.uid, signUrl);
        call.enqueue(new Callback<UserBaseModel>() {
            @Override
            public void onResponse(Call<UserBaseModel> call, Response<UserBaseModel> response) {
                LogUtils.logResponse(response);
                if (response == null || response.body() == null) {
                    LogUtils.log("UfotoLogin", "logout error");
                    return;
                }

                if (response.body().code == 200) {
                    LogUtils.log("UfotoLogin", "logout server success");
                } else {
                    if (StringUtils.isEmpty(response.body().message)) {
                        LogUtils.log("UfotoLogin", "logout server fail : message is null");
                    }
                    LogUtils.log("UfotoLogin", "logout server fail : " + response.body().message);
                }
            }

            @Override
            public void onFailure(Call<UserBaseModel> call, Throwable t) {
                LogUtils.log("UfotoLogin", "logout server fail : " + t.getMessage());
            }
        });
        LogUtils.log("UfotoLogin", "logout server start");
    }

    /**
     * 校验token是否过期，服务器返回301时用保存的第三方信息重新登录
     */
    public void checkTokenExpire(final LoginResultModel resultModel, final int appFlag) {
        // Needs both an activity and a model; otherwise it returns without any callback.
        if (activity == null || resultModel == null) {
            return;
        }

        // Stored so that the re-login triggered by a 301 sends this appFlag.
        this.appFlag = appFlag;

        // Uses the same signed path scheme as logout, ending in /token/expire.
        String signUrl = LoginServerConfig.buildSignUrl(
                String.format(Locale.ENGLISH, "/%s/user/%s/token/expire", "v1", resultModel.uid),
                resultModel.token);

        Call<UserBaseModel<Boolean>> call = LoginServerConfig.getApi().checkTokenExpire(resultModel.uid, resultModel.uid, signUrl);
        call.enqueue(new Callback<UserBaseModel<Boolean>>() {
            @Override
            public void onResponse(Call<UserBaseModel<Boolean>> call,
                    Response<UserBaseModel<Boolean>> response) {
                LogUtils.logResponse(response);
                if (response == null) {
                    return;
                }

                if (response.body() == null) {
                    return;
                }

                // Only code 301 triggers work. The checked model becomes loginResult so its uid
                // travels with the re-login, and then the saved provider info is replayed through
                // loginToServer, which returns quietly if nothing was saved. Any other code, an
                // empty response or a network failure produces no callback.
                if (response.body().code == 301) {
                    setLoginResult(resultModel);
                    UserInfoFromThirdPart thirdPart = getSavedThirdPartInfo(activity);
                    loginToServer(thirdPart);
                }
            }

            @Override
            public void onFailure(Call<UserBaseModel<Boolean>> call, Throwable t) {

            }
        });
    }

    /**
     * 根据服务器返回的code来判断是否需要用保存的信息做登陆。
     */
    public static void verifyTokenExpire(final Context context, final int appFlag,
            final LoginCallback loginCallback) {
        // Static counterpart of checkTokenExpire that works from a Context alone. It returns
        // without calling the callback when nothing is stored.
        final LoginResultModel loginResultModel = getLoginResult(context);
        if (loginResultModel == null) {
            return;
        }

        String signUrl = LoginServerConfig.buildSignUrl(
                String.format(Locale.ENGLISH, "/%s/user/%s/token/expire", "v1", loginResultModel.uid),
                loginResultModel.token);

        Call<UserBaseModel<Boolean>> call = LoginServerConfig.getApi().checkTokenExpire(loginResultModel.uid, loginResultModel.uid, signUrl);
        call.enqueue(new Callback<UserBaseModel<Boolean>>() {
            @Override
            public void onResponse(Call<UserBaseModel<Boolean>> call,
                    Response<UserBaseModel<Boolean>> response) {
                LogUtils.logResponse(response);

                // An empty response gives error 3.
                if (response == null || response.body() == null) {
                    if (loginCallback != null) {
                        loginCallback.onError(3, "response is empty");
                    }
                    return;
                }

                // success
                if (response.body().code == 200) {
                    // On 200 the stored result is reported as still valid, with bind mode false.
                    // Any other code, including 301, falls back to the saved-info login.
                    if (loginCallback != null) {
                        loginCallback.onLoginSuccess(loginResultModel, false);
                    }
                } else {
                    // failed then auto login
                    loginWithSavedInfo(context, loginCallback, appFlag);
                }
            }

            @Override
            public void onFailure(Call<UserBaseModel<Boolean>> call, Throwable t) {
                // A network failure gives error 5 and does not fall back to the saved-info login.
                if (loginCallback != null) {
                    loginCallback.onError(5, t.getMessage());
                }
            }
        });
    }

    /**
     * Replays a login from the stored provider info without needing a controller instance.
     * Compared with buildLoginParams, it sends no realName and no push token, uses a fixed
     * tokenVersion of 1, always includes the stored uid, ignores extra params and does not save
     * the returned result.
     */
    protected static void loginWithSavedInfo(final Context context, final LoginCallback callback,
            int appFlag) {
        // A null context, or missing stored data, is reported as error 2 with the message context
        // null or no user.
        if (context == null) {
            if (callback != null) {
                callback.onError(2, "context null");
            }
            return;
        }

        LoginResultModel resultModel = getLoginResult(context);
        UserInfoFromThirdPart thirdPart = getSavedThirdPartInfo(context);
        if (thirdPart == null || resultModel == null) {
            if (callback != null) {
                callback.onError(2, "no user");
            }
            return;
        }

        String longitude = null;
        String latitude = null;

        // 获取经纬度
        LocationUtils.MyLocationModel location = LocationUtils.getLocation(context, null);
        if (location != null) {
            longitude = String.valueOf(location.getLongitude());
            latitude = String.valueOf(location.getLatitude());
        }

        // The context is required on this path, so the language is always read.
        String lang = context.getResources().getConfiguration().locale.getLanguage();

        HashMap<String, Object> params = new HashMap<>();
        params.put("type", thirdPart.type);
        params.put("uuid", thirdPart.userId);
        params.put("userName", thirdPart.username);
        params.put("email", thirdPart.email);
        params.put("phone", thirdPart.phone);
        params.put("gender", thirdPart.gender);
        params.put("headImg", thirdPart.photoUrl);

        params.put("longitude", longitude);
        params.put("latitude", latitude);

        params.put("birthTime", thirdPart.birthday);
        params.put("location", thirdPart.location);
        params.put("version", 2);
        params.put("hometown", thirdPart.hometown);
        params.put("likes", thirdPart.likes);
        params.put("lang", lang);
        params.put("tokenVersion", 1);
        params.put("accessToken", thirdPart.thirdPartToken);
        params.put("appFlag", appFlag);
        params.put("ifTest", false);

        // visitor only
        if (thirdPart.type == 3) {
            params.put("visitorSign", thirdPart.thirdPartToken);
        }

        // 携带已登录账号的uid
        params.put("uid", resultModel.uid);

        Call<UserBaseModel<LoginResultModel>> call = LoginServerConfig.getApi().login(params, thirdPart.userId);
        call.enqueue(new Callback<UserBaseModel<LoginResultModel>>() {
            @Override
            public void onResponse(Call<UserBaseModel<LoginResultModel>> call,
                    final Response<UserBaseModel<LoginResultModel>> response) {

                if (context == null) {
                    return;
                }

                LogUtils.logResponse(response);
                if (response == null || response.body() == null) {
                    if (callback != null) {
                        callback.onError(3, "response is empty");
                    }
                    return;
                }

                LogUtils.log("UfotoLogin", "login server result : " + response.body().code);
                // Success reports the server data with bind mode false. As in loginToServer, code
                // 200 without data sends no callback.
                if (response.body().code == 200) {
                    if (response.body().data != null) {
                        if (callback != null) {
                            callback.onLoginSuccess(response.body().data, false);
                            LogUtils.log("UfotoLogin", "call login callback : " + response.body().data.uid);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(3, response.body().message);
                    }
                    LogUtils.log("UfotoLogin", "call login callback : " + JsonUtils.toJson(response.body()));
                }
            }

            @Override
            public void onFailure(Call<UserBaseModel<LoginResultModel>> call, Throwable t) {
                if (callback != null) {
                    callback.onError(5, t.getMessage());
                }

            }
        });
        LogUtils.log("UfotoLogin", "login server start");
    }

    /**
     * 绑定账号
     */
    public void bindAccount(UserInfoFromThirdPart info) {
        // Binding needs the activity, the info and a signed-in loginResult; if any of them is
        // missing, the call returns without any callback.
        if (activity == null || info == null || loginResult == null) {
            return;
        }

        // Signs /v1/user/<uid>/bind/<provider user id> with the current token; for example, uid 42
        // and provider id abc give /v1/user/42/bind/abc.
        String signUrl = LoginServerConfig.buildSignUrl(
                String.format(Locale.ENGLISH, "/%s/user/%s/bind/%s", "v1", loginResult.uid,
                        info.userId),
                loginResult.token);

        // Sends the static loginType so the server knows which provider is being bound.
        Call<UserBaseModel<Boolean>> call = LoginServerConfig.getApi()
                .bindAccount(loginResult.uid, info.userId, loginType, loginResult.uid, signUrl);
        call.enqueue(new Callback<UserBaseModel<Boolean>>() {
            @Override
            public void onResponse(Call<UserBaseModel<Boolean>> call,
                    Response<UserBaseModel<Boolean>> response) {
                LogUtils.logResponse(response);
                if (response == null || response.body() == null) {
                    if (callback != null) {
                        callback.onError(3, "response is empty");
                    }
                    return;
                }

                // The server returns only a Boolean, so success reuses the existing loginResult,
                // stamping its type with loginType before saving and reporting it. Saving happens
                // only when a callback is set.
                if (response.body().code == 200) {
                    // 绑定成功后使用已登录的账号信息
                    if (loginResult != null) {
                        if (callback != null) {
                            loginResult.type = loginType;
                            saveLoginResult(activity, loginResult);
                            callback.onLoginSuccess(loginResult, bindMode);
                            LogUtils.log("UfotoLogin", "binding account callback : " + loginResult.uid);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(3, response.body().message);
                    }
                    LogUtils.log("UfotoLogin", "binding account callback :  fail");
                }

            }

            // Network failures are reported as error 5.
            @Override
            public void onFailure(Call<UserBaseModel<Boolean>> call, Throwable t) {
                if (callback != null) {
                    callback.onError(5, t.getMessage());
                }
            }
        });
    }

    /**
     * The callback's onCancel runs before the cancel is logged.
     */
    public void onLoginCancel() {
        if (callback != null) {
            callback.onCancel();
        }

        LogUtils.log("UfotoLogin", "login cancel !!");
    }

    /**
     * Must be called before bindAccount, and it supplies the uid used in buildLoginParams; passing
     * null clears it.
     */
    public void setLoginResult(LoginResultModel loginResult) {
        this.loginResult = loginResult;
    }

    /**
     * save third part user info
     */
    private void saveThirdPartInfo(UserInfoFromThirdPart info) {
        // Skipped after release, so provider info is not persisted once the activity is gone.
        if (activity == null) {
            return;
        }
        SharedPreferences sp = activity.getSharedPreferences("sp_name_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Overwrites any earlier provider info, so only one user is stored at a time.
        editor.putString("sp_key_user_info_from_third", JsonUtils.toJson(info));
        editor.apply();
    }

    /**
     * Returns null for a null context or when nothing is stored; otherwise it parses the JSON
     * written by saveThirdPartInfo.
     */
    public static UserInfoFromThirdPart getSavedThirdPartInfo(Context context) {
        if (context == null) {
            return null;
        }

        SharedPreferences sp = context.getSharedPreferences("sp_name_user", Context.MODE_PRIVATE);
        String value = sp.getString("sp_key_user_info_from_third", "");
        if (StringUtils.isEmpty(value)) {
            LogUtils.log("UfotoLogin", "user info in SharedPreferences is null");
            return null;
        }

        return JsonUtils.fromJson(value, UserInfoFromThirdPart.class);
    }

    /**
     * An empty string, as written by clearLoginResult, is treated the same as a missing key and
     * yields null.
     */
    protected static LoginResultModel getLoginResult(Context context) {
        SharedPreferences sp = context
                .getSharedPreferences("sp_name_user", Context.MODE_PRIVATE);
        String value = sp.getString("sp_key_user_info", "");
        if (StringUtils.isEmpty(value)) {
            LogUtils.log("UfotoLogin", "user info in SharedPreferences is null");
            return null;
        }

        return JsonUtils.fromJson(value, LoginResultModel.class);
    }

    /**
     * Called only after a successful server login or bind; getLoginResult reads the value back.
     */
    private static void saveLoginResult(Context context, LoginResultModel resultModel) {
        SharedPreferences sp = context.getSharedPreferences("sp_name_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("sp_key_user_info", JsonUtils.toJson(resultModel));
        editor.apply();
    }

    /**
     * Stores an empty string instead of removing the key; getLoginResult treats both as signed
     * out.
     */
    public static void clearLoginResult(Context context) {
        SharedPreferences sp = context.getSharedPreferences("sp_name_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("sp_key_user_info", "");
        editor.apply();
    }

    /**
     * Writes to the same preference file as the login data, so the keys sp_key_user_info and
     * sp_key_user_info_from_third here would overwrite the stored login state.
     */
    public static void putPreference(Context context, String key, String val) {
        SharedPreferences sp = context.getSharedPreferences("sp_name_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, val);
        editor.apply();
    }

    public static String getPreference(Context context, String key, String defaultVal) {
        SharedPreferences sp = context.getSharedPreferences("sp_name_user", Context.MODE_PRIVATE);
        return sp.getString(key, defaultVal);
    }

}
