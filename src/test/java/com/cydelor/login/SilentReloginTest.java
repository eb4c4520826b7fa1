package com.cydelor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.sweetchat.MainActivity;
import com.cydelor.testing.AppProcess;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.LoginResult;
import com.cydelor.testing.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.State;

/**
 * With an expired token, the next start checks it (BaseActivity.onResume -> loginAndInit ->
 * verifyTokenExpire) and logs in again with the saved sign-in, without asking the user.
 */
@RunWith(RobolectricTestRunner.class)
public class SilentReloginTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @Test
    public void expiredTokenIsRenewedWithTheSavedSignIn() {
        AppProcess.fresh();
        AppRunner app = AppRunner.launch(MainActivity.class);
        app.settle();
        LoginResult login = new LoginResult();
        UserManager.loginIfNeeded(app.top(), login);
        app.until(login::done);
        String uid = login.success().uid;
        String oldToken = login.success().token;

        State server = TestBackend.start().state();
        server.expireToken(uid);
        ChallengePrefs.clearRequestTime(RuntimeEnvironment.getApplication()); // last check a day ago
        AppRunner again = AppRunner.launch(MainActivity.class);
        again.until(() -> !oldToken.equals(UserManager.getInstance().getCurrentUser().token));
        again.settle(); // a request still out with the old token may renew it once more

        assertEquals(uid, UserManager.getInstance().getCurrentUser().uid);
        assertNotEquals(oldToken, server.user(uid).token);
        assertTrue(server.tokenValid(server.user(uid)));
        assertEquals(server.user(uid).token, UserManager.getInstance().getCurrentUser().token);
    }
}
