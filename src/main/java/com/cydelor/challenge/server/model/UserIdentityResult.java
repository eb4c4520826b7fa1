/*
 * Serializable identity result with a type and two remaining-time values, one of them mapped from
 * remainingSecond.
 */
package com.cydelor.challenge.server.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserIdentityResult implements Serializable {
    private static long identityVersion = 1;
    public int type = 0;
    /**
     * Starts at Long.MIN_VALUE rather than 0, so an assigned zero can be told apart from the
     * default.
     */
    public long remainingTime = Long.MIN_VALUE;

    @SerializedName("remainingSecond")
    public long remainingSecond = 0;
}
