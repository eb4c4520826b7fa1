/*
 * Posts a single notification, using the platform builder on Android 8.0 and later and
 * NotificationCompat on older versions. On 8.0 and later each call first creates the
 * high-importance channel "10086" and then posts to it. The small icon set through setSmallIcon
 * and the vibrate switch read from NotifyConfig apply in every branch. The tag and id passed in
 * identify the notification, so a later call with the same pair replaces it, while each version
 * branch fills the builder with a different set of fields.
 */
package com.cydelor.challenge.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    /**
     * -1 means unset, and while a field holds -1 the matching builder call is skipped. Both fields
     * are shared by every call, so setSmallIcon must run before the first notification for the
     * icon to appear.
     */
    private static int smallIcon = -1;
    private static int notificationColor = -1;

    /**
     * Null or empty title and summary are skipped on 8.0 and later and below Lollipop, but are
     * passed as-is on the Lollipop branch. A null or recycled bitmap is never attached.
     */
    public static void showNotification(Context context, PendingIntent contentIntent,
                                        Bitmap largeIcon, String title, String summary,
                                        String tag, int id) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the importance the user may have
            // changed, so repeating this on every call leaves user settings in place.
            NotificationChannel notificationChannel = new NotificationChannel("10086", "Messages", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(context, "10086");
            if (smallIcon != -1) {
                builder.setSmallIcon(smallIcon);
            }
            if (notificationColor != -1) {
                builder.setColor(notificationColor);
            }
            if (largeIcon != null && !largeIcon.isRecycled()) {
                builder.setLargeIcon(largeIcon);
            }
            if (!TextUtils.isEmpty(title)) {
                builder.setContentTitle(title);
            }
            if (!TextUtils.isEmpty(summary)) {
                builder.setContentText(summary);
            }
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);

            // The sound default is always on. Vibration is added only while the
            // "notify_vibrate_switch" preference is true, which is also its default.
            if (NotifyConfig.isVibrateSwitchOn(context)) {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            } else {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
            // The full-screen intent wraps an empty Intent with request code 0, and the true
            // argument marks it high priority.
            Intent fullScreenIntent = new Intent();
            PendingIntent fullScreenPendingIntent = PendingIntent
                    .getActivity(context, 0, fullScreenIntent, 0);
            builder.setFullScreenIntent(fullScreenPendingIntent, true);
            notificationManager =
                    (NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
            // An empty or null tag posts under the id alone. Otherwise the (tag, id) pair is the
            // key, so the same id with different tags gives separate notifications.
            if (TextUtils.isEmpty(tag)) {
                notificationManager.notify(id, builder.build());
            } else {
                notificationManager.notify(tag, id, builder.build());
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop to 7.1 branch: it sets no large icon or color, sets title and summary even
            // when empty, uses PRIORITY_MAX, and turns auto-cancel off so the notification stays
            // after being tapped. The channel id given to the builder has no effect before 8.0.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "10086");
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(false);
            builder.setContentText(summary);
            builder.setContentTitle(title);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            if (NotifyConfig.isVibrateSwitchOn(context)) {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            } else {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }

            if (smallIcon != -1) {
                builder.setSmallIcon(smallIcon);
            }
            Intent fullScreenIntent = new Intent();
            PendingIntent fullScreenPendingIntent = PendingIntent
                    .getActivity(context, 0, fullScreenIntent, 0);
            builder.setFullScreenIntent(fullScreenPendingIntent, true);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
            if (TextUtils.isEmpty(tag)) {
                notificationManager.notify(id, builder.build());
            } else {
                notificationManager.notify(tag, id, builder.build());
            }
        } else {
            // Pre-Lollipop branch sets the same fields as the 8.0 and later branch, but uses the
            // compat builder without a channel and sets no full-screen intent.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            if (smallIcon != -1) {
                builder.setSmallIcon(smallIcon);
            }
            if (notificationColor != -1) {
                builder.setColor(notificationColor);
            }
            if (largeIcon != null && !largeIcon.isRecycled()) {
                builder.setLargeIcon(largeIcon);
            }
            if (!TextUtils.isEmpty(title)) {
                builder.setContentTitle(title);
            }
            if (!TextUtils.isEmpty(summary)) {
                builder.setContentText(summary);
            }

            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            if (NotifyConfig.isVibrateSwitchOn(context)) {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            } else {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
            if (TextUtils.isEmpty(tag)) {
                notificationManager.notify(id, builder.build());
            } else {
                notificationManager.notify(tag, id, builder.build());
            }
        }
    }

    /**
     * Convenience overload that passes a null tag, so the notification is keyed by id only.
     */
    public static void showNotification(Context context, PendingIntent contentIntent,
                                        Bitmap largeIcon, String title, String summary, int id) {
        showNotification(context, contentIntent, largeIcon, title, summary, null, id);
    }

    /**
     * Stored statically and used by every later showNotification call. It is not applied to
     * notifications already posted.
     */
    public static void setSmallIcon(int icon) {
        smallIcon = icon;
    }

}
