// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk.friendship;

import com.tencent.imsdk.TIMUserProfile;

import java.util.List;
import java.util.Map;

/** A friend entry: who, when (s) and how added, custom fields (bytes), groups, and the friend's profile. */
public class TIMFriend {
    private final String identifier;
    private final long addTime;
    private final String addSource;
    private final Map<String, byte[]> customInfo;
    private final List<String> groupNames;
    private final TIMUserProfile timUserProfile;

    /** Made by TIMFriendshipManager.getFriendList from the server's friend list. */
    public TIMFriend(String identifier, long addTime, String addSource, Map<String, byte[]> customInfo,
                     List<String> groupNames, TIMUserProfile timUserProfile) {
        this.identifier = identifier;
        this.addTime = addTime;
        this.addSource = addSource;
        this.customInfo = customInfo;
        this.groupNames = groupNames;
        this.timUserProfile = timUserProfile;
    }

    public String getIdentifier() {
        return identifier;
    }

    public long getAddTime() {
        return addTime;
    }

    public String getAddSource() {
        return addSource;
    }

    public Map<String, byte[]> getCustomInfo() {
        return customInfo;
    }

    public List<String> getGroupNames() {
        return groupNames;
    }

    public TIMUserProfile getTimUserProfile() {
        return timUserProfile;
    }
}
