/*
 * Shows per-friend countdowns in TextViews and updates them once a second on a Handler. addView
 * registers a view under a friend id and starts the ticker when it is the first entry. Each tick
 * recomputes the remaining seconds from UserManager, updates the text, passes views at or below
 * zero to the ExpireListener and drops them. The ticker reposts itself only while views remain.
 * The map is not synchronized, and ticks run on the thread that created the Handler.
 */
package com.cydelor.challenge.util;

import android.os.Handler;
import android.widget.TextView;

import com.cydelor.challenge.data.UserManager;
import com.cydelor.common.network.TimeUtils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CountdownTextManager {
    /**
     * Friend id to its view; each id holds one view, while one view may appear under several ids.
     */
    Map<String, TextView> countdownViews = new HashMap<>();
    private Handler handler;
    private Runnable tickRunnable = null;
    public ExpireListener listener;
    /**
     * Lifetime in seconds, added to createTime when a friend has no positive expireTime.
     */
    private long duration;

    public CountdownTextManager(long duration) {
        this.duration = duration;
    }

    public void addView(
            String id,
            TextView textView
    ) {

        countdownViews.put(id, textView);
        // Remaining seconds are expireTime minus now when expireTime is positive, otherwise
        // createTime plus duration minus now; an unknown friend shows 0. Example: createTime 1000,
        // duration 600 and now 1500 s give 100.
        textView.setText(ChatTimeUtils.formatDuration(
                UserManager.getInstance().getFriend(id) != null ?
                        (UserManager.getInstance().getFriend(id).expireTime > 0 ? (UserManager.getInstance().getFriend(id).expireTime - TimeUtils.currentTimeMillis() / 1000) : (UserManager.getInstance().getFriend(id).createTime + duration - TimeUtils.currentTimeMillis() / 1000)) : 0
        ));
        // Only the first registration restarts the ticker; later ones rely on the tick already
        // posted. Re-adding an existing id replaces its view without growing the map.
        if (countdownViews.size() == 1) {
            updateTicker();
        }
    }

    private void updateTicker() {
        if (tickRunnable == null) {
            tickRunnable = new Runnable() {
                @Override
                public void run() {
                    List<String> expireFriends = new ArrayList<>();
                    for (String id : countdownViews.keySet()) {
                        // A registered friend that is missing is skipped for this tick; the other
                        // views keep counting down.
                        if (UserManager.getInstance().getFriend(id) == null)
                            continue;
                        long time = UserManager.getInstance().getFriend(id).expireTime > 0 ? UserManager.getInstance().getFriend(id).expireTime - TimeUtils.currentTimeMillis() / 1000 : (UserManager.getInstance().getFriend(id).createTime + duration - TimeUtils.currentTimeMillis() / 1000);
                        if (time <= 0) {
                            expireFriends.add(id);
                        }
                        countdownViews.get(id).setText(ChatTimeUtils.formatDuration(time));
                    }
                    // Expired ids are collected first and removed after the loop, because removing
                    // them while iterating the key set would break that iteration. The listener
                    // gets the view before it is removed.
                    for (String expireFriend : expireFriends) {
                        if (listener != null) {
                            listener.onExpired(countdownViews.get(expireFriend));
                        }
                        removeByKey(expireFriend);
                    }
                    // With no views left the chain ends; a later addView starts it again.
                    if (!countdownViews.isEmpty()) {
                        handler.postDelayed(tickRunnable, 1000);
                    }
                }
            };
            // The Handler binds to the looper of the thread making the first updateTicker call, so
            // that thread needs a looper.
            handler = new Handler();
        }
        if (countdownViews.isEmpty()) {
            handler.removeCallbacks(tickRunnable);
        } else {
            // Any pending tick is removed before reposting, so at most one tick chain is queued.
            handler.removeCallbacks(tickRunnable);
            handler.postDelayed(tickRunnable, 1000);
        }
    }

    /**
     * Removes every id mapped to this view; the ticker stops at its next tick once no views remain.
     */
    public void removeView(TextView textView) {
        if (countdownViews.isEmpty())
            return;
        Iterator<Map.Entry<String, TextView>> iterator = countdownViews.entrySet().iterator();
        while (iterator.hasNext()) {
            try {
                Map.Entry<String, TextView> entry = iterator.next();
                String id = entry.getKey();
                if (countdownViews.get(id).equals(textView))
                    iterator.remove();
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the entry whose id equals key.
     */
    public void removeByKey(String key) {
        if (countdownViews.isEmpty())
            return;
        Iterator<Map.Entry<String, TextView>> iterator = countdownViews.entrySet().iterator();
        while (iterator.hasNext()) {
            try {
                Map.Entry<String, TextView> entry = iterator.next();
                String id = entry.getKey();
                if (id.equals(key))
                    iterator.remove();
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
        }
    }

    public void setListener(ExpireListener listener) {
        this.listener = listener;
    }

    public interface ExpireListener {
        void onExpired(TextView time);
    }
}
