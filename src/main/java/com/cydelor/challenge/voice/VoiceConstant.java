/*
 * Keys that select factories and their products in VoiceFactoryProducer, plus the music codes
 * passed to VoiceMusicImpl.
 */
package com.cydelor.challenge.voice;

public class VoiceConstant {
    public static final String VOICE_TYPE_CALL = "VOICE_TYPE_CALL";
    public static final String VOICE_TYPE_MUSIC = "VOICE_TYPE_MUSIC";
    public static final String VOCIE_MUSIC_TYPE_CALL = "VOCIE_MUSIC_TYPE_CALL";
    public static final String VOICE_CALL_TYPE_GVOICE = "VOICE_CALL_TYPE_GVOICE";
    static class VoiceMusicType {
        /**
         * Codes passed to play and replay.
         */
        final static int WAITING_MUSIC = 0x00;
        final static int CONTENTED_MUSIC = 0x01;
    }
    public static final int VOICE_CALL_JION_ROOM_TIMEOUT = 10*1000;

}
