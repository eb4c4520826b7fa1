/*
 * Gson model of a promotion entry whose identity is its id; the two local display flags take no
 * part in equality or hashing.
 */
package com.cydelor.challenge.server.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SalesPromotion implements Serializable {

    private static final long serialVersionUID = 2263966736585789891L;
    @SerializedName("id")
    public String mId;

    @SerializedName("title")
    public String mTitle;

    @SerializedName("subtitle")
    public String mSubtitle;

    @SerializedName("thumbnail")
    public String mThumbnail;

    @SerializedName("action")
    public String mAction;

    @SerializedName("type")
    public int mType;

    @SerializedName("message")
    public String mMessage;

    public boolean mShouldShow;
    public boolean mHasShown;

    /**
     * Two promotions are equal when their ids are equal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        SalesPromotion that = (SalesPromotion) object;
        return mId.equals(that.mId);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only mId, and a null id hashes to 0, so equal promotions fall
        // into the same bucket of hash-based collections.
        return mId != null ? mId.hashCode() : 0;
    }
}
