package com.cydelor.login.server;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Response of the login server, the same {c, d, m} structure as the app's BaseResponseModel.
 */
public class UserBaseModel<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName(value = "message", alternate = {"msg", "m"})
    public String message;
    @SerializedName("c")
    public int code;
    @SerializedName("d")
    public T data;
}
