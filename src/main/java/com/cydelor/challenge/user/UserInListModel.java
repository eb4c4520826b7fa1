/*
 * Holds a user as shown in a list, with friend state, status, deletion, pinning and unread fields.
 * Two predicates read friendState together with status, fromType and beDelete, and toMatchUser
 * copies the fields into a MatchUser.
 */
package com.cydelor.challenge.user;

import com.google.gson.annotations.SerializedName;
import com.cydelor.challenge.server.model.MatchUser;

import java.io.Serializable;

public class UserInListModel implements Serializable {

    private static long schemaVersion = 1;

    public String uid;
    public int type;
    public String userName;
    public long birthTime;
    public int gender;
    @SerializedName(alternate = "firstImg", value = "headImg")
    public String headImg;
    public long createTime;
    public long isNew;
    public int beDelete;
    public int status = 0;
    public int subType;
    public int isTop;
    public int id;
    public int friendType = 0;
    public int friendState;
    public int fromType;
    public int unRead;

    /**
     * True only when friendState is 2 with fromType 1, or friendState is 1 with status 1 or 2.
     */
    public boolean isCloseUser() {
        boolean getLikeSuc = false;
        if (friendState == 2) {
            if (fromType == 1) {
                getLikeSuc = true;
            }
        } else if (friendState == 1){
            if (status == 2 || status == 1) {
                getLikeSuc = true;
            }
        }
        return getLikeSuc;
    }

    // 关于灰显
    public boolean isDisable() {
        // Covers every case isCloseUser accepts, plus beDelete == 1 when friendState is 2 or 0.
        // Any friendState outside 0 to 2 is always disabled.
        if (friendState == 2) {
            if (fromType == 1) {
                return true;
            }
            // beDelete=1为另一端删除了
            if (beDelete == 1) {
                return true;
            }
        } else if (friendState == 1) {
            if (status == 2 || status == 1) {
                return true;
            }
        } else if (friendState == 0) {
            if (beDelete == 1) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Copies the fields one by one; unRead is not carried over.
     */
    public MatchUser toMatchUser() {
        MatchUser user = new MatchUser();
        user.friendState = friendState;
        user.isTop = isTop;
        user.userName = userName;
        user.gender = gender;
        user.headImg = headImg;
        user.uid = uid;
        user.birthTime = birthTime;
        user.createTime = createTime;
        user.status = status;
        user.type = type;
        user.beDelete = beDelete;
        user.fromType = fromType;
        user.isNew = isNew;
        user.subType = subType;
        user.friendType = friendType;
        user.id = id;
        return user;
    }

}
