package com.cydelor.challenge.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide countdown in seconds (the quota ttl the server returns). It ticks once a second on
 * the main looper until it reaches 0, and listeners are called on the main thread.
 */
public class CountdownTimer {
    private static volatile CountdownTimer instance;
    private final List<TickListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long remainingTime;

    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            remainingTime--;
            if (remainingTime < 0) {
                remainingTime = 0;
            }
            // A copy, so a listener may remove itself while being called.
            for (TickListener listener : new ArrayList<>(listeners)) {
                listener.onTick(remainingTime);
            }
            if (remainingTime > 0) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private CountdownTimer() {
    }

    public static CountdownTimer getInstance() {
        if (instance == null) {
            synchronized (CountdownTimer.class) {
                if (instance == null) {
                    instance = new CountdownTimer();
                }
            }
        }
        return instance;
    }

    /**
     * Restarts the countdown from seconds; 0 or less stops it at 0.
     */
    public void startCountdown(long seconds) {
        handler.removeCallbacks(tickTask);
        remainingTime = Math.max(seconds, 0);
        if (remainingTime > 0) {
            handler.postDelayed(tickTask, 1000);
        }
    }

    /**
     * Seconds left, 0 when no countdown runs.
     */
    public long getRemainingTime() {
        return remainingTime;
    }

    public void addTickListener(TickListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeTickListener(TickListener listener) {
        listeners.remove(listener);
    }

    /**
     * Drops every listener; the countdown itself keeps running.
     */
    public void clearListeners() {
        listeners.clear();
    }

    public interface TickListener {
        void onTick(long curSecond);
    }
}
