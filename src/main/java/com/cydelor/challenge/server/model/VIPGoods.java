/*
 * Gson model of a VIP goods entry; GoldGoods nests a list of these under the key vips.
 */
package com.cydelor.challenge.server.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VIPGoods implements Serializable {

    private static final long serialVersionUID = -3496272562680841042L;

    @SerializedName("id")
    public int mId;

    @SerializedName("goodsNo")
    public String mGoodsNo;

    @SerializedName("price")
    public int mPrice;

    /**
     * Keeps "D" when the data carries no period_code.
     */
    @SerializedName("period_code")
    public String mPeriodCode = "D";

    @SerializedName("num")
    public int mNum;

    @SerializedName("goodsType")
    public int mGoodsType;

    @SerializedName("goodsDesc")
    public String mGoodsDesc;

    @SerializedName("tag")
    public int tag;

    @SerializedName("isDelete")
    public int mIsDelete;

    @SerializedName("lang")
    public String mLang;

    @SerializedName("jump")
    public String mJump;

}
