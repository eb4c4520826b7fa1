/*
 * Vendor notch helper contract: detect a notch, report its pixel height, enable layout into it.
 */
package com.cydelor.challenge.notch;

import android.app.Activity;

/**
 * Function: 刘海屏判断
 */
public interface NotchSupport {
    boolean hasNotch(Activity activity);

    int getNotchHeight(Activity activity);

    void enableNotchMode(Activity activity);

}
