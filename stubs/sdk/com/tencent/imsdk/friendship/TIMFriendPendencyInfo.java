// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk.friendship;

/** A friend request (named by TIMFriendshipListener; this stand-in reports none). */
public class TIMFriendPendencyInfo {
}
