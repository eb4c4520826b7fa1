/*
 * Holds one push or chat message as a Gson-mapped, Serializable record and answers questions about
 * it. Fields accept several JSON key spellings through @SerializedName alternates. The is…
 * predicates and isNotSupport sort msgType into groups by its numeric code. Several codes share a
 * value (1, 2 and 3 each appear under two names), so a check written against one name also matches
 * its twin. equals identifies a message by timMsgRandom when both sides have one, otherwise by
 * sender, receiver and creation second, and isNewMessage reads the signed-in user from
 * UserManager.
 */
package com.cydelor.challenge.push.pushCore;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.tencent.imsdk.TIMMessage;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.StringUtils;

import java.io.Serializable;

public class FireBaseMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Default for msgType until a parsed or assigned code replaces it. It belongs to none of the
     * predicate groups, and isNotSupport reports it as unsupported.
     */
    public static final int MESSAGE_TYPE_UNKNOW = -1;
    public static final int MESSAGE_TYPE                                 = 0;
    public static final int MESSAGE_TYPE_SYSTEM_NORMAL                   = 1;
    public static final int MESSAGE_TYPE_SYSTEM_LINK                     = 2;
    public static final int MESSAGE_TYPE_SYSTEM_MULTIPLE_LINKS           = 3;
    public static final int MESSAGE_TYPE_MATCHED_SUCCESS                 = 3;
    public static final int MESSAGE_TYPE_LIKED                           = 5;
    public static final int MESSAGE_TYPE_SUPER_LIKE                      = 2;
    public static final int MESSAGE_TYPE_VOICE                           = 6;
    public static final int MESSAGE_TYPE_GIF                             = 7;
    public static final int MESSAGE_TYPE_CHAT                            = 1;
    public static final int MESSAGE_TYPE_DATING_LIKE                     = 701;
    public static final int MESSAGE_TYPE_DATING_DISLIKE                  = 702;
    public static final int MESSAGE_TYPE_DATING_DATING                   = 703;
    public static final int MESSAGE_TYPE_DATING_MATCHED                  = 704;
    public static final int MESSAGE_TYPE_DATING_MATCHED_END              = 708;
    public static final int MESSAGE_TYPE_FRIEND_UNMATCH                  = 709;
    public static final int MESSAGE_TYPE_LAST_MESSAGE_LIST               = 201;
    public static final int MESSAGE_TYPE_IMAGE                           = 4;
    public static final int MESSAGE_TYPE_PROFILE                         = 11;
    public static final int MESSAGE_TYPE_GAME_KNIFE_MASTER                 = 801;
    public static final int MESSAGE_TYPE_GAME                            = 803;
    public static final int MESSAGE_TYPE_NOTIFY                          = 901;    // 站内信
    public static final int MESSAGE_VOICE_CALLS                          = 601;    // 语音通话

    public static final int MESSAGE_TYPE_GOLD_ADD                        = 902;    // 金币增加
    public static final int MESSAGE_TYPE_GOLD_SUBTRACT                   = 903;    // 金币减少
    public static final int MESSAGE_TYPE_CHAT_USER_INTRODUCTION          = 904;    // 用户自我介绍
    public static final int MESSAGE_TYPE_GIFT_CHAT                       = 905;    // 礼物聊天
    public static final int MESSAGE_TYPE_GIFT_SWIPE                      = 906;    // 礼物swipe
    public static final int MESSAGE_RING_CALLS                           = 602;    // 来电通知

    public static final int MESSAGE_TYPE_SHAKE_MONEY_TREE_READY_FOR_PLAY = 1003;   // 摇钱树即将开始游戏
    public static final int MESSAGE_TYPE_SHAKE_MONEY_TREE_ADD_ROBOT      = 1004;   // 摇钱树新增机器人
    public static final int MESSAGE_TYPE_SHAKE_MONEY_TREE_JOIN_NEW_USER  = 1005;   // 摇钱树新用户加入游戏
    public static final int MESSAGE_TYPE_SHAKE_MONEY_TREE_SCORE_REUST    = 1006;   // 摇钱树游戏排名

    public static final int MESSAGE_TYPE_PUSH_TOPIC          = 1001;   // Topic类消息推送
    public static final int MESSAGE_TYPE_PUSH_NORMAL         = 1002;

    /**
     * Values for fromType, telling which channel delivered the message.
     */
    public static final int MESSAGE_FROM_TYPE_FCM = 0;
    public static final int MESSAGE_FROM_TYPE_MQTT  = 1;
    public static final int MESSAGE_FROM_TYPE_TIM = 2;

    public static final String USER_TYPE_DEFAULT = "-1";

    public int msgType = MESSAGE_TYPE_UNKNOW;

    /**
     * Gson reads "msg" or "body" into this field and writes it back as "msg". The same
     * primary/alternate rule applies to the annotated fields below.
     */
    @SerializedName(value = "msg", alternate = "body")
    public String body = "";

    @SerializedName(value = "fromId", alternate = {"fromUid", "fUId", "fuid"})
    public String fromUid = "";//fromId

    @SerializedName(value = "tUId", alternate = {"tuid", "toUid"})
    public String toUid = "";

    /**
     * Kept in whole seconds: a message built at 1,700,000,000,123 ms starts with 1,700,000,000. A
     * parsed "time" or "createTime" overwrites it.
     */
    @SerializedName(value = "time", alternate = "createTime")
    public long createTime = TimeUtils.getCurrentTimeMillis() / 1000;

    /**
     * isNewMessage treats only 0 as unread, so the -1 default counts as neither read nor new.
     */
    public int isRead = -1;

    public String msgId = "";

    /**
     * Being transient, it is skipped by Java serialization and by Gson's default rules, so it
     * exists only in memory.
     */
    public transient TIMMessage mTIMMessage;

    /**
     * When both messages have it set, this value alone decides equals.
     */
    public String timMsgRandom = null;

    /** 记录消息来自于哪里 */
    public int fromType = MESSAGE_FROM_TYPE_MQTT;

    /** 被敏感词干扰了 */
    public int hasSensitiveWords = 0;

    public FireBaseMessage() {
    }

    /**
     * Sets the delivery channel; the no-argument constructor leaves MESSAGE_FROM_TYPE_MQTT.
     */
    public FireBaseMessage(int from) {
        fromType = from;
    }

    @Override
    public String toString() {
        return "msgId = " + this.msgId +
                ", timMsgRandom = " + this.timMsgRandom +
                ", msgType = " + msgType +
                ", createTime = " + createTime +
                ", fromUid = " + fromUid +
                ", toUid = " + toUid +
                ", body =" + body;
    }

    /**
     * Built by string concatenation. Only body goes through JsonUtils.toJsonString, and it is
     * inserted without added quotes. Every other value is wrapped in quotes, so the numeric
     * msgType, time and isRead come out as JSON strings, and a null timMsgRandom becomes the
     * quoted text null.
     */
    public String toJson() {
        return "{\"msgId\": \"" + msgId +
                "\",\"msgType\": \"" + msgType +
                "\",\"msg\": " + JsonUtils.toJsonString(body) +
                ",\"fromId\": \"" + fromUid +
                "\",\"toUid\": \"" + toUid +
                "\",\"time\": \"" + createTime +
                "\",\"isRead\": \"" + isRead +
                "\",\"timMsgRandom\": \"" + timMsgRandom + "\"}";
    }

    /**
     * Matches text, image, voice, GIF and gift-chat codes (1, 4, 6, 7, 905). Because
     * MESSAGE_TYPE_SYSTEM_NORMAL is also 1, it counts as chat here too.
     */
    public boolean isChatMessage() {
        return (msgType == FireBaseMessage.MESSAGE_TYPE_CHAT
                || msgType == FireBaseMessage.MESSAGE_TYPE_IMAGE
                || msgType == FireBaseMessage.MESSAGE_TYPE_VOICE
               || msgType == FireBaseMessage.MESSAGE_TYPE_GIF
               || msgType == FireBaseMessage.MESSAGE_TYPE_GIFT_CHAT);
    }

    public boolean isDatingMessage() {
        // Integer division keeps the hundreds digit, so every code from 700 to 799 matches. For
        // example, 704/100 = 7 is true, while 801/100 = 8 and the unknown -1/100 = 0 are false.
        return msgType / 100 == 7;
    }

    /**
     * Counts the two push codes 1001 and 1002 along with 803; 801 is not included.
     */
    public boolean isGameMessage() {
        return msgType == FireBaseMessage.MESSAGE_TYPE_GAME || msgType == MESSAGE_TYPE_PUSH_TOPIC || msgType == MESSAGE_TYPE_PUSH_NORMAL;
    }

    public boolean isVoiceCallsMessage() {
        return msgType == FireBaseMessage.MESSAGE_VOICE_CALLS;
    }

    public boolean isRingCallsMessage() {
        return msgType == FireBaseMessage.MESSAGE_RING_CALLS;
    }

    public boolean isShakeMoneyTreeMessage() {
        return msgType == MESSAGE_TYPE_SHAKE_MONEY_TREE_READY_FOR_PLAY
                || msgType == MESSAGE_TYPE_SHAKE_MONEY_TREE_ADD_ROBOT
                || msgType == MESSAGE_TYPE_SHAKE_MONEY_TREE_JOIN_NEW_USER
                || msgType == MESSAGE_TYPE_SHAKE_MONEY_TREE_SCORE_REUST;
    }

    public boolean isCoinsChange() {
        return msgType == FireBaseMessage.MESSAGE_TYPE_GOLD_ADD
                || msgType == FireBaseMessage.MESSAGE_TYPE_GOLD_SUBTRACT;

    }

    public boolean isSystemMessage() {
        // A message counts as system when it has no sender id or its sender is one of a fixed set
        // of reserved ids.
        return StringUtils.isEmpty(fromUid) || "0".equals(fromUid) || "systemUser".equals(fromUid) || "admin".equals(fromUid) || "ufoto".equals(fromUid);
    }

    public boolean isNewMessage() {
        // True only when the flag is exactly 0, a user is signed in, and that user's uid equals
        // toUid. The first getCurrentUser call guards the second.
        return isRead == 0 && UserManager.getInstance().getCurrentUser() != null
                && UserManager.getInstance().getCurrentUser().uid.equals(toUid);
    }

    @Override
    public boolean equals(Object o) {
        // The argument is cast and its fields read inside the try. An object that is not a
        // FireBaseMessage, a null argument, or an argument with null fromUid or toUid throws, and
        // the catch turns each of these into false.
        try {
            FireBaseMessage message = (FireBaseMessage) o;

            // When both sides have a non-empty timMsgRandom, they are equal exactly when those
            // strings match, whatever their other fields. Otherwise the key is sender, receiver
            // and createTime to the second.
            if (!TextUtils.isEmpty(timMsgRandom) && !TextUtils.isEmpty(message.timMsgRandom)) {
                return message.timMsgRandom.equals(timMsgRandom);
            }
            return message.fromUid.equals(fromUid) && message.toUid.equals(toUid) && message.createTime == createTime;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true for any code outside the listed set. For example, 11 (profile), 201, 801 and
     * 1003–1006 are unsupported, while 704 and 1001 are supported. Because 1, 2 and 3 are listed
     * under chat, super-like and matched, the system codes that share those values also count as
     * supported.
     */
    public static boolean isNotSupport(int type) {
        return type != MESSAGE_TYPE_CHAT
                && type != MESSAGE_TYPE_SUPER_LIKE
                && type != MESSAGE_TYPE_MATCHED_SUCCESS
                && type != MESSAGE_TYPE_IMAGE
                && type != MESSAGE_TYPE_LIKED
                && type != MESSAGE_TYPE_VOICE
                && type != MESSAGE_TYPE_DATING_LIKE
                && type != MESSAGE_TYPE_DATING_DISLIKE
                && type != MESSAGE_TYPE_DATING_DATING
                && type != MESSAGE_TYPE_DATING_MATCHED
                && type != MESSAGE_TYPE_GAME
                && type != MESSAGE_TYPE_NOTIFY
                && type != MESSAGE_TYPE_GIF
                && type != MESSAGE_VOICE_CALLS
                && type != MESSAGE_TYPE_GOLD_ADD
                && type != MESSAGE_TYPE_GOLD_SUBTRACT
                && type != MESSAGE_TYPE_CHAT_USER_INTRODUCTION
                && type != MESSAGE_TYPE_GIFT_CHAT
                && type != MESSAGE_TYPE_DATING_MATCHED_END
                && type != MESSAGE_TYPE_FRIEND_UNMATCH
                && type != MESSAGE_RING_CALLS
                && type != MESSAGE_TYPE_GIFT_SWIPE
                && type != MESSAGE_TYPE_PUSH_NORMAL
                && type != MESSAGE_TYPE_PUSH_TOPIC;
    }
}
