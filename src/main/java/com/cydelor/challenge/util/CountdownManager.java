/*
 * Process-wide countdown that ticks once per second on the main thread and passes each new
 * remaining time to the registered listeners. When the count reaches zero, it resets several
 * UserManager fields, sets state 0 and asks SubscriptionChecker to recheck. Call init first so
 * that recheck has a context. setRemainingTime starts the ticking, and release stops it and drops
 * every listener.
 */
package com.cydelor.challenge.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cydelor.challenge.data.UserManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class CountdownManager {
    private static volatile CountdownManager instance;
    private List<CountdownListener> listeners;
    private WeakReference<Context> contextRef;
    private Handler handler;
    private Runnable tickTask;
    private long remainingTime;
    private int state = 0;

    private CountdownManager() {
        listeners = new ArrayList<>();
    }

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads.
     */
    public static CountdownManager getInstance() {
        if (instance == null) {
            synchronized (CountdownManager.class) {
                if (instance == null) {
                    instance = new CountdownManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        if(contextRef == null || contextRef.get() == null) {
            // Keeps only the application context, held weakly; a later init is ignored while the
            // stored context is still alive.
            contextRef = new WeakReference<>(context.getApplicationContext());
        }
    }

    private Context getContext() {
        if(contextRef == null || contextRef.get() == null) {
            return null;
        }
        return contextRef.get();
    }

    public long getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(long time) {
        this.remainingTime = time;
        // While a tick loop is already running this only replaces the value; the loop keeps its
        // one-second cadence and no second loop is posted.
        scheduleTick();
    }

    public void setState(int value) {
        if(state != value) {
            // Listeners are notified only when the value actually differs from the current state.
            for(int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onStateChanged(value);
            }
        }
        state = value;
    }

    private void scheduleTick() {
        if(tickTask == null) {
            tickTask = createTickTask();
            getHandler().postDelayed(tickTask, 1000);
        }
    }

    private Runnable createTickTask() {
        if (tickTask == null) {
            // TimerTask serves here only as a Runnable posted to the Handler; it is never
            // scheduled on a Timer.
            tickTask = new TimerTask() {
                @Override
                public void run() {
                    remainingTime--;
                    for(int i = 0; i <listeners.size(); i++) {
                        // Once the time has run out listeners see 0 rather than a negative count;
                        // for example, a time set to 0 becomes -1 on the first tick and is
                        // reported as 0.
                        listeners.get(i).onTick(Math.max(remainingTime, 0));
                    }
                    // The reset runs only on the tick that lands exactly on 0.
                    if(remainingTime == 0) {
                        UserManager.getInstance().getCurrentUser().subType = 0;
                        UserManager.getInstance().lastFriendSyncTime = 0;
                        UserManager.getInstance().lastRequestTime = 0;
                        setState(0);
                        SubscriptionChecker.checkSubscription(getContext());
                    }
                    // Reposts itself unconditionally, so ticking goes on past zero until release
                    // removes the callback.
                    getHandler().postDelayed(this, 1000);
                }
            };
        }
        return tickTask;
    }

    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }



    public void addListener(CountdownListener listener) {
        if(listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(CountdownListener listener) {
        if(listener != null) {
            listeners.remove(listener);
        }
    }


    public void release() {
        listeners.clear();
        if(tickTask != null) {
            getHandler().removeCallbacks(tickTask);
            tickTask = null;
        }
    }

    public interface CountdownListener {
        void onTick(long remainingTime);
        void onStateChanged(int newState);
    }
}
