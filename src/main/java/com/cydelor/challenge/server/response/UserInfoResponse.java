/*
 * Gson maps the JSON keys userName and headImg onto the user name and avatar fields.
 */
package com.cydelor.challenge.server.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserInfoResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("userName")
    public String mUserName;
    @SerializedName("headImg")
    public String mAvatar;
}
