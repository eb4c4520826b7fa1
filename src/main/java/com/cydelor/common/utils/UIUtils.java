package com.cydelor.common.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * The members of {@link DisplayUtils} that the party and playland screens call by this name.
 */
public class UIUtils {

    public static String getString(Context context, int resId) {
        return DisplayUtils.getString(context, resId);
    }

    public static Resources getResources(Context context) {
        return context.getResources();
    }

    public static int dpToPx(Context context, float dp) {
        return DisplayUtils.dpToPx(context, dp);
    }

    public static void post(Runnable runnable) {
        DisplayUtils.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        DisplayUtils.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        DisplayUtils.removeCallbacks(runnable);
    }
}
