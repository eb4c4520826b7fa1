// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk.friendship;

import java.util.List;

/** Which users to check and how (1 = both ways). */
public class TIMFriendCheckInfo {
    private List<String> users;
    private int checkType;

    public void setUsers(List<String> users) {
        this.users = users;
    }

    public void setCheckType(int checkType) {
        this.checkType = checkType;
    }
}
