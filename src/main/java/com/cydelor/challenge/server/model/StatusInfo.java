/*
 * Gson maps the JSON key status onto one integer field.
 */
package com.cydelor.challenge.server.model;

import com.google.gson.annotations.SerializedName;

public class StatusInfo {
    @SerializedName("status")
    public int status;
}
