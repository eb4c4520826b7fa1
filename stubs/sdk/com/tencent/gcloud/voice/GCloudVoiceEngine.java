// Stand-in for Tencent GVoice's GCloudVoiceEngine: no voice server or audio device here; calls succeed and Poll() reports the rooms joined and left.
package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GCloudVoiceEngine {

    public static final int COMPLETE_JOIN_ROOM_SUCC = 1;
    public static final int COMPLETE_QUIT_ROOM_SUCC = 6;

    /** Error code of a call made before Init(). */
    private static final int ERROR_NEED_INIT = 0x1009;
    /** Error code of a room call outside real-time mode. */
    private static final int ERROR_MODE_STATE = 0x1002;

    private static final String TAG = "GCloudVoice";
    private static final GCloudVoiceEngine instance = new GCloudVoiceEngine();

    private boolean initialized;
    private int mode = -1;
    private IGCloudVoiceNotify notify;
    private final List<String> rooms = new ArrayList<>();
    private final List<Runnable> pending = new ArrayList<>();

    public static GCloudVoiceEngine getInstance() {
        return instance;
    }

    public int init(Context context, Activity activity) {
        return 0;
    }

    public int EnableLog(boolean enable) {
        return 0;
    }

    public int SetAppInfo(String appID, String appKey, String openID) {
        Log.i(TAG, "app info for " + openID);
        return 0;
    }

    public int SetServerInfo(String url) {
        return 0;
    }

    public int Init() {
        initialized = true;
        return 0;
    }

    /** 0 is real-time mode, the one rooms are joined in. */
    public int SetMode(int mode) {
        if (!initialized) {
            return ERROR_NEED_INIT;
        }
        this.mode = mode;
        return 0;
    }

    public int SetNotify(IGCloudVoiceNotify notify) {
        if (!initialized) {
            return ERROR_NEED_INIT;
        }
        this.notify = notify;
        return 0;
    }

    public synchronized int JoinTeamRoom(final String roomName, int msTimeout) {
        if (!initialized) {
            return ERROR_NEED_INIT;
        }
        if (mode != 0) {
            return ERROR_MODE_STATE;
        }
        if (!rooms.contains(roomName)) {
            rooms.add(roomName);
        }
        pending.add(new Runnable() {
            @Override
            public void run() {
                // This device is the room's only member the stand-in knows of: member 0.
                notify.OnJoinRoom(COMPLETE_JOIN_ROOM_SUCC, roomName, 0);
            }
        });
        return 0;
    }

    public synchronized int QuitRoom(final String roomName, int msTimeout) {
        if (!initialized) {
            return ERROR_NEED_INIT;
        }
        if (rooms.remove(roomName)) {
            pending.add(new Runnable() {
                @Override
                public void run() {
                    notify.OnQuitRoom(COMPLETE_QUIT_ROOM_SUCC, roomName);
                }
            });
        }
        return 0;
    }

    public int OpenMic() {
        return rooms.isEmpty() ? ERROR_MODE_STATE : 0;
    }

    public int OpenSpeaker() {
        return rooms.isEmpty() ? ERROR_MODE_STATE : 0;
    }

    public int Pause() {
        return 0;
    }

    public int Resume() {
        return 0;
    }

    /**
     * Reports, on the calling thread, the joins and quits finished since the last poll.
     */
    public int Poll() {
        List<Runnable> due;
        synchronized (this) {
            due = new ArrayList<>(pending);
            pending.clear();
        }
        if (notify != null) {
            for (Runnable callback : due) {
                callback.run();
            }
        }
        return 0;
    }
}
