/*
 * Declares lookup of voice call and call-music implementations by type string.
 */
package com.cydelor.challenge.voice;

public abstract class AbstractVoiceCallFactory {
    public abstract VoiceCallImpl getVoiceCall(String type);
    public abstract VoiceMusicImpl getVoiceMusic(String type);
}
