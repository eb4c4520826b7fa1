// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk;

import java.util.List;

/**
 * The C2C conversation of the login user with one peer. Unread count and last message are
 * those of the latest fetch from the server (TIMManager keeps one object per peer).
 */
public class TIMConversation {
    private final String peer;
    volatile long unread;
    volatile TIMMessage lastMsg;

    TIMConversation(String peer) {
        this.peer = peer;
    }

    public String getPeer() {
        return peer;
    }

    public long getUnreadMessageNum() {
        return unread;
    }

    public TIMMessage getLastMsg() {
        return lastMsg;
    }

    /** Uploads the message's image / sound files, then stores it on the server for the peer. */
    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> cb) {
        TIMManager.getInstance().send(this, msg, cb);
    }

    /** Up to count messages before lastMsg (null: the newest), newest first. */
    public void getMessage(int count, TIMMessage lastMsg, TIMValueCallBack<List<TIMMessage>> cb) {
        TIMManager.getInstance().history(this, count, lastMsg, cb);
    }

    /** Same as getMessage: the server's store is the only one. */
    public void getLocalMessage(int count, TIMMessage lastMsg, TIMValueCallBack<List<TIMMessage>> cb) {
        TIMManager.getInstance().history(this, count, lastMsg, cb);
    }

    /** Marks the peer's messages up to msg (null: all) read; the unread count follows. */
    public void setReadMessage(TIMMessage msg, TIMCallBack cb) {
        TIMManager.getInstance().markRead(this, msg, cb);
    }
}
