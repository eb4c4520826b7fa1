/*
 * Subscription description parsed by Gson and passed around as Serializable, holding a discount
 * and a label code that takes one of the two label constants declared below.
 */
package com.cydelor.challenge.subscription;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SubsDescription implements Serializable {

    /**
     * Best value
     */
    public static final int LABEL_BEST_VALUE = 1;
    /**
     * Most popular
     */
    public static final int LABEL_POPULAR = 2;

    private static final long serialVersionUID = -2672045833110218964L;

    @SerializedName("discount")
    public int mDiscount;
    /**
     * @see #LABEL_BEST_VALUE
     * @see #LABEL_POPULAR
     */
    @SerializedName("label")
    public int mLabel;
}
