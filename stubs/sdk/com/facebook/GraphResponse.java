// Stand-in for the Facebook SDK's GraphResponse: the answer to a Graph request, or its error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    @Override
    public String toString() {
        return error != null ? "{GraphResponse error: " + error + "}" : "{GraphResponse " + jsonObject + "}";
    }
}
