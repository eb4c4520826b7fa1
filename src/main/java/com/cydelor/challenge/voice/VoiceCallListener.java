/*
 * Callback raised when a joined voice room is left.
 */
package com.cydelor.challenge.voice;

public interface VoiceCallListener {
    public void onDropped();
}
