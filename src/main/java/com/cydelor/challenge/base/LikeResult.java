package com.cydelor.challenge.base;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * This class is for the result of users' liking
 */
public class LikeResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The extra purchased likes remaining for the current user
     */
    public int buyRemain = 0;

    /**
     * The like limit, serialized as "limit"
     */
    @SerializedName("limit")
    public int limitCount = 0;

    public long ttl;

    /**
     * TRUE if both users matched each other
     */
    public boolean isMatched;

    /**
     * The timestamp of the match
     */
    public long matchTimestamp = -1;

    /**
     * The remaining likes for the current user
     */
    public int remain;
}
