/*
 * Holds a party lottery round's result: the round info, counts, amounts, the lucky number, the win
 * flag and per-user ticket counts, all Serializable so the whole object can be serialized.
 */
package com.cydelor.challenge.party

import java.io.Serializable

class PartyModelResult : Serializable {
    var info: PartyInfo? = null
    var number = 0
    var times = 0
    var luckyAmount: Long = 0
    var total: Long = 0
    var luckyPersons = 0
    /**
     * Defaults to an empty string, unlike info and users, which default to null.
     */
    var luckyNumber: String = ""
    var special: Long = 0
    var task = 0
    var win = false
    var users: List<TicketsUserInfo>? = null

    class PartyInfo : Serializable {
        var id: Long = 0
        var state = 0
        var remain: Long = 0
        var open: Long = 0


        companion object {
            private val serialVersionUID = 1L
        }
    }

    class TicketsUserInfo : Serializable {
        var count = 0
        var name = ""

        companion object {
            private val serialVersionUID = 1L
        }
    }

    companion object {
        private val serialVersionUID = 1L
        /**
         * The codes run from 1 to 5 in the order of a round's progress; 0 matches none of them.
         */
        const val PARTY_STATUS_READY = 1 //回合 未开始抽奖
        const val PARTY_STATUS_ING = 2 //抽奖中
        const val PARTY_STATUS_WAITING_OPEN = 3 //等待开奖
        const val PARTY_STATUS_OPEN = 4 //已开奖
        const val PARTY_STATUS_OVER = 5 //已结束
    }
}
