// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk.friendship;

import com.tencent.imsdk.TIMSNSChangeInfo;

import java.util.List;

/** Friend-list events; this stand-in keeps no IM friend list, so it is never called. */
public interface TIMFriendshipListener {
    void onAddFriends(List<String> users);

    void onDelFriends(List<String> users);

    void onFriendProfileUpdate(List<TIMSNSChangeInfo> changeInfos);

    void onAddFriendReqs(List<TIMFriendPendencyInfo> reqs);
}
