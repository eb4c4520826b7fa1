package com.cydelor.challenge.voice.gvoice;

import android.app.Activity;
import android.os.Handler;

import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.tencent.gcloud.voice.IGCloudVoiceNotify;

/**
 * Hands the engine's room results, reported on the poll thread, to the call's handler: what 1000
 * when a room was joined, 1001 when it was left. Failed joins and quits are only logged.
 */
public class GvoiceNotify implements IGCloudVoiceNotify {
    public static final int MSG_ROOM_JOINED = 1000;
    public static final int MSG_ROOM_LEFT = 1001;

    private final Handler handler;

    public GvoiceNotify(Activity activity, Handler handler) {
        this.handler = handler;
    }

    @Override
    public void OnJoinRoom(int code, String roomName, int memberID) {
        GvoiceUtils.logI("OnJoinRoom code: " + code + "\troom name: " + roomName + "\tmember: " + memberID);
        if (code == GCloudVoiceEngine.COMPLETE_JOIN_ROOM_SUCC) {
            handler.sendEmptyMessage(MSG_ROOM_JOINED);
        }
    }

    @Override
    public void OnQuitRoom(int code, String roomName) {
        GvoiceUtils.logI("OnQuitRoom code: " + code + "\troom name: " + roomName);
        if (code == GCloudVoiceEngine.COMPLETE_QUIT_ROOM_SUCC) {
            handler.sendEmptyMessage(MSG_ROOM_LEFT);
        }
    }
}
