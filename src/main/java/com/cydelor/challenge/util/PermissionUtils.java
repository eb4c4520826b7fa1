/*
 * Checks and requests Android runtime permissions for an Activity, covering storage writing, fine
 * location and audio recording as a fixed group. checkPermission is the shared test used by every
 * other method, and it treats a destroyed activity as lacking the permission. Requests are fired
 * through ActivityCompat, so their outcome comes back to the activity's permission result callback
 * rather than to these methods.
 */
package com.cydelor.challenge.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * Returns true only when the permission is already held; otherwise it starts the system
     * request and returns false, leaving the answer to the activity's result callback.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestCode) {
        boolean granted = false;
        if (!checkPermission(activity, permission)) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * True as soon as any one of the three permissions is not held.
     */
    public static boolean hasMissingPermissions(Activity activity) {
        return !checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || !checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                || !checkPermission(activity, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Requests only the permissions that are still missing, in one dialog, and sends no request
     * when all three are held.
     */
    public static void requestAllPermissions(Activity activity, int requestCode) {
        List<String> permissionsNeed = new ArrayList<>();
        if (!checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionsNeed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionsNeed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!checkPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            permissionsNeed.add(Manifest.permission.RECORD_AUDIO);
        }
        String[] result = permissionsNeed.toArray(new String[permissionsNeed.size()]);
        if (result.length > 0) {
            ActivityCompat.requestPermissions(activity, result, requestCode);
        }
    }

    /**
     * Below Android M, permissions are granted at install time, so the result stays true unless
     * AppUtils.isActivityDestroyed reports the activity as destroyed.
     */
    public static boolean checkPermission(Activity activity, String permission) {
        if (AppUtils.isActivityDestroyed(activity)) {
            return false;
        }
        boolean result = true;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            result = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

}
