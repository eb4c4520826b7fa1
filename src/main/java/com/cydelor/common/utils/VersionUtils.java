package com.cydelor.common.utils;

import android.content.Context;

/**
 * The app's version code, as {@link AppUtils} reads it.
 */
public class VersionUtils {

    public static int getVersionCode(Context context) {
        return AppUtils.getVersionCode(context);
    }
}
