/*
 * Gson maps the JSON keys male, female and other onto three integer counts.
 */
package com.cydelor.challenge.server.model;

import com.google.gson.annotations.SerializedName;

public class GenderCounts {
    @SerializedName("male")
    public int maleCount;
    @SerializedName("female")
    public int femaleCount;
    @SerializedName("other")
    public int otherCount;
}
