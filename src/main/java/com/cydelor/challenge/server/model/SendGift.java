/*
 * Gson model of the result of sending a gift: a match flag, a coupon string, task and times
 * counters, and the resulting GiftBean under the key giftMsg.
 */
package com.cydelor.challenge.server.model;

import com.google.gson.annotations.SerializedName;
import com.cydelor.challenge.gift.GiftBean;

import java.io.Serializable;

public class SendGift implements Serializable {

    private static final long serialVersionUID = 2330485979037498949L;
    @SerializedName("match")
    public boolean mMatched;

    @SerializedName("coupon")
    public String mCoupon;

    @SerializedName("task")
    public int mTask;

    @SerializedName("times")
    public int mTimes;

    @SerializedName("giftMsg")
    public GiftBean giftMsg;
}
