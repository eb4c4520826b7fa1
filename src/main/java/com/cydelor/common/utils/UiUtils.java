package com.cydelor.common.utils;

import android.content.Context;

/**
 * The members of {@link DisplayUtils} that the profile screen calls by this name.
 */
public class UiUtils {

    public static String getString(Context context, int resId) {
        return DisplayUtils.getString(context, resId);
    }

    public static void runDelayed(Runnable runnable, long delayMillis) {
        DisplayUtils.runDelayed(runnable, delayMillis);
    }
}
