package com.cydelor.challenge.user

import java.io.Serializable

/**
 * The user part of a friend status answer. gender and subType stay null when the server leaves
 * them out.
 */
class UserInfoModel : Serializable {
    var uid: String? = null
    var userName: String? = null
    var gender: Int? = null
    var headImg: String? = null
    var subType: Int? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
