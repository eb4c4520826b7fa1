/*
 * Runs team-room voice chat on top of a GCloud voice engine. init gets the shared GvoiceManager,
 * initializes it with the activity, logs the result, keeps the engine, then switches to realtime
 * mode and registers a GvoiceNotify that forwards engine events to RealtimeHandler. That handler
 * opens mic and speaker when a room is joined, and when a room is left it clears the joined flag
 * and reports the drop to the listener. init must come first, since the other methods dereference
 * mManager and mEngine.
 */
package com.cydelor.challenge.voice;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.cydelor.challenge.voice.gvoice.GvoiceManager;
import com.cydelor.challenge.voice.gvoice.GvoiceNotify;
import com.cydelor.challenge.voice.gvoice.GvoiceUtils;
import com.cydelor.common.utils.LogUtils;

public class GVoiceCall implements VoiceCallImpl {
    private Activity mActivity;
    private VoiceCallListener mVoiceCallListener;
    private GvoiceManager mManager;
    private GCloudVoiceEngine mEngine;
    /**
     * Set only when JoinTeamRoom returns 0 and cleared only by message 1001, so it gates repeat
     * joins in joinRoom.
     */
    private boolean isJoinedRoom = false;
    private GvoiceNotify mNotify;
    private Handler mHandler;
    private String msgStr;

    @Override
    public void init(Activity activity, VoiceCallListener voiceCallListener) {
        this.mActivity = activity;
        this.mVoiceCallListener = voiceCallListener;
        mManager = GvoiceManager.getInstance();
        // With no manager, the engine, handler and notify stay unset.
        if (mManager != null) {
            int error = mManager.initGvoice(mActivity);
            if (error == 0) {
                msgStr = "GVoice 初始化成功!";
            } else {
                msgStr = "GVoice 初始化遇到错误!\t Error code: " + error;
            }
            GvoiceUtils.logI(msgStr);
            // The engine is fetched even after a nonzero init error, and enterRealtimeMode then
            // checks isEngineInit before using it.
            mEngine = mManager.getVoiceEngine();

            // This must follow the engine fetch because it calls SetMode and SetNotify on mEngine.
            enterRealtimeMode();
        }
    }

    @Override
    public void resume() {
        if (mManager.isEngineInit()) {
            mEngine.Resume();
            GvoiceUtils.logI("GVoice resume.");
        }
        // Polling runs on every resume, whether or not the engine reports as initialized.
        GvoiceUtils.poll();
    }

    @Override
    public void pause() {
        if (mManager.isEngineInit())
        {
            mEngine.Pause();
            GvoiceUtils.logI("GVoice pause.");
        }
    }

    @Override
    public void quitRoom(final String roomName) {
        mEngine.QuitRoom(roomName, 10000);
    }

    @Override
    public void joinRoom(final String roomName) {
        // The early return skips a second JoinTeamRoom while the flag is still set.
        if (isJoinedRoom()) return;
        int error = mEngine.JoinTeamRoom(roomName, 10000);
        if (error == 0) {
            msgStr = "JoinTeamRoom \tRoom name: " + roomName + "\ttimeout: " + 10000;
            GvoiceUtils.logI(msgStr);
            // The flag follows the join request's return code, not the later room-joined message.
            isJoinedRoom = true;
        } else {
            msgStr = "JoinTeamRoom 遇到错误 \tError code: " + error + "\troom name: " + roomName + "\ttimeout: " + 10000;
            GvoiceUtils.logI(msgStr);
        }
    }

    @Override
    public boolean isJoinedRoom() {
        return isJoinedRoom;
    }

    /**
     * 进入实时语音模式
     */
    private void enterRealtimeMode() {
        if (mManager.isEngineInit()) {
            //0:实时语音模式
            int error = mEngine.SetMode(0);
            if (error == 0) {
                msgStr = "GVoice已成功设置为实时语音模式!";
                GvoiceUtils.logI(msgStr);

                // The handler is built before the notify because GvoiceNotify is given it to
                // deliver engine events.
                mHandler = new RealtimeHandler();
                mNotify = new GvoiceNotify(mActivity, mHandler);
                mEngine.SetNotify(mNotify);
            } else {
                msgStr = "设置GVoice为实时语音模式遇到错误!\n Error code: " + error;
                GvoiceUtils.logI(msgStr);
            }
        } else {
            msgStr = "GVoice还没有成功初始化，请先初始化!";
            GvoiceUtils.logI(msgStr);
        }
    }

    /**
     * Inner, non-static class, so it can read mEngine and change the enclosing call's isJoinedRoom
     * and listener.
     */
    class RealtimeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // room joined
                case 1000:
                    int ret = mEngine.OpenMic();
                    int ret1 = mEngine.OpenSpeaker();
                    // Both return codes are logged only and never checked.
                    LogUtils.log("MSG_JOINROOM", "ret:" + ret + ",ret1:" + ret1);
                    break;
                // room left
                case 1001:
                    // Capturing the old flag makes onDropped fire once per join; a 1001 arriving
                    // while the flag is already false is ignored.
                    boolean wasJoined = isJoinedRoom();
                    isJoinedRoom = false;
                    if (wasJoined)
                        mVoiceCallListener.onDropped();
                    break;
            }
        }
    }
}
