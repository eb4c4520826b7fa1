/*
 * Thin wrappers that pass a message string or a string resource to ToastCompat with a short or
 * long duration, plus makeToast, which returns a toast created there for the caller to use.
 */
package com.cydelor.challenge.util;

import android.content.Context;
import android.widget.Toast;

import com.cydelor.challenge.widget.ToastCompat;

public class ToastUtils {
    public static void showShort(Context context, String msg) {
        ToastCompat.showToast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showShort(Context context, int resId) {
        ToastCompat.showToast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, String msg) {
        ToastCompat.showToast(context, msg, Toast.LENGTH_LONG);
    }

    public static void showLong(Context context, int resId) {
        ToastCompat.showToast(context, resId, Toast.LENGTH_LONG);
    }

    public static Toast makeToast(Context context) {
        return ToastCompat.createToast(context);
    }
}
