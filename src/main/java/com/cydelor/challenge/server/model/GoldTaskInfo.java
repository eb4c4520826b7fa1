/*
 * Gson model that maps upper-case server keys onto fields with different names, holding both
 * reward amounts and expense amounts in one object.
 */
package com.cydelor.challenge.server.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GoldTaskInfo implements Serializable {

    private static final long serialVersionUID = 6261344814567297024L;
    @SerializedName("INVITE")
    public int mRewardInvite;

    @SerializedName("INVITE_SHOW")
    public String mRewardInviteDisplay;

    @SerializedName("INVITED")
    public int mRewardInvited;

    @SerializedName("INVITED_ACTIVE")
    public int mRewardInvitedActive;

    /**
     * The key DAILY_SLIDE_TASK fills mRewardGiveLike, so match server data by key and not by field
     * name.
     */
    @SerializedName("DAILY_SLIDE_TASK")
    public int mRewardGiveLike;

    @SerializedName("CHARMING_SELFIE_ACTIVITY")
    public int mRewardCharmSelfie;

    /**
     * Unlike the neighbouring reward fields this one is a String; INVITE_SHOW also carries a
     * display string.
     */
    @SerializedName("SIGN_TASK")
    public String mRewardSignTask;

    @SerializedName("ONE_REWIND")
    public int mExpendRewind;

    @SerializedName("ONE_SUPER_LIKE")
    public int mExpendSuperLike;

    @SerializedName("WHO_LIKE_ME")
    public int mExpendWhoLikeMe;

    @SerializedName("ONE_TEMP_MATCH_GENDER")
    public int mExpendChangeRandomGender;

    @SerializedName("refresh")
    public int mRefresh;
}
