package com.cydelor.challenge.voice.gvoice;

import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.cydelor.common.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * GVoice log and poll helpers. The engine reports joined and left rooms only from Poll(), so
 * poll() starts a timer that calls it every POLL_PERIOD_MS; later calls leave the running timer as
 * it is.
 */
public class GvoiceUtils {
    private static final String TAG = "GVoice";
    private static final long POLL_PERIOD_MS = 500;

    private static Timer pollTimer;

    public static void logI(String msg) {
        LogUtils.i(TAG, msg);
    }

    public static synchronized void poll() {
        if (pollTimer != null) {
            return;
        }
        pollTimer = new Timer("gvoice-poll", true);
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                GCloudVoiceEngine engine = GCloudVoiceEngine.getInstance();
                if (engine != null) {
                    engine.Poll();
                }
            }
        }, 0, POLL_PERIOD_MS);
    }
}
