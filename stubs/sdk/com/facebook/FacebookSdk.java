// Stand-in for the Facebook SDK's FacebookSdk: holds the app id and context; debug settings are only logged.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private static final String TAG = "FacebookSdk";

    private static volatile Context applicationContext;
    private static volatile String applicationId;
    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        initialized = true;
        Log.i(TAG, "initialized, app id " + applicationId);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    /**
     * Here the debug flag and logging behaviors are only logged, while the real SDK stores them
     * and its logging follows them.
     */
    public static void setIsDebugEnabled(boolean enabled) {
        Log.i(TAG, "debug " + enabled);
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        Log.i(TAG, "logging behavior " + behavior);
    }
}
