/*
 * Gson model of a goods entry that maps server keys onto prefixed fields and nests a list of
 * VIPGoods under the key vips.
 */
package com.cydelor.challenge.server.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class GoldGoods implements Serializable {

    private static final long serialVersionUID = 1160127072614131790L;
    @SerializedName("id")
    public int mId;

    @SerializedName("goodsNo")
    public String mGoodsNo;

    @SerializedName("price")
    public int mPrice;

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

    /**
     * A ready-made display string, kept separate from the integer mPrice.
     */
    @SerializedName("showPrice")
    public String mDisplayPrice;

    @SerializedName("vips")
    public ArrayList<VIPGoods> mVIPList;
}
