// Stand-in for the Facebook SDK's LoginManager: starts the login screen for a result and turns that result into the login callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    /** Request code of the login screen, the one apps forward to CallbackManager. */
    private static final int LOGIN_REQUEST_CODE = 64206;

    private static LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * A manager not made by CallbackManager.Factory fails here with ClassCastException, while the
     * real SDK throws FacebookException.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return onLoginResult(resultCode, data, callback);
            }
        });
    }

    /**
     * The permissions reach the login screen, but it never reads them, so every login behaves the
     * same whatever is asked.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private boolean onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
            return true;
        }
        String userId = data.getStringExtra("id");
        String token = data.getStringExtra("token");
        if (userId == null || token == null || token.isEmpty()) {
            callback.onError(new FacebookException("Login returned no access token"));
            return true;
        }
        AccessToken accessToken = new AccessToken(token, userId);
        AccessToken.setCurrentAccessToken(accessToken);
        String photo = data.getStringExtra("photo");
        Profile.setCurrentProfile(new Profile(userId, data.getStringExtra("name"),
                photo == null || photo.isEmpty() ? null : Uri.parse(photo)));
        callback.onSuccess(new LoginResult(accessToken));
        return true;
    }
}
