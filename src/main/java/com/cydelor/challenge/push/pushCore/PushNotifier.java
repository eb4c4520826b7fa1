/*
 * Turns an FCM RemoteMessage or a plain key/value map into a system notification, then reports
 * that it was shown. Each constructor shows the notification at once and swallows any exception.
 * Both paths read the same keys and wrap a target "realIntent" inside a broadcast intent whose
 * action is the package name plus "click.action". They then pick one of four notification ids from
 * notifyId, choose small and large icons, and hand everything to NotificationHelper. The large
 * icon comes from a resource when iconUrl is empty, otherwise from BitmapLoader on a new thread
 * (RemoteMessage) or in a task posted to the UI thread (map).
 */
package com.cydelor.challenge.push.pushCore;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.push.NotificationHelper;
import com.cydelor.challenge.push.NotifyConfig;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.util.IntentParser;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.common.utils.bitmap.BitmapLoader;

import java.util.Map;

import org.json.JSONObject;

public class PushNotifier {

    // notification ids, picked by the message's notifyId
    public static final int[] notifyIconIds = new int[]{
            22169,
            22168,
            22167,
            22166
    };
    /**
     * Used for resources, intents and bitmap loading for the whole life of the object.
     */
    private Context context;

    /**
     * The notification is posted during construction. Any exception, such as an out-of-range slot
     * index, is printed and dropped, leaving no notification.
     */
    public PushNotifier(Context context, RemoteMessage message) {
        this.context = context;
        LogUtils.i("message", "create Notify");
        try {
            showNotification(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow for a key/value map; this path may also return early without posting anything.
     */
    public PushNotifier(Context context, Map<String, String> message) {
        this.context = context;
        LogUtils.i("message", "create Notify");
        try {
            showNotificationFromMap(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the activity intent used when actionType is not 3 or appActivity is empty, copying
     * all data as a JSON string under "message". With no appActivity,
     * ChallengeRouter.routeIntentToMatch decides the target. Otherwise appActivity is taken as a
     * class name inside this app's own package.
     */
    private Intent buildIntent(RemoteMessage message) {
        Intent intent = new Intent();
        intent.putExtra("messageType", message.getData().get("messageType"));
        intent.putExtra("message", new JSONObject(message.getData()).toString());
        intent.putExtra("userUid", message.getData().get("userUid"));
        if (message.getData().get("appActivity") == null) {
            ChallengeRouter.routeIntentToMatch(context, intent);
        } else {
            intent.setClassName(context.getApplicationInfo().packageName, message.getData().get("appActivity"));
        }
        return intent;
    }

    public void showNotification(final RemoteMessage message) {
        final String iconUrl = message.getData().get("iconUrl");
        final String title = message.getData().get("title");
        final String description = message.getData().get("description");
        final String appActivity = message.getData().get("appActivity");
        int actionType = EmojiUtils.parseInt(message.getData().get("actionType"));
        final int notifyId = EmojiUtils.parseInt(message.getData().get("notifyId"));

        Intent intent = new Intent();
        intent.setAction(NotifyConfig.getAppPackageName() + "click.action");
        // Action type 3 with a non-empty appActivity means appActivity holds an intent URI, which
        // IntentParser parses. Any other combination falls back to buildIntent, which reads
        // appActivity as a class name instead.
        if (actionType == 3 && !TextUtils.isEmpty(appActivity)) {
            Intent realIntent = IntentParser.parseIntentUri(appActivity);
            intent.putExtra("realIntent", realIntent);
            intent.putExtra("message", new JSONObject(message.getData()).toString());
        } else {
            intent.putExtra("realIntent", buildIntent(message));
        }
        intent.putExtra("userUid", message.getData().get("userUid"));
        intent.putExtra("messageId", message.getData().get("messageId"));
        // Messages with a notification payload are tagged as coming from FireBase, and data-only
        // ones as coming from the server. The same test gates the reporting at the end.
        intent.putExtra("messageCreateFrom", message.getNotification() == null ? "messageCreateFromServe" : "messageCreateFromFireBase");

        // Values 0 to 3 pick their own slot, and 4 or above falls back to slot 0. For example,
        // notifyId 2 gives id 22167 and notifyId 9 gives 22169. A negative notifyId gives a
        // negative index, which throws on the array access.
        final int index = notifyId < 4 ? notifyId : 0;
        // Each notification's click carries its own extras: the request code is its notification id.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyIconIds[index], intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A configured icon id above 0 replaces the bundled default small icon.
        if (NotifyConfig.notifyIcon > 0) {
            NotificationHelper.setSmallIcon(NotifyConfig.notifyIcon);
        } else {
            NotificationHelper.setSmallIcon(R.drawable.ic_sweetselfie_notify);
        }

        // Without a URL, the launcher icon is used unless NotifyConfig.pushAppId names another
        // drawable. With a URL, the load runs on a new thread so the caller does not wait, and
        // failures there are only printed.
        if (StringUtils.isEmpty(iconUrl)) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
            if (NotifyConfig.pushAppId > 0) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), NotifyConfig.pushAppId);
            }
            NotificationHelper.showNotification(context, pendingIntent, bitmap, title, description, notifyIconIds[index]);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap headIcon = BitmapLoader.loadBitmap(context, iconUrl);
                        NotificationHelper.showNotification(context, pendingIntent, headIcon, title, description, notifyIconIds[index]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        // Only data-only messages that carry some data are reported. The report passes the user,
        // the message id and the current time in seconds, followed by a tracking event keyed on
        // messageType.
        if (message.getNotification() == null
                && !CollectionUtils.isEmpty(message.getData())) {
            String userID = message.getData().get("userUid");
            String messageId = message.getData().get("messageId");
            ChallengeSdk.reportPushShow(PushNotifier.class.getSimpleName(), userID, messageId,
                    TimeUtils.getCurrentTimeMillis() / 1000);
            reportNotificationShown(message.getData().get("messageType"));
        }
    }

    private void showNotificationFromMap(final Map<String, String> message) {
        // When ChallengePrefs.isJapaneseOrSimplifiedChinese() is true, nothing is built, posted or
        // reported.
        if (ChallengePrefs.isJapaneseOrSimplifiedChinese()) return;
        final String iconUrl = message.get("iconUrl");
        final String title = message.get("title");
        final String description = message.get("description");
        final String appActivity = message.get("appActivity");
        int actionType = EmojiUtils.parseInt(message.get("actionType"));
        final int notifyId = EmojiUtils.parseInt(message.get("notifyId"));

        Intent intent = new Intent();
        intent.setAction(NotifyConfig.getAppPackageName() + "click.action");
        if (actionType == 3 && !TextUtils.isEmpty(appActivity)) {
            Intent realIntent = IntentParser.parseIntentUri(appActivity);
            intent.putExtra("realIntent", realIntent);
            intent.putExtra("message", new JSONObject(message).toString());
        } else {
            intent.putExtra("realIntent", buildIntentFromMap(message));
        }
        intent.putExtra("userUid", message.get("userUid"));
        intent.putExtra("messageId", message.get("messageId"));
        // The map path always tags the source as the server, since a map carries no notification
        // payload.
        intent.putExtra("messageCreateFrom", "messageCreateFromServe");

        final int index = notifyId < 4 ? notifyId : 0;
        // Each notification's click carries its own extras: the request code is its notification id.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyIconIds[index], intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (NotifyConfig.notifyIcon > 0) {
            NotificationHelper.setSmallIcon(NotifyConfig.notifyIcon);
        } else {
            NotificationHelper.setSmallIcon(R.drawable.ic_sweetselfie_notify);
        }

        if (StringUtils.isEmpty(iconUrl)) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
            if (NotifyConfig.pushAppId > 0) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), NotifyConfig.pushAppId);
            }
            NotificationHelper.showNotification(context, pendingIntent, bitmap, title, description, notifyIconIds[index]);
        } else {
            // Here the icon load is posted to the UI thread, and the task has no try/catch of its
            // own, unlike the thread in showNotification.
            DisplayUtils.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    Bitmap headIcon = BitmapLoader.loadBitmap(context, iconUrl);
                    NotificationHelper.showNotification(context, pendingIntent, headIcon, title, description, notifyIconIds[index]);
                }
            });
        }

        // Every non-empty map is reported; there is no payload check as in showNotification.
        if (!CollectionUtils.isEmpty(message)) {
            String userID = message.get("userUid");
            String messageId = message.get("messageId");
            ChallengeSdk.reportPushShow(PushNotifier.class.getSimpleName(), userID, messageId,
                    TimeUtils.getCurrentTimeMillis() / 1000);
            reportNotificationShown(message.get("messageType"));
        }
    }

    /**
     * Maps messageType codes to labels: 1 is chat, 3 is match and 2 is superlike, the same values
     * as MESSAGE_TYPE_CHAT, MESSAGE_TYPE_MATCHED_SUCCESS and MESSAGE_TYPE_SUPER_LIKE. Any other
     * value, such as 0 or 704, is labelled firebase.
     */
    private void reportNotificationShown(String messageType) {
        String notify_type = "firebase";
        int actionType = EmojiUtils.parseInt(messageType);
        if (actionType == 1) {
            notify_type = "chat";
        } else if (actionType == 3) {
            notify_type = "match";
        } else if (actionType == 2) {
            notify_type = "superlike";
        }
        ChallengeSdk.trackEventWithExtras("notification_show", "value", notify_type);
    }

    /**
     * Unlike buildIntent, appActivity is never consulted: the target always comes from
     * ChallengeRouter.routeIntentToMatch.
     */
    private Intent buildIntentFromMap(Map<String, String> message) {
        Intent intent = new Intent();

        intent.putExtra("messageType", message.get("messageType"));
        intent.putExtra("message", new JSONObject(message).toString());
        intent.putExtra("userUid", message.get("userUid"));
        ChallengeRouter.routeIntentToMatch(context, intent);
        return intent;
    }
}
