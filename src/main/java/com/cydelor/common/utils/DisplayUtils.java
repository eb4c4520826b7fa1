/*
 * Static helpers built around one main-thread Handler and one background pool. runOnUiThread runs
 * inline on the main looper and posts otherwise, the post variants always queue, and background
 * work goes to a cached pool of daemon threads. The remaining methods are thin wrappers over
 * Context resources and DisplayMetrics, and many are aliases that delegate to a single
 * implementation.
 */
package com.cydelor.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Screen metrics, unit conversion, resources, and running code on the main thread or in the
 * background.
 */
public class DisplayUtils {

    /**
     * The handler is bound to the main looper explicitly, so this class may first load on any
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A cached pool starts a new thread when none is idle and reuses idle ones, so there is no
     * bound on concurrent tasks.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "DisplayUtils-background");
            // Daemon threads do not keep the process's JVM alive for pending background work.
            thread.setDaemon(true);
            return thread;
        }
    });

    // ---- main thread ----

    /**
     * Runs at once when called on the main thread, otherwise posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        // On a background thread without a looper, myLooper returns null, so the comparison fails
        // and the runnable is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public static void runOnMain(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /**
     * Always queued on the main thread, even when called from it.
     */
    public static void post(Runnable runnable) {
        // Queuing runs the task after the current main-thread message finishes, for example after
        // the caller's layout pass.
        mainHandler.post(runnable);
    }

    public static void postToUiThread(Runnable runnable) {
        post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        // The delay is counted on the handler's uptime clock, and the callback can be cancelled
        // with removeCallbacks.
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void runDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        // Only posts of this same Runnable instance are removed, so callers must keep the object
        // they posted.
        mainHandler.removeCallbacks(runnable);
    }

    // ---- background ----

    public static void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    public static void runOnBackground(Runnable runnable) {
        runInBackground(runnable);
    }

    public static void runAsync(Runnable runnable) {
        runInBackground(runnable);
    }

    public static void execute(Runnable runnable) {
        runInBackground(runnable);
    }

    // ---- resources ----

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    public static String getStringById(Context context, int resId) {
        return getString(context, resId);
    }

    public static String getStringRes(Context context, int resId) {
        return getString(context, resId);
    }

    public static int getColor(Context context, int resId) {
        // ContextCompat resolves the color against the context's theme where the platform supports
        // it.
        return ContextCompat.getColor(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * Inflated without a parent, so the root's layout params are left to whoever adds it.
     */
    public static View inflate(Context context, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    public static View inflateView(Context context, int layoutId) {
        return inflate(context, layoutId);
    }

    // ---- metrics ----

    /**
     * Rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, float dp) {
        // For example, at a density of 2.625, 10 dp gives 26.25, which rounds to 26 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float spToPx(Context context, float sp) {
        // The result includes the user's font scale and is not rounded.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth(Context context) {
        // The width comes from the current display metrics, so it swaps with height on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The system's status_bar_height dimension; 0 when the system has none.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system defines no such dimension.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
