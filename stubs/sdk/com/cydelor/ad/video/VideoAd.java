// Stand-in for the maker's ad SDK VideoAd: a reward video that loads at once and, shown, rewards and closes, on the main thread.
package com.cydelor.ad.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VideoAd {

    private final int slotId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VideoAdListener listener;
    private boolean loaded;

    public VideoAd(Context context, int slotId) {
        this.slotId = slotId;
    }

    public void setAdListener(VideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    loaded = true;
                    listener.onVideoAdLoaded();
                }
            }
        });
    }

    /** The video is watched to its end: the reward is granted, then the ad closes. */
    public void showAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!loaded) {
                    listener.onVideoAdFailedToShow("slot " + slotId + ": no ad loaded");
                    return;
                }
                loaded = false;
                listener.onRewarded(true);
                if (listener != null) {
                    listener.onVideoAdClosed();
                }
            }
        });
    }

    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        listener = null;
        loaded = false;
    }
}
