/*
 * Points the sign-in configuration at an empty properties file so that no account gets chosen,
 * then taps Facebook and Google login in turn. It waits for a new Facebook cancel entry (error
 * 10101) in the server's login logs. The app must still show LoginActivity with no current user.
 */
package com.cydelor.challenge.login;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydelor.challenge.R;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.sweetchat.MainActivity;
import com.cydelor.testing.AppProcess;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.TestBackend;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import backend.State;

/**
 * Facebook and Google login, cancel: with no account chosen on the sign-in screens the user stays on the login
 * screen, logged out; the Facebook cancel is reported to the server's login log (error 10101).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInCancelTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /**
     * Clears the property after each test so later tests read the account file they normally use.
     */
    @After
    public void shippedAccount() {
        System.clearProperty("signin.properties");
    }

    @Test
    public void cancelledSignInKeepsTheLoginScreenAndNoUser() throws IOException {
        AppProcess.fresh();
        // An empty file has no account id, which the sign-in screens treat as the user backing
        // out.
        File noAccount = File.createTempFile("signin", ".properties"); // no id: the user backs out
        System.setProperty("signin.properties", noAccount.getPath());
        State server = TestBackend.start().state();
        // Counts cancel entries already logged, so the wait below looks only for a new one.
        int logs = loginLogs(server);

        AppRunner app = AppRunner.launch(MainActivity.class);
        app.settle();
        app.top().findViewById(R.id.fl_login_facebook).performClick();
        app.until(() -> loginLogs(server) > logs);
        // Google's cancel sends no log, so the test only settles the app before checking.
        app.top().findViewById(R.id.fl_login_google).performClick();
        app.settle();

        assertTrue(String.valueOf(app.top()), app.top() instanceof LoginActivity);
        assertNull(UserManager.getInstance().getCurrentUser());
    }

    /**
     * Counts log entries of kind login whose body contains 10101. It holds the state's lock while
     * iterating, since the server adds logs from its own thread.
     */
    private static int loginLogs(State server) {
        int n = 0;
        synchronized (server) {
            for (JsonObject log : server.logs()) {
                if ("login".equals(log.get("kind").getAsString()) && log.get("log").toString().contains("10101")) {
                    n++;
                }
            }
        }
        return n;
    }
}
