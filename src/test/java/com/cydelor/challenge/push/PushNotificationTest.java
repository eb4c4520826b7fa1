package com.cydelor.challenge.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cydelor.challenge.R;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.vote.MatchActivity;
import com.cydelor.sweetchat.MainActivity;
import com.cydelor.testing.AppProcess;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import backend.State;
import backend.User;

/**
 * Job 20: a match another user makes on the server reaches this device as an FCM data message
 * (Firebase stand-in -> MyFirebaseMessagingService -> PushMessageHandler), shows a notification,
 * and tapping it (MessageClickReceiver) opens the match screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @Before
    public void signInAsMia() throws IOException {
        // Mia, a user of the seed with a complete profile, signs in with Facebook on this device
        File account = File.createTempFile("signin", ".properties");
        try (FileWriter w = new FileWriter(account)) {
            w.write("id=seed-fb-10005\nname=Mia\ntoken=EAAGmiatoken\n");
        }
        System.setProperty("signin.properties", account.getPath());
    }

    @After
    public void shippedAccount() {
        System.clearProperty("signin.properties");
    }

    @Test
    public void job20_matchPushShowsANotificationThatOpensTheMatchScreen() throws Exception {
        AppProcess.fresh();
        AppRunner app = AppRunner.launch(MainActivity.class);
        app.settle();
        app.top().findViewById(R.id.fl_login_facebook).performClick();
        app.until(() -> app.top() instanceof MatchActivity);
        assertEquals("10005", UserManager.getInstance().getCurrentUser().uid);

        State server = TestBackend.start().state();
        like(server.user("10005"), "10004");
        like(server.user("10004"), "10005"); // Noah likes her back: a match, pushed to Mia's device

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        app.until(() -> matchNotification(manager) != null);
        Notification notification = matchNotification(manager);

        notification.contentIntent.send();
        app.until(() -> "3".equals(app.top().getIntent().getStringExtra("messageType")));
        assertTrue(app.top() instanceof MatchActivity);
        assertEquals("10004", app.top().getIntent().getStringExtra("userUid"));
    }

    /** The notification of the match (the device also gets the system's welcome notices). */
    private static Notification matchNotification(NotificationManager manager) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (Arrays.asList("It's a match!", "New match").contains(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    /** The user likes another one, as the app's swipe card does: POST /social/v1/sns/{uid}/like/{fuid}, signed. */
    private static void like(User as, String other) {
        String answer = TestBackend.callAs(as, "POST", "/v1/sns/" + as.uid + "/like/" + other, "{}").toString();
        assertTrue(answer, answer.contains("\"c\":200"));
    }
}
