package com.cydelor.common.utils;

/**
 * The app's version name, as {@link AppUtils} reads it.
 */
public class AppVersionUtils {

    public static String getVersionName() {
        return AppUtils.getVersionName();
    }
}
