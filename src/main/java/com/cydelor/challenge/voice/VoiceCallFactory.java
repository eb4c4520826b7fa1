/*
 * Maps type strings, compared ignoring case, to voice implementations, returning null for null or
 * unknown types. getVoiceCall builds a new GVoiceCall on each call, while getVoiceMusic hands back
 * the shared VoiceCallMusic instance.
 */
package com.cydelor.challenge.voice;

public class VoiceCallFactory extends AbstractVoiceCallFactory {
    @Override
    public VoiceCallImpl getVoiceCall(String type) {
        if(type == null){
            return null;
        }
        if(type.equalsIgnoreCase("VOICE_CALL_TYPE_GVOICE")){
            return new GVoiceCall();

        }
        return null;
    }

    @Override
    public VoiceMusicImpl getVoiceMusic(String type) {
        if(type == null){
            return null;
        }
        if(type.equalsIgnoreCase("VOCIE_MUSIC_TYPE_CALL")){
            return VoiceCallMusic.getInstance();
        }
        return null;
    }
}
