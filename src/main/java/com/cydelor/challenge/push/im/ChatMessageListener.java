/*
 * Receives incoming chat messages as FireBaseMessage, and the outcome of sending a
 * ChatMessageModel, with an error code on failure.
 */
package com.cydelor.challenge.push.im;

import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.pushCore.FireBaseMessage;

public interface ChatMessageListener {
    boolean onReceive(FireBaseMessage message);

    void onSendSuccess(ChatMessageModel message);

    void onError(int code, ChatMessageModel message);
}
