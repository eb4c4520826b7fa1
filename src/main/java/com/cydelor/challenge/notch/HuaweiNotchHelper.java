/*
 * Detects a screen notch and lets the activity's window draw into it, using the vendor classes
 * HwNotchSizeUtil and LayoutParamsEx, which are looked up by name through the activity's class
 * loader. hasNotch and getNotchHeight call static methods of HwNotchSizeUtil by reflection.
 * enableNotchMode first checks hasNotch, then wraps the window's current LayoutParams, adds the
 * flag and writes the params back. A failed lookup or call is printed and becomes false, 0 or no
 * change.
 */
package com.cydelor.challenge.notch;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Function: 华为刘海屏适配 (EMUI's HwNotchSizeUtil and LayoutParamsEx, reached by reflection)
 */
public class HuaweiNotchHelper implements NotchSupport {

    /**
     * LayoutParamsEx flag that lets the window draw into the notch area.
     */
    private static final int FLAG_NOTCH_SUPPORT = 0x00010000;

    @Override
    public boolean hasNotch(Activity activity) {
        try {
            Class<?> sizeUtil = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method method = sizeUtil.getMethod("hasNotchInScreen");
            // The receiver is null because the method is static; a null result would fail to
            // unbox, and the catch below turns that into false.
            return (Boolean) method.invoke(null);
        } catch (Exception e) {
            // Not an EMUI device, or the method is missing: no notch.
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int getNotchHeight(Activity activity) {
        // getNotchSize gives {width, height}; 0 when it cannot be read.
        try {
            Class<?> sizeUtil = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method method = sizeUtil.getMethod("getNotchSize");
            int[] size = (int[]) method.invoke(null);
            // At least two entries are needed: {w, 80} gives 80, while a one-entry or null array
            // gives 0.
            return size != null && size.length > 1 ? size[1] : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void enableNotchMode(Activity activity) {
        // This also returns early where the lookup fails, since hasNotch then reports false.
        if (!hasNotch(activity)) {
            return;
        }
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        try {
            Class<?> paramsEx = activity.getClassLoader().loadClass("com.huawei.android.view.LayoutParamsEx");
            Constructor<?> constructor = paramsEx.getConstructor(WindowManager.LayoutParams.class);
            Object paramsExObj = constructor.newInstance(layoutParams);
            Method method = paramsEx.getMethod("addHwFlags", int.class);
            method.invoke(paramsExObj, FLAG_NOTCH_SUPPORT);
            // Writing the params back after addHwFlags is what hands the changed attributes to the
            // window.
            window.setAttributes(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
