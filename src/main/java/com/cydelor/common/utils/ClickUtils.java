package com.cydelor.common.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Drops repeated taps: a click within 500 ms of the last accepted one counts as fast.
 */
public class ClickUtils {

    private static final long MIN_CLICK_INTERVAL = 500;

    private static long lastClickTime = -MIN_CLICK_INTERVAL;

    /**
     * True for a fast (repeated) click; otherwise the click is accepted and its time kept.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static boolean isFastDoubleClick() {
        return isFastClick();
    }

    /**
     * True when a tap on view takes focus. View's own touch handling clicks on ACTION_UP except on
     * such a tap, so a widget that clicks on ACTION_UP itself does so for this tap alone.
     */
    public static boolean isFocusTakingTap(View view) {
        return view.isFocusable() && view.isFocusableInTouchMode() && !view.isFocused();
    }
}
