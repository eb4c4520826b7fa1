/*
 * Gson model of one task entry: its number, owner uid, price and reward, progress counts, time
 * values and a display price string.
 */
package com.cydelor.challenge.server.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GoldTask implements Serializable {

    private static final long serialVersionUID = -8861667004715854400L;
    @SerializedName("taskNo")
    public String mTaskNo;

    @SerializedName("uid")
    public String mUid;

    @SerializedName("price")
    public int mPrice;

    @SerializedName("reward")
    public int mReward;

    @SerializedName("desc")
    public String mDesc;

    @SerializedName("jump")
    public String mJump;

    @SerializedName("status")
    public int mStatus;

    /**
     * mTotal and mCount arrive as separate keys; no progress is derived from them in this class.
     */
    @SerializedName("total")
    public int mTotal;

    @SerializedName("count")
    public int mCount;

    @SerializedName("time")
    public int mTime;

    @SerializedName("showPrice")
    public String mDisplayPrice;

    @SerializedName("countdown")
    public int mCountdown;
}
