package com.cydelor.im.callback;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMGroupTipsElem;
import com.tencent.imsdk.TIMMessage;

import java.util.List;

/**
 * IM events fanned out by ChatManager. Every method is empty, so a listener overrides only the
 * events it cares about.
 */
public abstract class ChatEventListener {

    public void onForceOffline() {
    }

    public void onUserSigExpired() {
    }

    public void onConnected() {
    }

    public void onDisconnected(int code, String desc) {
    }

    public void onWifiNeedAuth(String name) {
    }

    public void onRefreshConversation(List<TIMConversation> conversations) {
    }

    public void onGroupTipsEvent(TIMGroupTipsElem elem) {
    }

    public void onNewMessages(List<TIMMessage> msgs) {
    }

    public void onTokenInvalid() {
    }
}
