/*
 * Music player driven by VoiceChatPresenter, which calls init and then play, replay or stop with
 * VoiceConstant.VoiceMusicType codes.
 */
package com.cydelor.challenge.voice;

import android.content.Context;

public interface VoiceMusicImpl {
    void init(Context context);

    void play(int vocieMusicType);

    void replay(int vocieMusicType);

    void stop();
}
