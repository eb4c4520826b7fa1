/*
 * Carries the user data that the login endpoint returns. Gson fills it from the JSON keys matching
 * each field or its SerializedName, and the class is Serializable.
 */
package com.cydelor.login.server;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LoginResultModel implements Serializable {

    /**
     * 序列化id
     */
    private static final long serialVersionUID = 1L;

    /**
     * 用户的id
     */
    public String uid = "";

    /**
     * 用户的token
     */
    public String token = "";

    public String headImg = "";

    public String userName = "";

    public int gender;

    /**
     * Gson keeps this default when the key is absent, so Long.MIN_VALUE marks a missing birth
     * time.
     */
    public long birthTime = Long.MIN_VALUE;

    @SerializedName("age")
    public int age;

    @SerializedName("firstImg")
    public String firstImg = "";

    /**
     * Reads the JSON key ifNewUser; without the annotation Gson would look for isNewUser.
     */
    @SerializedName("ifNewUser") public boolean isNewUser;//是否是新用户

    public int type;

    @SerializedName("fromType") public int fromType;

}
