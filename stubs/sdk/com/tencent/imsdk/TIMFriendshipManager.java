// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk;

import com.google.gson.JsonObject;
import com.tencent.imsdk.friendship.TIMFriend;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The login user's IM friend list and IM profile (Tag_Profile_IM_* items), kept by the server. */
public class TIMFriendshipManager {
    private static final TIMFriendshipManager INSTANCE = new TIMFriendshipManager();

    public static TIMFriendshipManager getInstance() {
        return INSTANCE;
    }

    /** Stores the items (strings and numbers) as the login user's IM profile. */
    public void modifySelfProfile(HashMap<String, Object> profile, TIMCallBack cb) {
        JsonObject items = new JsonObject();
        for (Map.Entry<String, Object> e : profile.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Number) {
                items.addProperty(e.getKey(), (Number) v);
            } else if (v != null) {
                items.addProperty(e.getKey(), v.toString());
            }
        }
        TIMManager.getInstance().modifyProfile(items, cb);
    }

    /** The login user's friends as the server keeps them (the backend adds them, e.g. on a match). */
    public void getFriendList(TIMValueCallBack<List<TIMFriend>> cb) {
        TIMManager.getInstance().friends(cb);
    }
}
