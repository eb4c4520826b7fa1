/*
 * Plays the raw call sound through one lazily created shared instance. init stores the context
 * that play and replay pass to MediaPlayer.create; both first stop and release any current player,
 * so at most one player exists at a time.
 */
package com.cydelor.challenge.voice;

import android.content.Context;
import android.media.MediaPlayer;

import com.cydelor.challenge.R;

public class VoiceCallMusic implements VoiceMusicImpl {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile VoiceCallMusic voiceCallMusic;
    Context mContext;
    MediaPlayer mPlayer;

    private VoiceCallMusic() {
    }

    public static VoiceCallMusic getInstance() {
        if (voiceCallMusic == null) {
            synchronized (VoiceCallMusic.class) {
                if (voiceCallMusic == null) {
                    voiceCallMusic = new VoiceCallMusic();
                }
            }
        }
        return voiceCallMusic;
    }

    @Override
    public void init(Context context) {
        mContext = context;
    }

    @Override
    public void play(int type) {
        stop();
        if (type == 0) {
            // Types 0 and 1 load the same resource; any other type leaves mPlayer null after
            // stop(), so nothing plays.
            mPlayer = MediaPlayer.create(mContext, R.raw.call);
        } else if (1 == type) {
            mPlayer = MediaPlayer.create(mContext, R.raw.call);
        }
        // MediaPlayer.create returns null when the player can't be prepared.
        if (mPlayer == null)
            return;
        mPlayer.start();
    }

    @Override
    public void replay(int type) {
        stop();
        if (type == 0) {
            mPlayer = MediaPlayer.create(mContext, R.raw.call);
        } else if (1 == type) {
            mPlayer = MediaPlayer.create(mContext, R.raw.call);
        }
        if (mPlayer == null)
            return;
        // The first completion restarts playback and turns on looping, so the sound then repeats
        // until stop.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mPlayer.start();
                mPlayer.setLooping(true);
            }
        });
        mPlayer.start();
    }

    @Override
    public void stop() {
        if (mPlayer != null) {
            mPlayer.setOnCompletionListener(null);//prevent replay
            mPlayer.stop();
            // Release frees the player, and nulling it makes a later stop a no-op.
            mPlayer.release();
            mPlayer = null;
        }
    }
}
