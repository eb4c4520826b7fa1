package com.cydelor.common.utils;

import android.content.Context;

/**
 * Manifest meta-data, as {@link AppUtils} reads it.
 */
public class ManifestUtils {

    public static String getMetaData(Context context, String key, String defaultValue) {
        return AppUtils.getMetaData(context, key, defaultValue);
    }
}
