/*
 * Detects a display notch for an Activity, lets window content extend into it, and reports the
 * notch's bounding rectangles through a callback. A single lazily created instance picks a vendor
 * helper at construction, and only for devices below P whose manufacturer and ROM checks both
 * match. From P on, every public method uses the platform display cutout API and ignores the
 * helper. From O up to below P they delegate to the helper. Below O, or when no helper was chosen,
 * they do nothing or report false.
 */
package com.cydelor.challenge.notch;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.List;

/**
 * Function: 刘海屏机型适配
 */
public class EventBusManager {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile EventBusManager instance;
    /**
     * Static and shared by all callers; it stays null from P on and on devices that match neither
     * helper.
     */
    private static NotchSupport notchImpl = null;

    /**
     * result is true only when a notch was found; right is null unless the cutout has a second
     * bounding rect.
     */
    public interface Callback {
        void onResult(boolean result, Rect left, Rect right);
    }

    /**
     * Because the instance is a singleton, the helper is chosen once per process.
     */
    private EventBusManager() {
        notchImpl = initNotchImpl();
    }

    public static EventBusManager getInstance() {
        if (instance == null) {
            synchronized (EventBusManager.class) {
                if (instance == null) {
                    instance = new EventBusManager();
                }
            }
        }
        return instance;
    }

    private NotchSupport initNotchImpl() {
        // The manufacturer check and the ROM check must both match, so a device that reports only
        // one of them keeps a null helper.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if (RomUtils.isXiaomi() && RomUtils.isMiui()) {
                notchImpl = new MiuiNotchHelper();
            } else if (RomUtils.isHuawei() && RomUtils.isEmui()) {
                notchImpl = new HuaweiNotchHelper();
            }
        }
        return notchImpl;
    }

    /**
     * 判断是否是刘海屏
     *
     */
    public boolean hasNotch(Activity activity) {
        if (activity == null) {
            return false;
        }
        // From P on, the display cutout of the attached window is queried; before attachment it reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets wi = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = (wi == null) ? null : wi.getDisplayCutout();
            // A cutout object with an empty list of bounding rects still counts as no notch.
            return cutout != null && !cutout.getBoundingRects().isEmpty();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notchImpl != null) {
                return notchImpl.hasNotch(activity);
            }
        }
        return false;
    }

    /**
     * 让窗口内容延伸到刘海区域
     *
     * @param activity
     */
    public void getNotchHeight(Activity activity) {
        if (activity == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            // SHORT_EDGES lets layout extend into cutout areas on the short edges; the changed
            // attributes must be set back on the window to take effect.
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(layoutParams);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notchImpl != null) {
                notchImpl.enableNotchMode(activity);
            }
        }
    }

    /**
     * 获取刘海区域信息，通过回调返回
     *
     * @param activity
     * @param callback
     */
    public void getNotchInfo(Activity activity, final Callback callback) {
        if (activity == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final View decorView = activity.getWindow().getDecorView();
            // Posted so the insets are read once the view's message queue runs rather than
            // immediately; if they are still null, the callback gets false.
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    WindowInsets wi = decorView.getRootWindowInsets();
                    if (wi == null) {
                        if (callback != null) {
                            callback.onResult(false, null, null);
                        }
                        return;
                    }
                    DisplayCutout cutout = decorView.getRootWindowInsets().getDisplayCutout();
                    // No cutout, or a cutout without rects, reports false with both rects null.
                    if (cutout == null || cutout.getBoundingRects().size() == 0) {
                        if (callback != null) {
                            callback.onResult(false, null, null);
                        }
                        return;
                    }
                    if (callback != null) {
                        List<Rect> rects = cutout.getBoundingRects();
                        // The first rect is always passed as left; a second one, if present, goes
                        // to right, and any further rects are dropped.
                        callback.onResult(true,
                                rects.get(0),
                                (rects.size() > 1) ? rects.get(1) : null);
                    }
                }
            });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notchImpl != null) {
                // A height of zero is treated as no notch even when hasNotch is true; the height
                // is queried again below.
                if(!notchImpl.hasNotch(activity) || notchImpl.getNotchHeight(activity)==0) {
                    if (callback != null) {
                        callback.onResult(false, null, null);
                    }
                    return;
                }
                int notchHeight = notchImpl.getNotchHeight(activity);
                // Example: a notch height of 80 px gives Rect(0, 0, 0, 80), a zero-width band
                // running down from the top edge.
                Rect rect = new Rect(0, 0, 0 , notchHeight);
                if (callback != null) {
                    callback.onResult(true, rect, null);
                }
            }
        }
    }
}
