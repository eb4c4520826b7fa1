package com.cydelor.challenge.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Several named countdowns in seconds ("vip_sales", "gold_task", one per stranger gift) driven by
 * one tick a second on the main looper. Every listener hears every key, so listeners filter by
 * key. A key that reaches 0 is reported once with 0 and then dropped.
 */
public class KeyedCountdownTimer {
    private static volatile KeyedCountdownTimer instance;
    private final Map<String, Long> durations = new HashMap<>();
    private final List<KeyTickListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ticking;

    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // A copy of the keys, so listeners may set or drop durations while being called.
            for (String key : new ArrayList<>(durations.keySet())) {
                Long value = durations.get(key);
                if (value == null) {
                    continue;
                }
                long remain = Math.max(value - 1, 0);
                if (remain == 0) {
                    durations.remove(key);
                } else {
                    durations.put(key, remain);
                }
                notifyTick(key, remain);
            }
            if (durations.isEmpty()) {
                ticking = false;
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private KeyedCountdownTimer() {
    }

    public static KeyedCountdownTimer getInstance() {
        if (instance == null) {
            synchronized (KeyedCountdownTimer.class) {
                if (instance == null) {
                    instance = new KeyedCountdownTimer();
                }
            }
        }
        return instance;
    }

    /**
     * Sets (or resets) the seconds left for key. 0 or less removes the key.
     */
    public void setDuration(String key, long seconds) {
        if (seconds <= 0) {
            durations.remove(key);
            return;
        }
        durations.put(key, seconds);
        if (!ticking) {
            ticking = true;
            handler.postDelayed(tickTask, 1000);
        }
    }

    /**
     * Seconds left for key, 0 for an unknown or finished key.
     */
    public long getDuration(String key) {
        Long remain = durations.get(key);
        return remain == null ? 0 : remain;
    }

    public void addListener(KeyTickListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(KeyTickListener listener) {
        listeners.remove(listener);
    }

    /**
     * Drops every countdown and stops the tick. Listeners stay registered.
     */
    public void stopAll() {
        durations.clear();
        handler.removeCallbacks(tickTask);
        ticking = false;
    }

    private void notifyTick(String key, long remain) {
        for (KeyTickListener listener : new ArrayList<>(listeners)) {
            listener.onTick(key, remain);
        }
    }

    public interface KeyTickListener {
        void onTick(String key, long remainTime);
    }
}
