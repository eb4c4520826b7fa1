package com.cydelor.im.chat.utils;

import com.cydelor.common.utils.LogUtils;

/**
 * Log calls of the IM setup code, handed to LogUtils.
 */
public class Logger {

    public static void i(String tag, String msg) {
        LogUtils.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        LogUtils.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        LogUtils.d(tag, msg);
    }
}
