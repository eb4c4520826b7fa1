/*
 * Holds one ranking from the server: entries under "ranks", a "countdown" value and a type, which
 * Gson maps by field name.
 */
package com.cydelor.challenge.rank;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RankTypeModel implements Serializable {
    public static final int RANK_TYPE_RICH = 1;
    public static final int RANK_TYPE_CHARM = 0;

    @SerializedName("ranks")
    public List<RankModel> rankModel;

    public int type;

    @SerializedName("countdown")
    public int countdown;
}
