/*
 * Holds one user's entry in a ranking. Gson fills it and accepts either of two JSON keys for the
 * image, the value and the rank, and rankType sets how the entry is classified.
 */
package com.cydelor.challenge.rank;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RankModel implements Serializable {
    private static final long serialVersionUID = 1L;
    @SerializedName(value = "firstImg", alternate = "headImg")
    public String userImage;
    @SerializedName("userName")
    public String userName;
    @SerializedName(value = "reward", alternate = "score")
    public double rankValue;

    @SerializedName(value = "rank", alternate = "ranking")
    public int rankId;
    /**
     * 1, 2, 3, 7: rich ranks; 4, 5, 6, 8: charm ranks; 9: weekly; 10: star wall.
     */
    @SerializedName("rankType")
    public int rankType;

    @SerializedName("uid")
    public String uid;

    /**
     * The int value widens to double; userImage and uid stay null.
     */
    public RankModel(String userName, int rankValue, int rankId, int type) {
        this.userName = userName;
        this.rankValue = rankValue;
        this.rankId = rankId;
        this.rankType = type;
    }

    /**
     * Types 9 and 10 satisfy neither isCharm nor isRich.
     */
    public boolean isCharm() {
        return rankType == 4 || rankType == 5 || rankType == 6 || rankType == 8;
    }

    public boolean isRich() {
        return rankType == 1 || rankType == 2 || rankType == 3 || rankType == 7;
    }
}
