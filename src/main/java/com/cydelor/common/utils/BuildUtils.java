package com.cydelor.common.utils;

import android.util.Log;

/**
 * Build-wide switches: debug mode (set by the Application at start), the beta servers that a
 * debug build talks to, a shared flag, and assertions that only throw in debug mode.
 */
public class BuildUtils {

    private static final String TAG = "BuildUtils";

    private static volatile boolean debug = false;

    private static volatile boolean flag = false;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static boolean isDebugBuild() {
        return isDebug();
    }

    /**
     * A debug build uses the beta servers.
     */
    public static boolean isBeta() {
        return debug;
    }

    public static boolean isRelease() {
        return !debug;
    }

    public static boolean isReleaseBuild() {
        return isRelease();
    }

    public static void setFlag(boolean value) {
        flag = value;
    }

    public static boolean getFlag() {
        return flag;
    }

    /**
     * The channel written into the manifest's UMENG_CHANNEL meta-data; null before AppUtils.init
     * or when there is none.
     */
    public static String getChannel() {
        return AppUtils.getMetaData(AppUtils.getContext(), "UMENG_CHANNEL", null);
    }

    /**
     * A false condition throws in debug mode and is only logged in release.
     */
    public static void assertTrue(boolean condition) {
        if (condition) {
            return;
        }
        IllegalStateException e = new IllegalStateException("assertion failed");
        if (debug) {
            throw e;
        }
        Log.w(TAG, e.getMessage(), e);
    }

    public static void checkCondition(boolean condition) {
        assertTrue(condition);
    }

    public static void check(boolean condition) {
        assertTrue(condition);
    }
}
