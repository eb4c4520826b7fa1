package com.cydelor.common.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Facts about the installed app: version, manifest meta-data, device id. The no-argument getters
 * read the Application given to {@link #init(Application)}.
 */
public class AppUtils {

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public static void init(Application application) {
        appContext = application;
    }

    static Context getContext() {
        return appContext;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * "" when the manifest declares no versionName.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getVersionName() {
        return getVersionName(appContext);
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    /**
     * The application meta-data value under key, as text; defaultValue when there is none.
     */
    public static String getMetaData(Context context, String key, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? defaultValue : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * True when the permission is held; otherwise it is requested with requestCode and false is
     * returned.
     */
    public static boolean checkOrRequestPermission(Activity activity, String permission, int requestCode) {
        return PermissionHelper.checkAndRequest(activity, permission, requestCode);
    }
}
