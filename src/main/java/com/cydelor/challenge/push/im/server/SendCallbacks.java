/*
 * Declares the callback that ChatMessageSender calls once with the send outcome when a caller
 * supplies one.
 */
package com.cydelor.challenge.push.im.server;

public class SendCallbacks {

    public interface SendCallback {
        public void onResult(boolean isSufa, String msgId, int errCode);
    }
}
