/*
 * Gson-mapped lottery summary holding the total reward count, the prizes as type and count pairs,
 * an uploadable flag, the latest winner and the draw deadline. The deadline is used as epoch
 * milliseconds: deadlineFormat turns it into an English month name plus a day of the month passed
 * through AppUtils for its suffix. Every class is Serializable with a fixed serialVersionUID.
 */
package com.cydelor.challenge.bean

import com.google.gson.annotations.SerializedName
import com.cydelor.challenge.util.AppUtils
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TheLotteryResult : Serializable {
    // 表示期间所有奖励的数量
    @SerializedName("sum")
    var mSum: Long = 0

    // 所有奖品，包含每种奖品的数量
    @SerializedName("list")
    var mList: List<Prize>? = null

    @SerializedName("uploadable")
    var mUploadable: Boolean = false

    // 最新中奖者
    @SerializedName("lastest")
    var mLatest: LatestBean? = null

    // 开奖日期
    @SerializedName("deadline")
    var mDeadline: Long = 0
        set(deadline) {
            field = deadline
        }

    val deadlineFormat: String
        get() {// 设置 Date 格式
            val monthFormat = SimpleDateFormat("MMMM", Locale.US)
            val dateFormat = SimpleDateFormat("d", Locale.US)
            // A deadline of 0 is treated as unset, so the current time is formatted instead. Both
            // formatters use the device's default time zone.
            val calendar = Date(if (mDeadline == 0L) System.currentTimeMillis() else mDeadline)
            val month = monthFormat.format(calendar)
            val day = dateFormat.format(calendar)
            // The day is formatted as text and parsed back into an int for the suffix helper. For
            // a deadline on the 21st, "d" gives "21", which is passed on as 21.
            return month + " " + AppUtils.getDayOfMonthWithSuffix(Integer.parseInt(day))
        }

    /**
     * Holds only the winner's account, which stays null when the JSON has no "account" field.
     */
    class LatestBean : Serializable {
        @SerializedName("account")
        var mAccount: String? = null
            set(account) {
                field = account
            }

        companion object {
            private const val serialVersionUID = -1L
        }
    }

    // 奖品 bean
    class Prize : Serializable {
        @SerializedName("type")
        var mType: Int = 0

        @SerializedName("count")
        var mCount: Int = 0

        companion object {
            private const val serialVersionUID = -1L

            /**
             * mType is compared with these codes. GRAND_PRIZE stands apart from the 1 to 7
             * sequence.
             */
            const val FIRST_PRIZE = 1
            const val SECOND_PRIZE = 2
            const val THIRD_PRIZE = 3
            const val FOURTH_PRIZE = 4
            const val FIFTH_PRIZE = 5
            const val SIXTH_PRIZE = 6
            const val SEVENTH_PRIZE = 7
            const val GRAND_PRIZE = 100
        }
    }

    companion object {
        private const val serialVersionUID = 3792609770521583966L
    }
}
