/*
 * Links the voice-call fragment to a call engine and a music player taken from factories. The
 * static block tries to load the GCloudVoice native library when the class loads and logs the
 * failure instead of throwing. init has to run before the other methods, because it creates
 * voiceCall and voiceMusic; the engine's drop events are passed on to the view.
 */
package com.cydelor.challenge.voice;

import android.app.Activity;

import com.cydelor.challenge.voice.gvoice.GvoiceUtils;
import com.cydelor.common.utils.DisplayUtils;

public class VoiceChatPresenter {
    private VoiceCallImpl voiceCall;
    private VoiceMusicImpl voiceMusic;
    private VoiceChatImpl mView;
    private Activity mActivity;

    public VoiceChatPresenter(Activity activity, VoiceChatImpl voiceChatImpl) {
        mView = voiceChatImpl;
        mActivity = activity;
    }

    static {
        try {
            System.loadLibrary("GCloudVoice");
        } catch (UnsatisfiedLinkError e) {
            GvoiceUtils.logI("Load GCloudVoice library failed!!!\n Error: "
                    + e.getLocalizedMessage());
        }
    }

    public void init() {
        AbstractVoiceCallFactory voiceFactory = VoiceFactoryProducer.getFactory(
                VoiceConstant.VOICE_TYPE_CALL);
        voiceCall = voiceFactory.getVoiceCall(VoiceConstant.VOICE_CALL_TYPE_GVOICE);
        // The engine's drop callback is forwarded to the view's onDropped.
        voiceCall.init(mActivity, new VoiceCallListener() {
            @Override
            public void onDropped() {
                mView.onDropped();
            }
        });
        // Asks the music factory for the call music, which is the VoiceCallMusic singleton.
        voiceMusic = VoiceFactoryProducer.getFactory(VoiceConstant.VOICE_TYPE_MUSIC)
                .getVoiceMusic(VoiceConstant.VOCIE_MUSIC_TYPE_CALL);
        voiceMusic.init(mActivity);
    }

    public void replayWaitingMusic() {
        voiceMusic.replay(VoiceConstant.VoiceMusicType.WAITING_MUSIC);
    }

    public void playConnectedMusic() {
        voiceMusic.play(VoiceConstant.VoiceMusicType.CONTENTED_MUSIC);
    }

    public void stopMusic() {
        voiceMusic.stop();
    }

    public void resume() {
        voiceCall.resume();
    }

    public void pause() {
        voiceCall.pause();
    }

    public void joinRoom(String roomName) {
        voiceCall.joinRoom(roomName);
    }

    /**
     * Leaving the room is posted to the main thread, so it may finish after this method returns.
     */
    public void quitRoom(final String roomName) {
        DisplayUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                voiceCall.quitRoom(roomName);
            }
        });
    }
}
