/*
 * Holds the content of an image message, stored in ChatMessageModel.mChatMsg. It keeps the remote
 * url, the local path for a sending image, and the width and height, which default to 198 each as
 * in the model.
 */
package com.cydelor.challenge.push.im.server;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 图片消息
 */
public class ChatMsgImage implements ChatMessageContent, Serializable {

    private static final long serialVersionUID = 9036828611745527950L;


    @SerializedName("url")
    public String mUrl;  // 图片的 url

    @SerializedName("image_width")
    public int mImageWidth = 198; // 图片宽

    @SerializedName("image_height")
    public int mImageHeight = 198; // 图片高

    @SerializedName("local_path")
    public String mLocalPath; // 发送本地图片的地址

}
