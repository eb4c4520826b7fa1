/*
 * Pairs a friend record with a user record and flattens both into one UserInListModel; the result
 * is null unless both halves are present.
 */
package com.cydelor.challenge.user

import java.io.Serializable

class FriendStatusResult : Serializable {
    var friendInfo: FriendInfoModel? = null
    var userInfo: UserInfoModel? = null

    fun toUserInListModel(): UserInListModel? {
        val user = userInfo
        val friend = friendInfo
        if (user == null || friend == null) {
            return null
        }
        val userInList = UserInListModel()
        userInList.userName = user.userName
        // gender and subType are asserted non-null, so a user record missing either throws here
        // instead of yielding null.
        userInList.gender = user.gender!!
        userInList.headImg = user.headImg
        userInList.uid = user.uid
        userInList.subType = user.subType!!
        userInList.friendState = friend.friendState
        userInList.isTop = friend.isTop
        userInList.status = friend.status
        userInList.beDelete = friend.beDelete
        userInList.isNew = friend.isNew
        userInList.friendType = friend.friendType
        userInList.createTime = friend.createTime
        return userInList
    }
    companion object {
        private const val serialVersionUID = 1L
    }
}
