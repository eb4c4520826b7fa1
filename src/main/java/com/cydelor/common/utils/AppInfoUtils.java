package com.cydelor.common.utils;

import android.content.Context;

/**
 * The app's version name, as {@link AppUtils} reads it.
 */
public class AppInfoUtils {

    public static String getVersionName(Context context) {
        return AppUtils.getVersionName(context);
    }
}
