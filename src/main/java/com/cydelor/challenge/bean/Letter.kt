/*
 * A serializable message record whose uid must be set before it is read, while its text fields
 * default to empty strings.
 */
package com.cydelor.challenge.bean

import java.io.Serializable

open class Letter : Serializable {
    lateinit var uid: String
    var msg: String = ""
    var msgId: String = ""
    var note: String = ""
    var lang: String = ""

    companion object {
        private const val serialVersionUID = 1L
    }
}
