/*
 * Lets the presenter tell its view that the voice call dropped.
 */
package com.cydelor.challenge.voice;

interface VoiceChatImpl {
    void onDropped();
}
