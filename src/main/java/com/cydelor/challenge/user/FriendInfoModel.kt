/*
 * Serializable holder for a friend relationship's numeric flags and creation time, copied into
 * UserInListModel by FriendStatusResult.
 */
package com.cydelor.challenge.user

import java.io.Serializable

class FriendInfoModel : Serializable{
    var friendState: Int = 0
    var isTop = 0
    var status = 0
    var beDelete = 0
    var isNew: Long = 0
    var friendType = 0
    var createTime: Long = 0

    companion object {

        private const val serialVersionUID = 1L
    }
}
