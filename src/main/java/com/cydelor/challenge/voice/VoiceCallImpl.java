/*
 * Contract for a voice call: init with activity and drop listener, pause/resume, and join or quit
 * rooms by name.
 */
package com.cydelor.challenge.voice;

import android.app.Activity;

public interface VoiceCallImpl {
    public void init(Activity activity, VoiceCallListener voiceCallListener);
    public void resume();
    public void pause();
    public void quitRoom(String roomName);
    public void joinRoom(String roomName);
    public boolean isJoinedRoom();
}
