/*
 * Holds the application Context for the network code; getContext returns null until init has been
 * called.
 */
package com.cydelor.common.network;

import android.annotation.SuppressLint;
import android.content.Context;

public class NetworkHolder {

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return appContext;
    }

    public static int retryCount = 0;
}
