/*
 * A GiftBean that also carries a uid, an order id, and a greeting mapped from the key comment.
 */
package com.cydelor.challenge.server.model;

import com.google.gson.annotations.SerializedName;
import com.cydelor.challenge.gift.GiftBean;

public class StrangerGift extends GiftBean {
    @SerializedName("uid")
    public String mUserId;

    @SerializedName("orderId")
    public String mOrderId;

    @SerializedName("comment")
    public String mGreeting;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        StrangerGift that = (StrangerGift) obj;
        // Compares only the three fields added here, not those inherited from GiftBean; an
        // instance missing any of them equals nothing but itself.
        return hasRequiredFields()
                && mUserId.equals(that.mUserId)
                && mOrderId.equals(that.mOrderId)
                && mGreeting.equals(that.mGreeting);
    }

    private boolean hasRequiredFields() {
        return mUserId != null && mOrderId != null && mGreeting != null;
    }
}
