/*
 * Implements the notch helper for one vendor ROM using a system property, a global setting and a
 * system dimension resource. Window flags are set through reflection. hasNotch gates
 * enableNotchMode, and getNotchHeight chooses between the status bar height and the resource
 * value.
 */
package com.cydelor.challenge.notch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.view.Window;

import com.cydelor.challenge.util.AppUtils;

import java.lang.reflect.Method;

/**
 * Function: 小米刘海屏适配
 */
public class MiuiNotchHelper implements NotchSupport {
    @Override
    public boolean hasNotch(Activity activity) {
        SystemPropertyReader systemPropertyReader = SystemPropertyReader.getInstance();
        String hasNotch = systemPropertyReader.getProperty("ro.miui.notch");
        // Only the exact string "1" counts; an unset or unreadable property reads as an empty
        // string and gives false.
        return "1".equals(hasNotch);
    }

    @Override
    public int getNotchHeight(Activity activity) {
        if (isForceBlackMode(activity)) {
            return AppUtils.getStatusBarHeight(activity);
        }
        return getResourceNotchHeight();
    }

    /**
     * 从系统资源配置中获取刘海高度
     *
     * @return
     */
    private int getResourceNotchHeight() {
        int statusBarHeight = 0;
        // getIdentifier returns 0 when no such dimen exists, so the height falls back to 0, which
        // callers treat as no notch.
        int resourceId = Resources.getSystem().getIdentifier("notch_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = Resources.getSystem().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    @Override
    public void enableNotchMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hasNotch(activity)) {
            try {
                // addExtraFlags is looked up by reflection; any failure is printed and leaves the
                // window unchanged.
                Method method = Window.class.getMethod("addExtraFlags", int.class);
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                method.invoke(activity.getWindow(), 0x00000100 | 0x00000400 | 0x00000200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isForceBlackMode(Activity activity) {
        // Defaults to 0 when the setting is absent, so the mode counts as off.
        int forceBlackMode = Settings.Global.getInt(activity.getContentResolver(), "force_black", 0);
        return forceBlackMode == 1;
    }
}
