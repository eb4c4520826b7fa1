// Stand-in for Umeng Analytics' MobclickAgent (6.x API): every call is only logged.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public enum EScenarioType {
        E_UM_NORMAL
    }

    public static class UMAnalyticsConfig {
        final String appKey;
        final String channelId;

        /**
         * This stub ignores the context argument, which Umeng's own config keeps.
         */
        public UMAnalyticsConfig(Context context, String appKey, String channelId) {
            this.appKey = appKey;
            this.channelId = channelId;
        }
    }

    public static void startWithConfigure(UMAnalyticsConfig config) {
        Log.i(TAG, "start, app key " + config.appKey + ", channel " + config.channelId);
    }

    public static void setScenarioType(Context context, EScenarioType type) {
        Log.i(TAG, "scenario " + type);
    }

    public static void setCheckDevice(boolean check) {
        Log.i(TAG, "check device " + check);
    }

    public static void setDebugMode(boolean debug) {
        Log.i(TAG, "debug " + debug);
    }

    public static void enableEncrypt(boolean encrypt) {
        Log.i(TAG, "encrypt " + encrypt);
    }

    /**
     * Umeng's agent records the event for upload to its servers; this stub keeps nothing.
     */
    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        Log.i(TAG, "event " + eventId + " " + params);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getSimpleName());
    }
}
