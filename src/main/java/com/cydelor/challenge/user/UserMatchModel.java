/*
 * Holds a card returned when matching or liking: a user, a question or a gift, as the match type
 * constants list. It carries profile, online, like and gift fields. toMatchUser converts a card
 * into a MatchUser with its friend fields reset.
 */
package com.cydelor.challenge.user;

import com.google.gson.annotations.SerializedName;
import com.cydelor.challenge.server.model.MatchUser;

import java.io.Serializable;

/**
 * 匹配或者喜欢某人，返回匹配的用户的信息
 */
public class UserMatchModel implements Serializable {
    private static long schemaVersion = 1;

    /**匹配的是用户*/
    public static final int MATCH_TYPE_USER = 1;
    /**匹配的是题库
     * 这个问题引导点赞，点击后直接进入点赞页面
     * **/
    public static final int MATCH_TYPE_QUESTION = 2;
    /**匹配的是礼物 这个类型是点赞后返回*/
    public static final int MATCH_TYPE_GIFT = 3;

    /**默认喜欢状态*/
    public static final int LIKE_STATE_DEFALUT = 0;
    /**喜欢状态*/
    public static final int LIKE_STATE_LIKE = 1;
    /**超级喜欢状态*/
    public static final int LIKE_STATE_SUPER_LIKE = 2;

    public int likeState;

    public long createTime = Long.MIN_VALUE;

    public String uid;

    public String userName;

    public boolean isVisible = true;

    /**0未知，1男，2女 3自定义*/
    public int gender;

    public int onlineState = -1; //0,不在线;1在线;-1未知,不显示状态;

    public String source;

    public long birthTime = Long.MIN_VALUE;

    @SerializedName(value = "age")
    public int mAge;

    @SerializedName(value = "userType")
    public int cardType = 1;//1：用户 2：问答

    public int distance;

    public String location;//国家

    public boolean online;

    public String headImg;

    public String description;//签名

    @SerializedName(value = "canSee")
    public int mIsCanBeViewed = 0;//0表示如果关闭了夜间隐身，那么dating界面，要显示被其他人喜欢了 1表示用户在约会界面不想被查看

    public int giftNum = 0;//礼物数量;

    public int subType;//是否是vip

    public int mHeadImageIndex;

    public int headImgNum;

    public boolean hasJustBeenAdd;

    /**
     * Returns headImg, while toMatchUser takes the image from avatar instead.
     */
    public String getHeadImageUrl(){
        return headImg;
    }

    public long afterLastActTime;

    public String avatar = "";

    /**
     * Reads only the argument, not this instance. The image comes from avatar, type from
     * likeState, and onlineState from the boolean online (1 or 0) rather than the onlineState
     * field. Friend state and friend type are reset to 0.
     */
    public MatchUser toMatchUser(UserMatchModel userMatchModel) {
        MatchUser matchUser = new MatchUser();
        matchUser.userName = userMatchModel.userName;
        matchUser.uid = userMatchModel.uid;
        matchUser.gender = userMatchModel.gender;
        matchUser.headImg = userMatchModel.avatar;
        matchUser.type = userMatchModel.likeState;
        matchUser.subType = userMatchModel.subType;
        matchUser.createTime = userMatchModel.createTime;
        matchUser.onlineState = userMatchModel.online ? 1 : 0;
        matchUser.friendState = 0;
        matchUser.friendType = 0;
        return matchUser;
    }

    public boolean isGenderQuestion() {
        // True only for question cards (cardType 2) whose uid ends with "_6_0". A null uid throws
        // here when cardType is 2.
        return cardType == 2 && uid.endsWith("_6_0");
    }

}
