/*
 * Gson model of a consumption response that maps the JSON keys goodsNo, status, price and time
 * onto prefixed fields.
 */
package com.cydelor.challenge.server.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Json parse from server
 */
public class ConsumeResult implements Serializable {
    /**
     * mStatus is compared against these codes; any other received value matches none of them.
     */
    public static final int STATUS_CODE_FAIL = 0;
    public static final int STATUS_CODE_SUCCESS = 1;
    public static final int STATUS_CODE_OVERRUNS = 2;
    public static final int STATUS_CODE_HAS_DONE = 3;

    private static final long serialVersionUID = 7714666463106866321L;
    @SerializedName("goodsNo")
    public String mGoodsNo;
    @SerializedName("status")
    public int mStatus;
    @SerializedName("price")
    public int mPrice;
    @SerializedName("time")
    public int mTime;
}
