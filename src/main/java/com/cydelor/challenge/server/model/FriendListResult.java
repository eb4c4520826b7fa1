/*
 * Serializable list of friend entries with a timestamp and a flag that callers compare against the
 * two RESULT_FLAG constants.
 */
package com.cydelor.challenge.server.model;

import com.cydelor.challenge.user.UserInListModel;

import java.io.Serializable;
import java.util.List;

public class FriendListResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int RESULT_FLAG_HAS_NO = 0;
    public static final int RESULT_FLAG_HAS_LAST = 1;

    public long timeStamp;
    public List<UserInListModel> friendsList;
    public int flag;
}
