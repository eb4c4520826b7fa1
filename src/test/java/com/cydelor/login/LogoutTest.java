/*
 * Checks logout on both sides. It logs a visitor in, calls logout, and waits until the server has
 * dropped that user's token. It then checks that the app has no current user and that a new launch
 * lands on the login screen.
 */
package com.cydelor.login;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.login.LoginActivity;
import com.cydelor.sweetchat.MainActivity;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.LoginResult;
import com.cydelor.testing.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.State;

/** Log out (UserManager.logout, as the settings screen calls it) ends the session on the server and here. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @Test
    public void logoutEndsTheSessionAndTheNextStartShowsLogin() {
        AppRunner app = AppRunner.launch(MainActivity.class);
        app.settle();
        LoginResult login = new LoginResult();
        // The visitor login reports through LoginResult, and until polls its done flag.
        UserManager.loginIfNeeded(app.top(), login);
        app.until(login::done);
        String uid = login.success().uid;

        UserManager.getInstance().logout(app.top());
        State server = TestBackend.start().state();
        // Logout reaches the server asynchronously, so the test polls until the server's stored
        // token for that uid is null.
        app.until(() -> server.user(uid).token == null);

        assertNull(UserManager.getInstance().getCurrentUser());
        // A new launch of the launcher activity shows whether the cleared session survived.
        AppRunner again = AppRunner.launch(MainActivity.class);
        again.settle();
        assertTrue(String.valueOf(again.top()), again.top() instanceof LoginActivity);
    }
}
