package com.cydelor.common.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission check that asks for the permission when it is missing.
 */
public class PermissionHelper {

    /**
     * True when the permission is already granted. Otherwise the request is made, its answer
     * arrives in onRequestPermissionsResult with requestCode, and false is returned.
     */
    public static boolean checkAndRequest(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }
}
