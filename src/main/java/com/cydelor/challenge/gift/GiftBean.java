/*
 * Gift or goods entry that Gson maps from server JSON through the SerializedName keys. Its helpers
 * build local effect file paths from the goods id and classify the entry by goods type or by
 * matching the fixed activity id. getBody renders selected fields back into a JSON text body
 * together with an order id.
 */
package com.cydelor.challenge.gift;

import com.google.gson.annotations.SerializedName;
import com.cydelor.challenge.util.AppConfig;

import java.io.File;
import java.io.Serializable;

public class GiftBean implements Serializable {

    private static final long serialVersionUID = -6787700480452055968L;
    public static final String PARTY_GIFT_ID = "story_activity_2019";
    public static final int BADGE_HOT = 1;
    public static final int BADGE_NEW = 2;
    @SerializedName("goodsType")
    public int mGoodsType = 4;
    @SerializedName("tag")
    public int mBadgeType;
    @SerializedName("goodsNo")
    public String mGoodsId;
    @SerializedName("dynamicUrl")
    public String mEffectUrl;
    @SerializedName("firstImg")
    public String mStaticUrl;
    @SerializedName("goodsDesc")
    public String mGoodsName;
    @SerializedName("price")
    public int mPrice;
    @SerializedName("num")
    public int num;
    @SerializedName("lang")
    public String lang;
    @SerializedName("targetDesc")
    public String targetDesc;
    /**
     * Either JSON key fills this same field.
     */
    @SerializedName(value = "coupon", alternate = {"targetCoupon"})
    public String coupon;

    public String getStaticUrl() {
        return mStaticUrl;
    }

    /**
     * Resolves to RESOURCE_DIR/<goodsId>/data.json; isEffectExist checks only this file, not the
     * images folder beside it.
     */
    public String getEffectFile() {
        return AppConfig.StorageConfig.RESOURCE_DIR + File.separator + mGoodsId + File.separator
                + "data.json";
    }

    public String getEffectAssetsFolder() {
        return AppConfig.StorageConfig.RESOURCE_DIR + File.separator + mGoodsId + File.separator
                + "images";
    }

    public boolean isEffectExist() {
        return new File(getEffectFile()).exists();
    }

    public boolean isActivityGift() {
        return PARTY_GIFT_ID.equals(mGoodsId);
    }

    public boolean isGift() {
        return 4 == mGoodsType;
    }

    public String getBody(String orderId) {
        // Values are concatenated as-is inside quotes, so a null field appears as the quoted word
        // null; orderId is the only value not taken from this bean.
        return "{\"goodsNo\": \"" + mGoodsId + "\"," + "\"orderId\": \"" + orderId + "\","
                + "\"firstImg\": \"" + mStaticUrl + "\"," + "\"dynamicUrl\": \"" + mEffectUrl
                + "\"," + "\"goodsDesc\": \"" + mGoodsName + "\"," + "\"targetDesc\": \""
                + targetDesc + "\"," + "\"coupon\": \"" + coupon + "\"}";
    }
}
