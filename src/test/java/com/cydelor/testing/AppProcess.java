package com.cydelor.testing;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.common.utils.ClickUtils;

import java.lang.reflect.Field;

/**
 * Each test stands for a new app process, but tests share one JVM: this puts back the process
 * state that earlier tests leave in static fields and that changes what a test's own steps do
 * (Robolectric resets the clock, so a tap would count as a repeated tap of an earlier test).
 */
public final class AppProcess {

    private AppProcess() {
    }

    public static void fresh() {
        ChallengeSdk.imLoginStarted = false;
        try {
            Field lastClick = ClickUtils.class.getDeclaredField("lastClickTime");
            lastClick.setAccessible(true);
            lastClick.setLong(null, Long.MIN_VALUE / 2);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
