/*
 * No-op friend list callback, used where a fetched user's result is not needed.
 */
package com.cydelor.challenge.playland

import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.server.model.MatchUser

internal object EmptyMatchUserListener : UserManager.FriendListCallback {
    override fun onFriendsLoaded(list: List<MatchUser>?) {}
}
