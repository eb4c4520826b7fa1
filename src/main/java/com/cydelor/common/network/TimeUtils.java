package com.cydelor.common.network;

/**
 * "Now" in milliseconds, kept in step with the server clock: responses carrying a Date header
 * call {@link #syncServerTime(long)}, and every getter adds the measured offset.
 */
public class TimeUtils {

    private static volatile long offset = 0;

    public static void syncServerTime(long serverTime) {
        offset = serverTime - System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis() + offset;
    }

    public static long getCurrentTimeMillis() {
        return currentTimeMillis();
    }

    public static long getCurrentTime() {
        return currentTimeMillis();
    }

    public static long currentTime() {
        return currentTimeMillis();
    }

    public static long nowMillis() {
        return currentTimeMillis();
    }

    public static long getNowMillis() {
        return currentTimeMillis();
    }

    public static long getServerTime() {
        return currentTimeMillis();
    }

    public static long getServerTimeMillis() {
        return currentTimeMillis();
    }
}
