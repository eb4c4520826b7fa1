package com.cydelor.common.utils;

import android.app.Activity;

/**
 * The same check-and-request as {@link PermissionHelper}.
 */
public class PermissionUtils {

    public static boolean requestPermission(Activity activity, String permission, int requestCode) {
        return PermissionHelper.checkAndRequest(activity, permission, requestCode);
    }
}
