/*
 * Takes a fresh app process from MainActivity through the Google login button to the
 * gender-and-birthday editor. It then checks the server's record for the signed-in user: type 2,
 * with the configured account's name and email, and the same token the app holds.
 */
package com.cydelor.challenge.login;

import static org.junit.Assert.assertEquals;

import com.cydelor.challenge.R;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.userprofile.GenderAndBirthdayEditActivity;
import com.cydelor.sweetchat.MainActivity;
import com.cydelor.testing.AppProcess;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.User;

/**
 * Google login from the login screen, through the Google Sign-In stand-in (the account of
 * stubs/signin.properties), to the app's server.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @Test
    public void googleLoginCreatesTheUserAndAsksForTheMissingProfile() {
        // Clears app state so the login screen comes up with no user signed in.
        AppProcess.fresh();
        AppRunner app = AppRunner.launch(MainActivity.class);
        app.settle();
        app.top().findViewById(R.id.fl_login_google).performClick();
        app.until(() -> app.top() instanceof GenderAndBirthdayEditActivity);

        // Reads the server's record for the uid the app holds as its current user.
        User onServer = TestBackend.start().state().user(UserManager.getInstance().getCurrentUser().uid);
        assertEquals(2, onServer.type);
        assertEquals("Alex Morgan", onServer.userName);
        assertEquals("alex.morgan@example.com", onServer.email);
        assertEquals(onServer.token, UserManager.getInstance().getCurrentUser().token);
    }
}
