/*
 * Exercises visitor login without the app's screens and then calls the user-info API directly. A
 * bare Activity under a plain Application drives LoginManager2, whose callback hands the model out
 * through a latch and an array. The returned uid and token then sign two user-info requests. One
 * carries the real token and one an altered token, so the test shows whether the server checks the
 * signature.
 */
package com.cydelor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.login.server.LoginResultModel;
import com.cydelor.login.server.LoginServerConfig;
import com.cydelor.login.thirdLogin.LoginCallback;
import com.cydelor.login.thirdLogin.UserInfoFromThirdPart;
import com.cydelor.testing.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

/** Visitor login through LoginController / LoginApi to the backend stand-in, then signed user-info calls. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VisitorLoginServerTest {

    @BeforeClass
    public static void startServer() {
        TestBackend.start();
    }

    @Test
    public void visitorTokenSignsUserInfoAndWrongTokenIsRefused() throws Exception {
        // A plain Activity is enough as the context for the login manager.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        final CountDownLatch done = new CountDownLatch(1);
        // A one-slot array lets the anonymous callback store the model for the test thread.
        final LoginResultModel[] result = new LoginResultModel[1];
        new LoginManager2(activity, new LoginCallback() {
            @Override
            public void onLoginSuccess(LoginResultModel model, boolean needBind) {
                result[0] = model;
                done.countDown();
            }

            @Override
            public void onError(int errorType, String errorMessage) {
                // Errors and cancels also release the latch, leaving result[0] null so that
                // assertNotNull fails instead of the wait.
                done.countDown();
            }

            @Override
            public void onUserInfo(UserInfoFromThirdPart userInfo) {
            }

            @Override
            public void onCancel() {
                done.countDown();
            }
        }).startVisitorLogin(1);
        // Idles the main looper so posted callbacks run; at most 200 rounds of 50 ms, about 10 s.
        for (int i = 0; i < 200 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            done.await(50, TimeUnit.MILLISECONDS);
        }

        LoginResultModel login = result[0];
        assertNotNull(login);
        assertTrue(login.isNewUser);
        // The login type stored for this visitor is 3, the same value VisitorLoginTest reads on
        // the server.
        assertEquals(3, login.type);

        // The signed path names the same uid as both owner and target, matching the three uid
        // arguments below.
        String path = "/v1/user/" + login.uid + "/base/" + login.uid;
        Response<BaseResponseModel<UserBaseInfo>> ok = ServerApiFactory.getApi().getUserBaseInfo(login.uid, login.uid,
                login.uid, LoginServerConfig.buildSignUrl(path, login.token)).execute();
        assertEquals(200, ok.body().code);
        assertEquals(login.uid, ok.body().data.uid);

        // Prefixing the token changes the signature while the path stays the same.
        Response<BaseResponseModel<UserBaseInfo>> refused = ServerApiFactory.getApi().getUserBaseInfo(login.uid, login.uid,
                login.uid, LoginServerConfig.buildSignUrl(path, "wrong" + login.token)).execute();
        // The refusal comes as code 301 inside a parsed response body, not as a missing body.
        assertEquals(301, refused.body().code);
    }
}
