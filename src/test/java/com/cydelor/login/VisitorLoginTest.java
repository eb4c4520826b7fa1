/*
 * Covers visitor login against the server. The first test checks the stored user and token and the
 * routing of the next launch. The second sets a fixed device id before logging in, logs out and in
 * again, and expects the same uid.
 */
package com.cydelor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.userprofile.GenderAndBirthdayEditActivity;
import com.cydelor.sweetchat.MainActivity;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.LoginResult;
import com.cydelor.testing.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.User;

/** Visitor login (UserManager.loginIfNeeded, as the party screen calls it) creates the user on the server. */
@RunWith(RobolectricTestRunner.class)
public class VisitorLoginTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @Test
    public void visitorLoginCreatesTheUserAndTheNextStartAsksForTheProfile() {
        AppRunner app = AppRunner.launch(MainActivity.class);
        app.settle();
        LoginResult login = new LoginResult();
        UserManager.loginIfNeeded(app.top(), login);
        app.until(login::done);

        // The server's record, not the app's, is read to check the type and token.
        User onServer = TestBackend.start().state().user(login.success().uid);
        assertEquals(3, onServer.type);
        // The app must keep exactly the token the server issued.
        assertEquals(onServer.token, UserManager.getInstance().getCurrentUser().token);

        // started again, the app knows the visitor and asks for the gender and birthday it lacks
        AppRunner again = AppRunner.launch(MainActivity.class);
        again.settle();
        assertTrue(String.valueOf(again.top()), again.top() instanceof GenderAndBirthdayEditActivity);
    }

    @Test
    public void aVisitorWhoLogsOutAndInAgainOnTheSameDeviceKeepsTheAccount() {
        AppRunner app = AppRunner.launch(MainActivity.class);
        app.settle();
        // Fixing the device id makes both logins present the same device, which is what lets the
        // server return the earlier account.
        Settings.System.putString(app.top().getContentResolver(), Settings.System.ANDROID_ID, "3f2a9c0d81e4b7a6"); // as VisitorLogin reads it
        LoginResult first = new LoginResult();
        UserManager.loginIfNeeded(app.top(), first);
        app.until(first::done);
        // Logout sits between the two logins, so the second cannot reuse the first session.
        UserManager.getInstance().logout(app.top());

        LoginResult again = new LoginResult();
        UserManager.loginIfNeeded(app.top(), again);
        app.until(again::done);
        // The same uid shows the account was found again rather than created anew.
        assertEquals(first.success().uid, again.success().uid);
    }
}
