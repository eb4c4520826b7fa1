package com.cydelor.challenge.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cydelor.challenge.chat.ChatActivity;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.push.pushCore.PushNotifier;
import com.cydelor.challenge.vote.MatchActivity;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.util.Arrays;

import backend.ImRoutes;
import backend.State;
import backend.User;

/**
 * A match another user makes on the server reaches this device as an FCM data message
 * (Firebase stand-in -> MyFirebaseMessagingService -> PushMessageHandler), shows a notification,
 * and tapping it (MessageClickReceiver) opens the match screen. A match, a super like and chat
 * messages make three notifications, each opening its own target.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /** Mia, a user of the seed with a complete profile, signs in with Facebook on this device. */
    private static AppRunner signIn() throws IOException {
        AppRunner app = TestBackend.signIn(TestBackend.start().state().user("10005"));
        assertEquals("10005", UserManager.getInstance().getCurrentUser().uid);
        return app;
    }

    @Test
    public void matchPushShowsANotificationThatOpensTheMatchScreen() throws Exception {
        AppRunner app = signIn();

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

    @Test
    public void eachOfThreeNotificationsOpensItsOwnTarget() throws Exception {
        AppRunner app = signIn();
        State server = TestBackend.start().state();
        User mia = server.user("10005");
        User matcher = TestBackend.newUser("Lucas", 1);
        User superLiker = TestBackend.newUser("Ethan", 1);
        User friend = TestBackend.newUser("Oliver", 1);
        synchronized (server) {
            ImRoutes.putFriend(server, mia.uid, friend.uid, "AddSource_Type_formal", "formal");
            ImRoutes.putFriend(server, friend.uid, mia.uid, "AddSource_Type_formal", "formal");
        }
        like(mia, matcher.uid);
        like(matcher, mia.uid); // a match
        String answer = TestBackend.callAs(superLiker, "POST", "/v1/sns/" + superLiker.uid + "/superlike/" + mia.uid, "{}").toString();
        assertTrue(answer, answer.contains("\"c\":200"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        int matchId = PushNotifier.notifyIconIds[3], superLikeId = PushNotifier.notifyIconIds[2], chatId = PushNotifier.notifyIconIds[1];
        app.until(() -> notifications.getNotification(matchId) != null && notifications.getNotification(superLikeId) != null);
        for (User from : new User[]{matcher, friend}) { // two messages, one chat notification: the last sender's
            TestBackend.http("POST", "/im/send", "{\"to\":\"" + mia.uid + "\",\"elems\":[{\"type\":\"Text\",\"text\":\"Hi Mia\"}]}",
                    "uid", from.uid, "token", from.token);
            app.until(() -> notifications.getNotification(chatId) != null && from.uid.equals(
                    shadowOf(notifications.getNotification(chatId).contentIntent).getSavedIntent().getStringExtra("userUid")));
        }

        Notification[] shown = {notifications.getNotification(matchId), notifications.getNotification(superLikeId),
                notifications.getNotification(chatId)};
        Intent match = clicked(app, shown[0]);
        assertEquals("3", match.getStringExtra("messageType"));
        assertEquals(matcher.uid, match.getStringExtra("userUid"));
        Intent superLike = clicked(app, shown[1]);
        assertEquals("2", superLike.getStringExtra("messageType"));
        assertEquals(superLiker.uid, superLike.getStringExtra("userUid"));
        Intent chat = clicked(app, shown[2]);
        assertEquals("1", chat.getStringExtra("messageType"));
        assertEquals(friend.uid, chat.getStringExtra("userUid"));
        app.until(() -> app.top() instanceof ChatActivity);
    }

    /** Taps the notification; the intent of the screen it opens. */
    private static Intent clicked(AppRunner app, Notification notification) throws Exception {
        Activity before = app.last(MatchActivity.class);
        notification.contentIntent.send();
        app.until(() -> app.last(MatchActivity.class) != before);
        return app.last(MatchActivity.class).getIntent();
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
