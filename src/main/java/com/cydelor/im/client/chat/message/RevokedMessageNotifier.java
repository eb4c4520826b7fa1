/*
 * Singleton that receives message-revoke callbacks from the IM SDK and forwards each locator to
 * every registered RevokeListener, in the order the listeners were added.
 */
package com.cydelor.im.client.chat.message;

import com.tencent.imsdk.ext.message.TIMMessageLocator;
import com.tencent.imsdk.ext.message.TIMMessageRevokedListener;

import java.util.ArrayList;
import java.util.List;

public class RevokedMessageNotifier implements TIMMessageRevokedListener {

    private static final RevokedMessageNotifier INSTANCE = new RevokedMessageNotifier();

    private List<RevokeListener> listeners;

    private RevokedMessageNotifier() {
        listeners = new ArrayList<>();
    }

    public static RevokedMessageNotifier getInstance() {
        return INSTANCE;
    }

    /**
     * Null listeners and listeners already in the list are ignored, so each listener is called at
     * most once per revoke.
     */
    public void addListener(RevokeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RevokeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onMessageRevoked(TIMMessageLocator timMessageLocator) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onRevoked(timMessageLocator);
        }
    }

    public interface RevokeListener {
        void onRevoked(TIMMessageLocator locator);
    }
}
