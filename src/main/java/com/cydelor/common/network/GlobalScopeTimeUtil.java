package com.cydelor.common.network;

/**
 * The app-wide clock, the same server-synced time as {@link TimeUtils}.
 */
public class GlobalScopeTimeUtil {

    public static long getCurrentTime() {
        return TimeUtils.currentTimeMillis();
    }
}
