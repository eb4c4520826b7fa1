/*
 * Music-only factory. The call-music key, in any case, returns the VoiceCallMusic singleton; a
 * null or unknown key, and every call request, returns null.
 */
package com.cydelor.challenge.voice;

public class VoiceMusicFactory extends AbstractVoiceCallFactory {
    @Override
    public VoiceMusicImpl getVoiceMusic(String type) {
        if(type==null){
            return null;
        }
        if(type.equalsIgnoreCase(VoiceConstant.VOCIE_MUSIC_TYPE_CALL)){
            return VoiceCallMusic.getInstance();
        }
        return null;
    }

    @Override
    public VoiceCallImpl getVoiceCall(String type) {
        return null;
    }
}
