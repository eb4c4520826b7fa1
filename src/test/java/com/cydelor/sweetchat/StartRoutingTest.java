/*
 * Launches the app with no stored session and checks that it ends on the login screen. It also
 * checks that the screen's bottom text names both agreements.
 */
package com.cydelor.sweetchat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.login.LoginActivity;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts (APP, then the launcher MainActivity) and routes a new install to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @Test
    public void freshInstallStartsAtTheLoginScreen() {
        AppRunner app = AppRunner.launch(MainActivity.class);
        // settle runs the looper until no screen has come or gone for about a second, so any
        // forwarding activities have finished.
        app.settle();

        Activity screen = app.top();
        // The activity is passed as the message, so a failure shows which screen was reached.
        assertTrue(String.valueOf(screen), screen instanceof LoginActivity);
        String agreement = ((TextView) screen.findViewById(R.id.tv_bottom)).getText().toString();
        // Both phrases must appear in the text of tv_bottom.
        assertTrue(agreement, agreement.contains("Terms of Use") && agreement.contains("Privacy Policy"));
    }
}
