package com.cydelor.im.sdk.log;

import com.cydelor.common.utils.LogUtils;

/**
 * Log calls of the chat session code, handed to LogUtils.
 */
public class Logger {

    public static void d(String tag, String msg) {
        LogUtils.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        LogUtils.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        LogUtils.w(tag, msg);
    }
}
