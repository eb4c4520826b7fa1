/*
 * Gson model of a stranger with gift records and a countdown measured against a total time. It
 * derives the elapsed share as a percent, a key prefixed with Gift:, and a MatchUser set up as an
 * active friend.
 */
package com.cydelor.challenge.server.model;

import com.google.gson.annotations.SerializedName;
import com.cydelor.common.network.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StrangerUser implements Serializable {

    private static final long serialVersionUID = 601085621840951237L;
    @SerializedName("uid")
    public String uid;

    @SerializedName("userName")
    public String userName = "";

    @SerializedName("firstImg")
    public String headImg = "";

    @SerializedName("giftRecords")
    public List<StrangerGift> mGiftList = new ArrayList<>();

    @SerializedName("countdown")
    public long mRemainTime;

    /**
     * Defaults to 86400, one day in seconds, when no totalTime is supplied.
     */
    @SerializedName("totalTime")
    public long mTotalTime = 24 * 60 * 60;

    /**
     * Elapsed share as a percent: 21600 remaining of 86400 gives 100 - 25 = 75. A remaining time
     * above the total goes negative and is clamped to 0, and a zero total also yields 0 through
     * the double division.
     */
    public int getProgress() {
        double remainTime = mRemainTime;
        double totalTime = mTotalTime;
        int progress = (int) (100 - remainTime * 100 / totalTime);
        return Math.max(0, progress);
    }

    public String getUniqueId() {
        return "Gift:" + uid;
    }

    public MatchUser toMatchUser() {
        MatchUser user = new MatchUser();
        user.friendState = MatchUser.FRIEND_GROUP_ACTIVE;
        user.isTop = 0;
        user.userName = userName;
        user.headImg = headImg;
        user.uid = uid;
        // createTime and isNew each read the clock separately, in seconds.
        user.createTime = TimeUtils.currentTimeMillis() / 1000;
        user.beDelete = MatchUser.FRIEND_DELETE_STATE_NORMAL;
        user.isNew = TimeUtils.currentTimeMillis() / 1000;
        user.subType = 0;

        return user;
    }
}
