/*
 * Holds the content of a text message, stored in ChatMessageModel.mChatMsg. It keeps the text, its
 * origin code, a translation and a sensitive-word state that defaults to the model's unchecked
 * value, -1.
 */
package com.cydelor.challenge.push.im.server;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 文本消息
 */
public class ChatMsgText implements ChatMessageContent, Serializable {

    private static final long serialVersionUID = -9168780725174352530L;

    @SerializedName("content")
    public String mContent;

    /**
     * The ORIGIN_ constants below give the one-letter codes this field uses for a source.
     */
    @SerializedName("origin")
    public String mOrigin;//该文本的来源

    /**
     * 该文本是否包含敏感词
     * 0表示没有，1表示有，-1表示没有检测过
     */
    @SerializedName("hasSensitiveWords")
    public int mHasSensitiveWords = ChatMessageModel.MESSAGE_UNCHECK_SENSITIVE_WORDS;

    @SerializedName("translate")
    public String mTranslate; // 翻译的

    //该文本来源：微软
    public static final String ORIGIN_MICROSOFT = "m";
    //该文本来源：谷歌
    public static final String ORIGIN_GOOGLE = "g";
}
