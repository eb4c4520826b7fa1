/*
 * Holds one chat message as it passes between server JSON (read by Gson), the IM SDK message and
 * the chat screen. `type` gives the message's direction or display state, and `msgType` gives the
 * kind of content. The helper methods sort a message by these codes and work out the other party's
 * uid. copy duplicates only some fields, and toJson builds JSON by hand. equals lets two instances
 * of one message match by id, by random value, or by sender, recipient and send second.
 */
package com.cydelor.challenge.push.im.server;

import com.google.gson.annotations.SerializedName;
import com.tencent.imsdk.TIMMessage;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.StringUtils;

import java.io.Serializable;

public class ChatMessageModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 消息类型 MESSAGE_TYPE_
     */
    public int type; // 0：介绍信 1：发送中 2：发送成功 3：发送失败 4：系统消息 5：未读消息提示 6：接收消息 7：显示时间 8：非好友消息提醒 9：语音通话消息 10：接收到语音通话消息 11：发送语音通话消息
    public static final int MESSAGE_TYPE_INTRODUCE = 0;
    public static final int MESSAGE_TYPE_SEND_ING = 1;
    public static final int MESSAGE_TYPE_SEND_SUCCESS = 2;
    public static final int MESSAGE_TYPE_SEND_FAIL = 3;
    public static final int MESSAGE_TYPE_NOTIFY = 4;
    public static final int MESSAGE_TYPE_UNREAD = 5;
    public static final int MESSAGE_TYPE_RECEIVE = 6;
    public static final int MESSAGE_TYPE_TIME = 7;
    public static final int MESSAGE_TYPE_NOT_FRIENDS = 8;
    public static final int MESSAGE_TYPE_VOICE_CALLS_TYPE = 9;
    public static final int MESSAGE_TYPE_UNKNOW_MESSAGE_TYPE = 8;
    public static final int MESSAGE_TYPE_VOICE_CALLS_RECEIVE = 10;
    public static final int MESSAGE_TYPE_VOICE_CALLS_SEND = 11;


    public static final int IMAGE_LOAD_STATE_LOADING = 0; // 图片正在加载中
    public static final int IMAGE_LOAD_STATE_SUCCESS = 1; // 图片加载成功
    public static final int IMAGE_LOAD_STATE_FAILED = 2; // 图片加载失败，请重试
    public static final int IMAGE_LOAD_STATE_DOWNLOAD = 3; // 未下载，需要点击下载


    // 敏感词状态
    public static final int MESSAGE_UNCHECK_SENSITIVE_WORDS = -1;
    public static final int MESSAGE_NO_SENSITIVE_WORDS = 0;
    public static final int MESSAGE_HAS_SENSITIVE_WORDS = 1;


    /**
     * 消息内容类型
     */
    @SerializedName("msgType")
    public int msgType;

    /**
     * Gson reads either "msg" or "body" into this field and writes it as "msg".
     */
    @SerializedName(value = "msg", alternate = {"body"})
    public String body = ""; // 消息体的文本描述

    @SerializedName(value = "fuid", alternate = {"fromUid"})
    public String fromUid = ""; // 发送消息的ID
    @SerializedName(value = "tuid", alternate = {"toUid"})
    public String toUid = ""; // 接收消息人ID
    /**
     * Defaults to the creation time in whole seconds. equals may match on this value, so two
     * messages between the same pair created in the same second can count as equal.
     */
    @SerializedName("createTime")
    public long sendTime = TimeUtils.getCurrentTimeMillis() / 1000;
    // 消息是否阅读 1表示已读，0表示待读
    @SerializedName("isRead")
    public int isRead = -1;
    public String msgId = "";
    /**
     * Used by equals as a second identifier and written by toJson.
     */
    public String timMsgRandom = "";

    /**
     * isDelete 消息是否被删除 0表示正常，1表示删除
     */
    public int isDelete = MESSAGE_FLAG_SAVE;
    public static final int MESSAGE_FLAG_SAVE = 0;
    public static final int MESSAGE_FLAG_DELETE = 1;
    public static final int MESSAGE_READ_TYPE_UNREAD = 0;//消息未读
    public static final int MESSAGE_READ_TYPE_READ = 1;//消息已读
    public int mImageProgress;

    public String imageUrl = ""; // 图片地址
    /**
     * Starts at -1, which is none of the IMAGE_LOAD_STATE_ values 0 to 3.
     */
    public int mImageLoadedState = -1; // 图片是否加载成功
    public int mImageWidth = 198; // 图片宽
    public int mImageHeight = 198; // 图片高
    public boolean isFixedHeight = false;

    // 消息内容体。如text类型是ChatMsgText， image类型是ChatMsgImage
    public ChatMessageContent mChatMsg;

    @SerializedName("msg_body")
    public String mMsgBody;

    // 翻译的内容
    public String translate = "";

    // 敏感词
    public int hasSensitiveWords = MESSAGE_UNCHECK_SENSITIVE_WORDS;

    //大图
    public String bigPhoto = "";

    /**
     * Marked transient, so Java serialization leaves it out, and Gson skips it by default. copy
     * passes on the same SDK object rather than a new one.
     */
    public transient TIMMessage mTIMMessage;

    public ChatMessageModel(int type) {
        this.type = type;
    }

    /**
     * True for a missing or empty sender, or for one of several fixed sender ids.
     */
    public boolean isSystemMessage() {
        return StringUtils.isEmpty(fromUid) || "0".equals(fromUid)
                || "systemUser".equals(fromUid) || "admin".equals(fromUid)
                || "ufoto".equals(fromUid);
    }

    /**
     * Needs isRead to be exactly 0, so the default of -1 never counts as new. The current user
     * must also be the recipient; with no user logged in the result is false.
     */
    public boolean isNewMessage() {
        return isRead == 0 && UserManager.getInstance().getCurrentUser() != null
                && UserManager.getInstance().getCurrentUser().uid.equals(toUid);
    }

    /**
     * msgType codes 1, 4, 6, 7 and 905 count as chat. The sender records the same first four codes
     * as "send_message".
     */
    public boolean isChatMessage() {
        return msgType == 1 || msgType == 4 || msgType == 6 || msgType == 7 || msgType == 905;
    }

    // 1：发送中 2：发送成功  3: 发送失败
    public boolean isSendMessage() {
        // Besides the three codes listed above, types 8 and 11 also count as sent.
        return type == MESSAGE_TYPE_SEND_ING || type == MESSAGE_TYPE_SEND_SUCCESS
                || type == MESSAGE_TYPE_SEND_FAIL
                || type == MESSAGE_TYPE_NOT_FRIENDS
                || type == MESSAGE_TYPE_VOICE_CALLS_SEND;
    }

    public boolean isReceiveMessage() {
        return type == MESSAGE_TYPE_UNREAD
                || type == MESSAGE_TYPE_RECEIVE
                || type == MESSAGE_TYPE_VOICE_CALLS_RECEIVE;
    }

    public boolean isDelete() {
        return isDelete == MESSAGE_FLAG_DELETE;
    }

    /**
     * A sent type gives toUid; every other type gives fromUid. Example: type 2 from A to B returns
     * B, and type 6 from B to A also returns B.
     */
    public String getOtherUid() {
        String uid = fromUid;
        if (isSendMessage())
            uid = toUid;
        else if (isReceiveMessage()) {
            uid = fromUid;
        } else {
            uid = fromUid;
        }

        return uid;
    }

    /**
     * Copies only the fields listed. isRead, timMsgRandom, translate, bigPhoto, mMsgBody, the
     * sensitivity state and the image size keep their defaults. mChatMsg and mTIMMessage are
     * shared references. sendTime, fromUid and toUid carry over, so the copy still matches by
     * sender, recipient and second.
     */
    public ChatMessageModel copy() {
        ChatMessageModel other = new ChatMessageModel(type);
        other.body = body;
        other.fromUid = fromUid;
        other.toUid = toUid;
        other.sendTime = sendTime;
        other.msgType = msgType;
        other.msgId = msgId;
        other.mTIMMessage = mTIMMessage;
        other.mChatMsg = mChatMsg;
        other.isDelete = isDelete;
        other.imageUrl = imageUrl;
        other.mImageLoadedState = mImageLoadedState;
        other.isFixedHeight = isFixedHeight;
        return other;
    }

    @Override
    public String toString() {
        return sendTime + " id:" + msgId + " from " + fromUid + " to " + toUid
                + " type = " + type + " msgType = " + msgType
                + " body = " + body + "  isDelete= " + isDelete;
    }

    /**
     * Only body is escaped through JsonUtils; the other strings go between quotes as they are. The
     * keys "fromId" and "time" differ from the names Gson reads.
     */
    public String toJson() {
        return "{" +
                "\"msgId\": \"" + msgId + '\"' +
                ",\"msgType\": " + msgType +
                ",\"msg\": " + JsonUtils.toJsonString(body) +
                ",\"fromId\": \"" + fromUid + '\"' +
                ",\"toUid\": \"" + toUid + '\"' +
                ",\"time\": " + sendTime +
                ",\"isRead\": " + isRead +
                ",\"timMsgRandom\": \"" + timMsgRandom + '\"' +
                '}';
    }

    /**
     * Equal messages may match on msgId, on timMsgRandom, or on sender, recipient and send second,
     * so no single field is shared by every equal pair; a constant keeps the equals contract.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // The id rule applies only when msgId and timMsgRandom are non-empty on both sides, and
        // then either id matching is enough. Otherwise sender, recipient and second must all
        // match. A null argument, an object of another class, or a null fromUid or toUid throws
        // inside the try and returns false.
        try {
            ChatMessageModel other = (ChatMessageModel) obj;
            if (!StringUtils.isEmpty(msgId) && !StringUtils.isEmpty(other.msgId)
                    && !StringUtils.isEmpty(timMsgRandom) && !StringUtils.isEmpty(other.timMsgRandom)) {
                return other.msgId.equals(msgId) || other.timMsgRandom.equals(timMsgRandom);
            }
            return other.fromUid.equals(fromUid) && other.toUid.equals(toUid)
                    && other.sendTime == sendTime;
        } catch (Exception err) {
            return false;
        }
    }
}
