// Stand-in for the Facebook SDK's GraphRequest: answers the "me" request from the account in the sign-in settings file.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private String version;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * The version is stored but never read here, while the real request puts it in the Graph API
     * path.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers on the main thread, as the real request's callback runs there.
     */
    public void executeAsync() {
        // No network request is made, and the answer comes from the sign-in settings file rather
        // than the Graph API.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                String error;
                try {
                    me = me();
                    error = me == null ? "Invalid OAuth access token" : null;
                } catch (JSONException e) {
                    error = e.getMessage();
                }
                callback.onCompleted(me, new GraphResponse(me, error));
            }
        });
    }

    /**
     * The account's public fields, limited to those asked for in "fields"; null when the token
     * is not the account's.
     */
    private JSONObject me() throws JSONException {
        Properties account = FacebookActivity.readAccount();
        if (account == null || accessToken == null
                || !account.getProperty("id").equals(accessToken.getUserId())
                || !account.getProperty("token", "").equals(accessToken.getToken())) {
            return null;
        }
        String name = account.getProperty("name", "").trim();
        int space = name.indexOf(' ');
        JSONObject all = new JSONObject();
        all.put("id", account.getProperty("id"));
        all.put("name", name);
        all.put("first_name", space < 0 ? name : name.substring(0, space));
        all.put("last_name", space < 0 ? "" : name.substring(space + 1).trim());
        String email = account.getProperty("email", "");
        if (!email.isEmpty()) {
            all.put("email", email);
        }
        String photo = account.getProperty("photo", "");
        if (!photo.isEmpty()) {
            all.put("picture", new JSONObject().put("data", new JSONObject().put("url", photo)));
        }
        String fields = parameters.getString("fields");
        // Without "fields" this stub returns every field it has, while the Graph API's me request
        // then gives only id and name.
        if (fields == null) {
            return all;
        }
        List<String> asked = Arrays.asList(fields.split(","));
        JSONObject me = new JSONObject();
        for (String field : asked) {
            String key = field.trim();
            if (all.has(key)) {
                me.put(key, all.get(key));
            }
        }
        return me;
    }
}
