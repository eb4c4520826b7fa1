/*
 * Returns the call factory or the music factory for a key matched without regard to case, and null
 * for any other key. A null key throws when equalsIgnoreCase is called on it.
 */
package com.cydelor.challenge.voice;

public class VoiceFactoryProducer {
    public static AbstractVoiceCallFactory getFactory(String type) {
        if (type.equalsIgnoreCase(VoiceConstant.VOICE_TYPE_CALL)) {
            return new VoiceCallFactory();
        } else if (type.equalsIgnoreCase(VoiceConstant.VOICE_TYPE_MUSIC)) {
            return new VoiceMusicFactory();
        }
        return null;
    }
}
