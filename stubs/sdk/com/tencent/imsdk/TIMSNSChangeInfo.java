// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk;

/** A friend's profile change (named by TIMFriendshipListener; this stand-in reports none). */
public class TIMSNSChangeInfo {
}
