/*
 * Shows a full-screen dialog that plays a Lottie animation and displays a coupon code, and taps
 * outside it do not close it. Its two buttons log a "lottery_code_click" event tagged "ok" or
 * "detail" and close the dialog, and the detail button also opens the party. Views are bound in
 * onCreate, so showCoupon calls super.show() first, which runs onCreate on the first display
 * before the coupon text and animation are touched.
 */
package com.cydelor.challenge.party.lottery

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.cydelor.challenge.ChallengeRouter
import com.cydelor.challenge.ChallengeSdk
import com.cydelor.challenge.R
import com.cydelor.challenge.util.AppUtils
import com.cydelor.challenge.widget.dialog.FullScreenDialog
import com.cydelor.common.utils.LogUtils

class LotteryGiftDialog(context: Context) : FullScreenDialog(context) {
    lateinit var lotteryAnimation: LottieAnimationView
    lateinit var couponText: TextView
    lateinit var okText: TextView
    lateinit var detailText: TextView

    /**
     * The constructor context is kept so routing and resizing can use it, including after the
     * dialog has been dismissed.
     */
    val appContext: Context

    init {
        this.appContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_lottery_gift)
        setCanceledOnTouchOutside(false)

        lotteryAnimation = findViewById(R.id.lottie_lottery)
        couponText = findViewById(R.id.tv_coupon)
        okText = findViewById(R.id.tv_ok)
        detailText = findViewById(R.id.tv_detail)
        okText.setOnClickListener {
            val params = HashMap<String, String>()
            params["button"] = "ok"
            ChallengeSdk.trackEventMap("lottery_code_click", params)
            dismiss()
        }
        detailText.setOnClickListener {
            val params = HashMap<String, String>()
            params["button"] = "detail"
            ChallengeSdk.trackEventMap("lottery_code_click", params)
            dismiss()
            // The dialog is dismissed first, then openParty is called with the context the
            // dialog was built with.
            ChallengeRouter.openParty(appContext)
        }
        AppUtils.resizeByScreenWidth(appContext, lotteryAnimation, 360, 420)
    }

    fun showCoupon(coupon: String) {
        super.show()
        LogUtils.log("LotteryGiftDialog:", coupon)
        couponText.text = coupon
        // Each call replaces the coupon text and starts the animation from show.
        lotteryAnimation.playAnimation()
    }
}
