package com.cydelor.im.config;

import com.tencent.imsdk.TIMSdkConfig;

/**
 * Holds the chat settings and the IM SDK settings handed to ChatManager.init. Both start empty;
 * ChatManager fills in defaults.
 */
public class ChatConfigProvider {

    private ChatConfig chatConfig;

    private TIMSdkConfig sdkConfig;

    public static ChatConfigProvider getDefault() {
        return new ChatConfigProvider();
    }

    public ChatConfig getChatConfig() {
        return chatConfig;
    }

    public void setChatConfig(ChatConfig chatConfig) {
        this.chatConfig = chatConfig;
    }

    public TIMSdkConfig getSdkConfig() {
        return sdkConfig;
    }

    public void setSdkConfig(TIMSdkConfig sdkConfig) {
        this.sdkConfig = sdkConfig;
    }
}
