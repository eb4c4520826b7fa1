/*
 * Holds process-wide push settings and the user's notification switches. init stores the
 * application context and push app id, then registers a MessageClickReceiver for an action built
 * from the package name. Until init runs, getAppPackageName returns "" and no click receiver
 * exists. The switches live in the private "notify_config" SharedPreferences file, are read fresh
 * by each getter and are written with apply(). Every switch defaults to true when never written,
 * except the center switch, which defaults to false.
 */
package com.cydelor.challenge.push;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.common.utils.LogUtils;

public class NotifyConfig {

    /**
     * Static state shared by every caller; it stays null until init runs.
     */
    public static Context appContext;
    public static int pushAppId;
    public static int notifyIcon = -1;

    public static String getAppPackageName() {
        return appContext == null ? "" : appContext.getPackageName();
    }

    /**
     * Call once per process: each call registers another receiver instance, and a click broadcast
     * reaches every registered one.
     */
    public static void init(Context context, int appId) {
        appContext = context;
        pushAppId = appId;
        registerClickReceiver();
    }

    public static void setNotifyIcon(int iconResId) {
        notifyIcon = iconResId;
    }

    private static void registerClickReceiver() {
        if (appContext == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        // The package name is joined to "click.action" with no separator, e.g. package "a.b" gives
        // "a.bclick.action". The sender of the click broadcast must build the same string.
        filter.addAction(appContext.getPackageName() + "click.action");
        MessageClickReceiver localReceiver = new MessageClickReceiver();
        // On Android 13 and later this flag keeps the receiver from being reachable by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(localReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below Android 13 a receiver registered without a permission hears every app's
            // broadcasts; the signature permission keeps it to this app's own notification clicks.
            appContext.registerReceiver(localReceiver, filter, appContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Sends the property and value as a tracked event and logs the pair.
     */
    public static void setAnalyticsProperty(Context context, String property, String value) {
        ChallengeSdk.trackEventData(property, value);
        LogUtils.debug("AppAdSdk", "property :" + property + " value :" + value, new Object[0]);
    }

    /**
     * Each getter reads the current stored value, and returns the default until a matching setter
     * has run.
     */
    public static boolean isMessageSwitchOn(Context context) {
        SharedPreferences pref = context.getSharedPreferences("notify_config", Context.MODE_PRIVATE);
        return pref.getBoolean("notify_message_switch", true);
    }

    public static boolean isMatchSwitchOn(Context context) {
        SharedPreferences pref = context.getSharedPreferences("notify_config", Context.MODE_PRIVATE);
        return pref.getBoolean("notify_match_switch", true);
    }

    public static boolean isSuperSwitchOn(Context context) {
        SharedPreferences pref = context.getSharedPreferences("notify_config", Context.MODE_PRIVATE);
        return pref.getBoolean("notify_super_switch", true);
    }

    public static boolean isVibrateSwitchOn(Context context) {
        SharedPreferences pref = context.getSharedPreferences("notify_config", Context.MODE_PRIVATE);
        return pref.getBoolean("notify_vibrate_switch", true);
    }

    /**
     * Unlike the other switches, this one is off until set.
     */
    public static boolean isCenterSwitchOn(Context context) {
        SharedPreferences pref = context.getSharedPreferences("notify_config", Context.MODE_PRIVATE);
        return pref.getBoolean("notify_center_switch", false);
    }

    /**
     * apply() updates the in-memory preferences at once, so a following getter sees the new value,
     * while the disk write happens in the background.
     */
    public static void setMessageSwitchOn(Context context, boolean isOpen) {
        SharedPreferences pref = context.getSharedPreferences("notify_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("notify_message_switch", isOpen);
        editor.apply();
    }

    public static void setMatchSwitchOn(Context context, boolean isOpen) {
        SharedPreferences pref = context.getSharedPreferences("notify_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("notify_match_switch", isOpen);
        editor.apply();
    }

    public static void setVibrateSwitchOn(Context context, boolean isOpen) {
        SharedPreferences pref = context.getSharedPreferences("notify_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("notify_vibrate_switch", isOpen);
        editor.apply();
    }

    public static void setCenterSwitchOn(Context context, boolean isOpen) {
        SharedPreferences pref = context.getSharedPreferences("notify_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("notify_center_switch", isOpen);
        editor.apply();
    }


}
