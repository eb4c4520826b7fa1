/*
 * Holds the content of a voice message, stored in ChatMessageModel.mChatMsg. It keeps the remote
 * url, the local path for sending, and the recording length.
 */
package com.cydelor.challenge.push.im.server;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 语音消息
 */
public class ChatMsgVoice implements ChatMessageContent, Serializable {

    private static final long serialVersionUID = 478007199575305729L;

    @SerializedName("url")
    public String mUrl; // 语音的 url

    @SerializedName("local_path")
    public String mLocalPath; // 发送本地语音的地址

    @SerializedName("length")
    public int mLength; // 语音长度
}
