/*
 * Callbacks for chat actions: play, accept and refuse by game id, cancel by match sid, and retry.
 */
package com.cydelor.challenge.push.im;

public interface ChatActionCallback {
    void onPlayClick(String gameId);

    void onRetry();

    void onAcceptClick(String gameId);

    void onCancelClick(String matchSid);

    void onRefuseClick(String gameId);
}
