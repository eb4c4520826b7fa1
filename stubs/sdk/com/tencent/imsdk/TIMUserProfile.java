// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk;

/** A user's IM profile as TIMFriend gives it. */
public class TIMUserProfile {
    private final String nickName;
    private final int gender;
    private final String faceUrl;
    private final long birthday;
    private final long level;

    TIMUserProfile(String nickName, int gender, String faceUrl, long birthday, long level) {
        this.nickName = nickName;
        this.gender = gender;
        this.faceUrl = faceUrl;
        this.birthday = birthday;
        this.level = level;
    }

    public String getNickName() {
        return nickName;
    }

    public int getGender() {
        return gender;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public long getBirthday() {
        return birthday;
    }

    public long getLevel() {
        return level;
    }
}
