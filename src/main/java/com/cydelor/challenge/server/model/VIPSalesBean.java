/*
 * Gson model of a subscription offer with a free-show flag and a countdown in seconds. It also
 * stores the local time it was saved, so the remaining time can be worked out later.
 */
package com.cydelor.challenge.server.model;

import com.google.gson.annotations.SerializedName;
import com.cydelor.challenge.server.response.SubGoodsResponse;

import java.io.Serializable;
import java.util.List;

public class VIPSalesBean implements Serializable {

    private static final long serialVersionUID = 8182604567659878665L;

    public static final String SUBSCRIBE_TYPE_NORMAL = "1";
    public static final String SUBSCRIBE_TYPE_SALES = "2";

    @SerializedName("subscriptionType")
    public String mSubscriptionType = SUBSCRIBE_TYPE_NORMAL;

    @SerializedName("freeShow")
    public boolean mFreeShow;

    @SerializedName("freeCountdown")
    public long mFreeCountdown;

    /**
     * Has no SerializedName and must be set in System.currentTimeMillis milliseconds when
     * mFreeCountdown arrives; left at 0, the elapsed time spans the whole epoch and the offer
     * reads as over.
     */
    public long mUpdateTime;

    public boolean isInSales() {
        return mFreeShow && getRemainTime() > 0;
    }

    public long getRemainTime() {
        // A countdown of 60 with mUpdateTime 10500 ms ago gives 60 - 10 = 50, because the division
        // drops partial seconds.
        return mFreeCountdown - (System.currentTimeMillis() - mUpdateTime) / 1000;
    }

    @SerializedName("subscriptions")
    public List<SubGoodsResponse> mSubscriptionList;
}
