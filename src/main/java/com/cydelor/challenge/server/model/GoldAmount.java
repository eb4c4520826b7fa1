/*
 * Serializable wrapper for one gold amount, mapped from the JSON key amount or read from an
 * Android Parcel.
 */
package com.cydelor.challenge.server.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GoldAmount implements Serializable {

    private static final long serialVersionUID = 3361400500989545863L;
    @SerializedName("amount")
    public double mAmount;

    /**
     * Reads exactly one double, so the writer must have put the amount as a double at the parcel's
     * current position.
     */
    protected GoldAmount(Parcel in) {
        mAmount = in.readDouble();
    }

}
