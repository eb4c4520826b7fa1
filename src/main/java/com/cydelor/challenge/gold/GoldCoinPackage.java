package com.cydelor.challenge.gold;

import com.cydelor.challenge.gift.GiftBean;
import com.cydelor.challenge.subscription.SubsGoods;

import java.io.Serializable;

/**
 * Gold bag info, include the number of gold coins and relative skuId.
 */
public class GoldCoinPackage extends SubsGoods implements Serializable {

    /**
     * The number of gold coins for this gold bag
     */
    public long mGoldAmount;

    public String mGoldDesc;

    /**
     * The bean's price becomes the coin amount, and its goods id becomes the SKU.
     */
    public void assignment(GiftBean bean) {
        mProductId = bean.mGoodsId;
        mGoldAmount = bean.mPrice;
        mGoldDesc = bean.mGoodsName;

    }
}
