// Stand-in for Tencent GVoice's notify interface: what the engine reports from Poll() about the rooms joined and left.
package com.tencent.gcloud.voice;

public interface IGCloudVoiceNotify {

    /** A join request finished; code is GCloudVoiceEngine.COMPLETE_JOIN_ROOM_SUCC when the room was joined. */
    void OnJoinRoom(int code, String roomName, int memberID);

    /** A quit request finished; code is GCloudVoiceEngine.COMPLETE_QUIT_ROOM_SUCC when the room was left. */
    void OnQuitRoom(int code, String roomName);
}
