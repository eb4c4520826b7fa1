/*
 * Generic envelope that Gson fills from API replies: message comes from message, msg or m, code
 * from c, and the payload of type T from d.
 */
package com.cydelor.challenge.server.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Calling API data structure.
 */
public class BaseResponseModel<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName(value = "message", alternate = {"msg", "m"})
    public String message;
    @SerializedName("c")
    public int code;
    @SerializedName("d")
    public T data;
}
