package com.cydelor.common.utils;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

/**
 * Logging through android.util.Log. Debug and info lines are written only while
 * {@link BuildUtils#isDebug()}; warnings and errors always.
 */
public class LogUtils {

    private static final String TAG = "LogUtils";

    /**
     * Start times of the running timings and traces, by name.
     */
    private static final Map<String, Long> timings = new HashMap<>();

    public static void log(String tag, Object msg) {
        if (BuildUtils.isDebug()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void d(String tag, Object msg) {
        log(tag, msg);
    }

    public static void d(String msg) {
        log(TAG, msg);
    }

    public static void debug(String tag, Object msg) {
        log(tag, msg);
    }

    public static void debug(String msg) {
        log(TAG, msg);
    }

    public static void debug(String tag, String format, Object... args) {
        if (BuildUtils.isDebug()) {
            Log.d(tag, format(format, args));
        }
    }

    public static void logDebug(String tag, Object msg) {
        log(tag, msg);
    }

    public static void i(String tag, Object msg) {
        if (BuildUtils.isDebug()) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void info(String tag, Object msg) {
        i(tag, msg);
    }

    public static void logInfo(String tag, String format, Object... args) {
        if (BuildUtils.isDebug()) {
            Log.i(tag, format(format, args));
        }
    }

    public static void w(String tag, Object msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void logWarning(String tag, Object msg) {
        w(tag, msg);
    }

    public static void e(String tag, Object msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, Object msg) {
        e(tag, msg);
    }

    public static void print(Object msg) {
        log(TAG, msg);
    }

    /**
     * One line per response: method, url and http status.
     */
    public static void logResponse(Response<?> response) {
        if (!BuildUtils.isDebug()) {
            return;
        }
        if (response == null) {
            Log.d(TAG, "response is null");
            return;
        }
        okhttp3.Request request = response.raw().request();
        Log.d(TAG, request.method() + " " + request.url() + " -> " + response.code() + " " + response.message());
    }

    public static void beginTrace(String name) {
        startTiming(name);
    }

    public static void endTrace(String name) {
        endTiming(name);
    }

    public static void startTiming(String name) {
        synchronized (timings) {
            timings.put(name, SystemClock.elapsedRealtime());
        }
    }

    /**
     * Logs the milliseconds since startTiming of the same name; a name never started logs nothing.
     */
    public static void endTiming(String name) {
        Long start;
        synchronized (timings) {
            start = timings.remove(name);
        }
        if (start != null) {
            log(TAG, name + " took " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    /**
     * android.util.Log writes each line at once, so there is nothing buffered to write out.
     */
    public static void flush() {
    }

    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        return String.format(format, args);
    }
}
