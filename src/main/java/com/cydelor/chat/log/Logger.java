package com.cydelor.chat.log;

import com.cydelor.common.utils.LogUtils;

/**
 * Log calls of the message converter, handed to LogUtils.
 */
public class Logger {

    public static void error(String tag, String msg) {
        LogUtils.error(tag, msg);
    }
}
