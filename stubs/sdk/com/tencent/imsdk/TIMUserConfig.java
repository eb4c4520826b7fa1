// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk;

import com.tencent.imsdk.ext.message.TIMMessageReceiptListener;
import com.tencent.imsdk.ext.message.TIMMessageRevokedListener;
import com.tencent.imsdk.friendship.TIMFriendshipListener;

/** The listeners of a login (TIMManager.setUserConfig). */
public class TIMUserConfig {
    TIMUploadProgressListener uploadProgressListener;
    boolean readReceiptEnabled;
    TIMMessageReceiptListener messageReceiptListener;
    TIMUserStatusListener userStatusListener;
    TIMConnListener connectionListener;
    TIMRefreshListener refreshListener;
    TIMGroupEventListener groupEventListener;
    TIMFriendshipListener friendshipListener;
    TIMMessageRevokedListener messageRevokedListener;

    public TIMUserConfig setUploadProgressListener(TIMUploadProgressListener listener) {
        uploadProgressListener = listener;
        return this;
    }

    public TIMUserConfig setReadReceiptEnabled(boolean enabled) {
        readReceiptEnabled = enabled;
        return this;
    }

    public TIMUserConfig setMessageReceiptListener(TIMMessageReceiptListener listener) {
        messageReceiptListener = listener;
        return this;
    }

    public TIMUserConfig setUserStatusListener(TIMUserStatusListener listener) {
        userStatusListener = listener;
        return this;
    }

    public TIMUserConfig setConnectionListener(TIMConnListener listener) {
        connectionListener = listener;
        return this;
    }

    public TIMUserConfig setRefreshListener(TIMRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    public TIMUserConfig setGroupEventListener(TIMGroupEventListener listener) {
        groupEventListener = listener;
        return this;
    }

    public TIMUserConfig setFriendshipListener(TIMFriendshipListener listener) {
        friendshipListener = listener;
        return this;
    }

    public TIMUserConfig setMessageRevokedListener(TIMMessageRevokedListener listener) {
        messageRevokedListener = listener;
        return this;
    }
}
