/*
 * Runs Google sign-in and turns the signed-in account into a UserInfoFromThirdPart for
 * LoginController. init reads a token key from a string resource and builds the sign-in client
 * when Play services are available. login then starts the sign-in activity. The host must forward
 * the result to onActivityResult, which takes the id token and account fields. A missing key,
 * missing Play services, cancels and failures go to the controller as errors or cancels. The
 * static signOut builds an equivalent client to end the session.
 */
package com.cydelor.login.thirdLogin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.login.LoginController;

public class GoogleLogin extends ThirdLoginBase {

    /**
     * Request code for the sign-in activity; onActivityResult ignores any other code.
     */
    private static final int RC_SIGN_IN = 64207;

    /**
     * Read by resource name in init; it stays null when the resource is missing.
     */
    private String tokenKey;

    /**
     * Created anew for each sign-in result, so no fields carry over between attempts.
     */
    private UserInfoFromThirdPart userInfo;

    private GoogleSignInClient signInClient;

    public void init(Activity activity) {
        this.activity = activity;
        try {
            Resources resources = this.activity.getResources();

            // The resource is looked up by name at runtime. An unknown name makes getString throw
            // NotFoundException, which is ignored here.
            tokenKey = resources.getString(resources.getIdentifier("string_token_key_google", "string", this.activity.getPackageName()));
        } catch (Resources.NotFoundException ignored) {
        }

        try {
            // With no key, init reports type 1 and stops, leaving signInClient null.
            if (StringUtils.isEmpty(tokenKey)) {
                LoginController.getInstance().onLoginError(1, "need string_token_key_google");
                return;
            }
            LogUtils.d("SocialLogin", "string_token_key_google :" + tokenKey);
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(activity);

            // The client is built only when Play services report SUCCESS. Otherwise type 6 is
            // raised and reported with code 0.
            if (result == ConnectionResult.SUCCESS) {
                // Requests an id token for tokenKey plus profile and email, which
                // handleSignInAccount reads later.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(tokenKey)
                        .requestProfile()
                        .requestEmail()
                        .build();
                signInClient = GoogleSignIn.getClient(this.activity, gso);
            } else {
                if (LoginController.getInstance() != null) {
                    LoginController.getInstance().onLoginError(6, "google play service is invalid");
                    LoginController.getInstance().reportLoginError(0, "google play service is invalid");
                }
            }
        } catch (Exception e) {
            // 忽略初始化异常
        }

    }

    public void login() {
        // This key check and the availability check below keep login from using a client that init
        // never built.
        if (StringUtils.isEmpty(tokenKey)) {
            LoginController.getInstance().onLoginError(1, "need string_token_key_google");
            return;
        }
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(activity);

            // The result comes back through onActivityResult under RC_SIGN_IN.
            if (result == ConnectionResult.SUCCESS) {
                Intent signInIntent = signInClient.getSignInIntent();
                this.activity.startActivityForResult(signInIntent, RC_SIGN_IN);
            } else {
                if (LoginController.getInstance() != null) {
                    LoginController.getInstance().onLoginError(6, "google play service is invalid");
                    LoginController.getInstance().reportLoginError(0, "google play service is invalid");
                }
            }
        } catch (Exception e) {
            // 登录异常时回调错误
            if (LoginController.getInstance() != null) {
                // Any exception while starting sign-in becomes type 2 and is reported with code 0.
                LoginController.getInstance().onLoginError(2, e.getMessage());
                LoginController.getInstance().reportLoginError(0, e.getMessage());
            }
        }

    }

    /**
     * 为了google登陆后的回调
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RC_SIGN_IN is handled; other request codes pass through untouched.
        if (requestCode == RC_SIGN_IN) {
            LogUtils.d("SocialLogin", "login google call back ");
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException on failure, which skips the token and account
                // steps below.
                userInfo = new UserInfoFromThirdPart(UserInfoFromThirdPart.USER_TYPE_GOOGLE);
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // The id token requested in init becomes thirdPartToken for the server login.
                userInfo.thirdPartToken = account.getIdToken();
                handleSignInAccount(account);
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                LogUtils.d("SocialLogin", e.getStatusCode() + " " + e.getMessage());
                if (LoginController.getInstance() != null) {
                    // SIGN_IN_CANCELLED counts as a cancel and is not reported. Other statuses
                    // become type 2 and are reported with the status code itself.
                    if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                        LoginController.getInstance().onLoginCancel();
                    } else {
                        LoginController.getInstance().onLoginError(2, e.getMessage());
                        LoginController.getInstance().reportLoginError(e.getStatusCode(), e.getMessage());
                    }
                }
            } catch (Exception e) {
                LogUtils.d("SocialLogin", e.getMessage());
                if (LoginController.getInstance() != null) {
                    // Other exceptions still check the task's own exception for a cancel status
                    // before falling back to type 2 with code 0.
                    if (task.getException() != null
                            && task.getException() instanceof ApiException
                            && ((ApiException) task.getException()).getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                        LoginController.getInstance().onLoginCancel();
                    } else {
                        LoginController.getInstance().onLoginError(2, e.getMessage());
                        LoginController.getInstance().reportLoginError(0, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Copies only non-null account fields, so absent ones keep their empty-string defaults. An
     * empty user id ends as type 2; otherwise the controller receives the info. A null account
     * triggers no callback at all.
     */
    private void handleSignInAccount(GoogleSignInAccount account) {
        if (account != null) {
            Uri uri;
            // Signed in user's information

            if (account.getEmail() != null) {
                userInfo.email = account.getEmail();
            }

            if (account.getDisplayName() != null) {
                userInfo.username = account.getDisplayName();
            }

            if (account.getPhotoUrl() != null) {
                uri = account.getPhotoUrl();
                userInfo.photoUrl = uri.toString();
            }

            if (account.getId() != null) {
                userInfo.userId = account.getId();
            }

            if (account.getAccount() != null) {
                userInfo.account = account.getAccount().name;
            }

            if (StringUtils.isEmpty(userInfo.userId)) {
                if (LoginController.getInstance() != null) {
                    LoginController.getInstance().onLoginError(2, "user id is empty");
                }
                return;
            }

            if (LoginController.getInstance() != null) {
                LoginController.getInstance().onThirdPartLoginSuccess(userInfo);
            }
        }
    }

    /**
     * Builds options matching init and signs out through a new client. The key lookup here is not
     * wrapped, so a missing resource throws NotFoundException to the caller.
     */
    public static void signOut(Activity activity) {

        Resources resources = activity.getResources();
        String tokenKey = resources.getString(resources.getIdentifier("string_token_key_google", "string", activity.getPackageName()));

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(tokenKey)
                .requestProfile()
                .requestEmail()
                .build();
        GoogleSignIn.getClient(activity, gso).signOut();
    }


}
