/*
 * Product entry for the subscription price list, filled by Gson through the annotated keys or set
 * field by field, as SubscriptionActivity does for coin goods.
 */
package com.cydelor.challenge.subscription;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.cydelor.challenge.util.EmojiUtils;

import java.io.Serializable;

public class SubsGoods implements Serializable {

    public static final String GOODS_TYPE_GOLD_COIN = "goldCoin";

    private static final long serialVersionUID = 3381566311973808616L;

    @SerializedName("type")
    public String mType;
    @SerializedName("title")
    public String mTitle;
    @SerializedName("description")
    public String mDescription;
    @SerializedName("price")
    public String mPrice;
    @SerializedName("price_amount_micros")
    public long mPriceAmountMicros;
    @SerializedName("price_currency_code")
    public String mPriceCurrencyCode;
    @SerializedName("productId")
    public String mProductId;
    @SerializedName("subscriptionPeriod")
    public String mSubscriptionPeriod;
    @SerializedName("freeTrialPeriod")
    public String mFreeTrialPeriod;
    public String mPeriodCode;
    public String mFreePeriodCode;
    public int mPeriod;
    public int mTotalPeriod;
    public String mSave;
    public String mSaleLabel;
    public int mFreePeriod;
    public String mUnitPrice;
    public String mUnit;
    public String mSinglePrice;
    public String mUnitShort;
    public String mFreeUnit;
    public String mIntroduce;
    public String mIntroduceContent;
    public boolean mIsSelected;
    public int mPriority;
    @SerializedName("tag")
    public int tag;

    /**
     * Formats the price from the micros amount and the currency code through EmojiUtils, and falls
     * back to the raw mPrice string when that result is empty or when mPrice is "--".
     */
    public String getFixPrice() {
        String price =  EmojiUtils.formatPrice(mPriceAmountMicros, mPriceCurrencyCode);
        if (TextUtils.isEmpty(price) || "--".equals(mPrice)) {
            price = mPrice;
        }
        return price;
    }
}
