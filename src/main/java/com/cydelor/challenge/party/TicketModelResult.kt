/*
 * Serializable coupon page: total is the server-side coupon count, coupon holds this page's
 * entries with text content.
 */
package com.cydelor.challenge.party

import java.io.Serializable

class TicketModelResult : Serializable {

    var total: Int = 0
    var coupon: List<TicketModel> = ArrayList()

    class TicketModel : Serializable {
        companion object {

            private const val serialVersionUID = 1L
        }

        var content: String = ""
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
