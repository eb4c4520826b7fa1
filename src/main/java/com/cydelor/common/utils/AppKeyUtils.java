package com.cydelor.common.utils;

import android.content.Context;

/**
 * The Umeng app key, from the manifest's UMENG_APPKEY meta-data; null when there is none.
 */
public class AppKeyUtils {

    public static String getAppKey(Context context) {
        return AppUtils.getMetaData(context, "UMENG_APPKEY", null);
    }
}
