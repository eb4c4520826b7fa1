/*
 * Sends a chat message through ChatManager after recording a user event that depends on msgType.
 * The send result goes either to the caller's SendCallback, or to any PushMessageHandler listeners
 * and ChatMessageHelper.updateMessageById. generateMessageId builds ids from a random prefix and
 * the clock.
 */
package com.cydelor.challenge.push.im.server;

import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.database.UserEventTable;
import com.cydelor.challenge.push.im.ChatMessageHelper;
import com.cydelor.challenge.push.pushCore.PushMessageHandler;
import com.cydelor.im.callback.MessageCallback;
import com.cydelor.im.chat.ChatManager;

import java.util.Random;

public class ChatMessageSender {

    public static void sendMessage(ChatMessageModel msg, int type) {
        sendMessage(msg, type, null);
    }

    public static void sendMessage(ChatMessageModel msg, int type, final SendCallbacks.SendCallback callback) {
        // With no logged-in user nothing is sent or recorded, and the callback is never called.
        if (UserManager.getInstance().getCurrentUser() == null) {
            return;
        }

        // Codes 1, 4, 6 and 7 record "send_message"; 905 and 906 record "send_gift"; any other
        // code records nothing.
        if ((msg.msgType == 1) || (msg.msgType == 4) ||
                (msg.msgType == 6) || (msg.msgType == 7)
        ) {
            UserEventTable.saveEvent(UserManager.getInstance().getCurrentUser().uid, "send_message");
        } else if ((msg.msgType == 905) || (msg.msgType == 906)
        ) {
            UserEventTable.saveEvent(UserManager.getInstance().getCurrentUser().uid, "send_gift");
        }

        // This copy is taken before sending. updateMessageById receives both this earlier state
        // and the live msg object.
        ChatMessageModel m = msg.copy();
        ChatManager.getInstance().sendMessage(msg, new MessageCallback() {
            @Override
            public void onResult(Object obj) {
                // When a callback is given, it is the only thing told of the result: listeners and
                // the stored message are not updated. The callback always gets a null id and error
                // code 0, even on failure.
                if (callback != null) {
                    callback.onResult(true, null, 0);
                    return;
                }

                if (PushMessageHandler.hasListeners()) {
                    PushMessageHandler.notifySendSuccess(msg);
                }
                ChatMessageHelper.updateMessageById(msg.fromUid, msg.toUid, m, msg);
            }

            @Override
            public void onFailure(String msgId, int errCode, String errMsg) {
                if (callback != null) {
                    callback.onResult(false, null, 0);
                    return;
                }
                if (PushMessageHandler.hasListeners()) {
                    PushMessageHandler.notifyError(errCode, msg);
                }
                ChatMessageHelper.updateMessageById(msg.fromUid, msg.toUid, m, msg);
            }
        });
    }

    // "00" + 4位随机字符 + "-" + 当前毫秒时间
    public static String generateMessageId() {
        // The prefix uses 4 characters from this 62-character alphabet, giving 62^4 = 14,776,336
        // combinations. Two ids made in the same millisecond can still collide.
        String base = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String suff = "";
        Random rd = new Random();
        for (int i = 0; i < 4; i++) {
            suff += base.charAt(rd.nextInt(base.length()));
        }

        return "00" + suff + "-" + System.currentTimeMillis();
    }
}
