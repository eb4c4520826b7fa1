/*
 * Runs a lottery-style party screen: it fetches the current user's activity record from the
 * server, caches it in `result`, and redraws the countdown, prize panel, winner ticker and main
 * action button to match the record's `state`. `loadActivityData` is the entry point for data; its
 * success callback copies the remaining share and task counts into `UserManager`'s `challengeInit`
 * and calls `initData`, which sets up each state's views and click handlers. `refreshButtonState`
 * later redraws only the button from those shared counts, and the reward-ad listener calls it too.
 * A one-second `Runnable` ticks `remainMillis` down and schedules a reload near zero; `onResume`
 * restarts it and `onPause` stops it.
 */
package com.cydelor.challenge.party

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.challenge.ChallengeRouter
import com.cydelor.challenge.R
import com.cydelor.challenge.ad.RewardAdController
import com.cydelor.challenge.base.ActivityLauncher
import com.cydelor.challenge.base.BaseActivity
import com.cydelor.challenge.base.BaseActivityInfo
import com.cydelor.challenge.base.ResponseCallback
import com.cydelor.challenge.base.WebViewActivity
import com.cydelor.challenge.data.ChallengePrefs
import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.server.ServerApiFactory
import com.cydelor.challenge.server.response.BaseResponseModel
import com.cydelor.challenge.util.ChatTimeUtils
import com.cydelor.challenge.util.PackageHelper
import com.cydelor.challenge.util.ToastUtils
import com.cydelor.challenge.util.ViewAnimations
import com.cydelor.challenge.widget.ScrollingTextView
import com.cydelor.common.utils.CollectionUtils
import com.cydelor.common.utils.UIUtils
import com.cydelor.login.LoginManager2
import com.cydelor.login.server.LoginResultModel
import com.cydelor.login.thirdLogin.LoginCallback
import com.cydelor.login.thirdLogin.UserInfoFromThirdPart
import java.util.Locale

/**
 * Holds the fetched record in `result`, the countdown value and its runnable, the finger-animation
 * cycle counter and a lazily built ad controller; every view is looked up again by id each time it
 * is touched.
 */
class PartyActivity : BaseActivity<BaseActivityInfo>() {

    /**
     * Null until the first successful fetch; `initData`, `refreshButtonState`, `showBonusPanel`
     * and `showWinnerTips` all return early or hide content while it is null.
     */
    private var result: PartyModelResult? = null
    /**
     * Created in `initViews` before the span-size lookup can run, which is why the lookup
     * dereferences it with `!!`.
     */
    private var adapter: TicketAdapter? = null
    /**
     * Built once by `initAdLoader` and destroyed in `onPause` only when the activity is finishing.
     */
    private var adLoader: RewardAdController? = null
    override fun initLayout() {
        setContentView(R.layout.activity_party)
    }

    /**
     * The guidance check runs first, so a user who still needs guidance is sent there and the
     * method returns false even when logged in; otherwise it returns false only when there is no
     * current user.
     */
    override fun isValidIntent(): Boolean {
        if (ChallengePrefs.shouldShowPartyGuidance(this)) {
            openPartyGuidance()
            return false
        } else {
            return if (UserManager.getInstance().currentUser == null) {
                false
            } else true
        }
    }

    private fun openPartyGuidance() {
        ChallengeRouter.openPartyGuidance(this, 4133)
    }


    /**
     * Wires the four header buttons with their tracking events, starts the data request, sets up
     * the ticket grid and then prepares the ad loader.
     */
    override fun initViews() {
        ChallengeRouter.trackEvent("lottery_main_show")
        findViewById<ImageView>(R.id.sc_iv_close).setOnClickListener {
            onBackPressed()
            ChallengeRouter.trackEventWithExtras("lottery_main_click", "button", "return")
        }
        findViewById<ImageView>(R.id.sc_iv_help).setOnClickListener {
            ChallengeRouter.trackEventWithExtras(
                "lottery_main_click",
                "button",
                "help"
            )
            openHomePage()
        }
        findViewById<ImageView>(R.id.sc_iv_share).setOnClickListener {
            ChallengeRouter.trackEventWithExtras(
                "lottery_main_click",
                "button",
                "share"
            )
            openLotteryShare()
        }
        findViewById<ImageView>(R.id.iv_image_receive_gift).setOnClickListener {
            openGiftReceive()
            ChallengeRouter.trackEventWithExtras(
                "lottery_main_click",
                "button",
                "receive"
            )
        }
        // The request is started before the adapter exists; `initData` sets no adapter data, so
        // this order does not affect the grid.
        loadActivityData()

        adapter = TicketAdapter(this)
        val layoutManager = GridLayoutManager(this, 3)
        // Three columns; an item whose view type is 0 takes all 3 spans as a full-width row, and
        // any other type fills one cell.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {

            override fun getSpanSize(position: Int): Int {
                return if (adapter!!.getItemViewType(position) == 0) 3 else 1
            }
        }
        findViewById<RecyclerView>(R.id.rcv_my_lottery_list).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rcv_my_lottery_list).adapter = adapter

        // Runs after `loadActivityData` is called, but it reads counts from `challengeInit` as
        // they stand at this moment, before this screen's response has updated them.
        initAdLoader()
    }

    private fun openGiftReceive() {
        ChallengeRouter.openMatchWinkTab(this)
    }

    /**
     * Does nothing when there is no user or the activity is finishing, so a reload queued from the
     * countdown or after auto-login is dropped once the screen closes.
     */
    private fun loadActivityData() {
        if (UserManager.getInstance().currentUser != null && !isFinishing) {

            val userUid = UserManager.getInstance().currentUser.uid
            // The path becomes "/activity/<uid>/2019"; `buildApiUrl` turns it into the signed
            // value passed as the last argument, and the device's language code is sent alongside
            // it.
            val packageId = 2019
            val url =
                String.format(Locale.US, "/activity/%s/%s", userUid, packageId)
            val signurl = UserManager.buildApiUrl(url)
            val language = Locale.getDefault().language
            val call =
                ServerApiFactory.getApi().getActivityDetail(userUid, packageId, language, userUid, signurl)
            call.enqueue(object : ResponseCallback<BaseResponseModel<PartyModelResult>>() {
                override fun onSuccess(response: BaseResponseModel<PartyModelResult>) {
                    if (isFinishing) {
                        return
                    }
                    // The counts are stored in the shared `challengeInit` rather than in `result`,
                    // because the button logic and the ad loader read them from there.
                    result = response.data
                    UserManager.getInstance().challengeInit.activity2019Times = response.data.times
                    UserManager.getInstance().challengeInit.activity2019TaskRemain = response.data.task
                    initData()
                }

                // Transport or parse failures only show a retry toast; `result` keeps its previous
                // value and the screen is not redrawn.
                override fun onFail(code: Int, errorMsg: String) {
                    ToastUtils.showShort(this@PartyActivity, R.string.toast_network_error_and_retry)
                }

                override fun onOtherCode(response: BaseResponseModel<PartyModelResult>) {
                    // Code 301 triggers an automatic login, and only a successful login repeats
                    // the request; cancel, error and third-party-info callbacks do nothing, so the
                    // screen stays as it was.
                    if (response.code == 301) {
                        LoginManager2.autoLogin(this@PartyActivity, object : LoginCallback {
                            override fun onLoginSuccess(loginResultModel: LoginResultModel, loginNew: Boolean) {
                                loadActivityData()
                            }

                            override fun onCancel() {

                            }

                            override fun onError(errorCode: Int, message: String) {

                            }

                            override fun onUserInfo(userInfoFromThirdPart: UserInfoFromThirdPart) {

                            }
                        }, PackageHelper.detectPackageType())
                    } else {
                        ToastUtils.showShort(this@PartyActivity, R.string.toast_network_error_and_retry)
                    }
                }
            })
        }
    }

    /**
     * Opens the help page in the in-app web view with a localized title and a fixed request code.
     */
    private fun openHomePage() {
        val title =
            UIUtils.getString(
                this@PartyActivity,
                R.string.sc_lottery_home_title
            )
        WebViewActivity.start(
            this@PartyActivity,
            title,
            "http://party.example/activity/2019-new-year/index.html",
            4113
        )
    }

    private fun openLotteryShare() {
        LotteryShareActivity.Launcher.start(this)
    }

    /**
     * Builds the tick runnable only once and reuses it; removing any pending copy before posting
     * keeps more than one tick chain from running, even when `updateCountDown` and `onResume` both
     * call this.
     */
    private fun startCountDown() {
        if (countDownTask == null) {
            countDownTask = Runnable {
                if (!isFinishing) {
                    // Each tick subtracts one and reschedules itself 1000 ms later, so the value
                    // counts ticks. The first tick is posted at once, so a start value of 3 first
                    // displays `splitDuration(2)`.
                    remainMillis--
                    if (remainMillis > 0) {
                        // 有多于1秒，继续uodate
                        val data: Array<String> = ChatTimeUtils.splitDuration(remainMillis)
                        val dayView =
                            findViewById<TextView>(R.id.tv_count_down_days)
                        dayView.text = data[0]
                        val hourView =
                            findViewById<TextView>(R.id.tv_count_down_hours)
                        hourView.text = data[1]
                        val minuteView =
                            findViewById<TextView>(R.id.tv_count_down_minutes)
                        minuteView.text = data[2]
                        val secondView =
                            findViewById<TextView>(R.id.tv_count_down_seconds)
                        secondView.text = data[3]
                        UIUtils.postDelayed(countDownTask, 1000)
                    } else {
                        // Once the value reaches 0 or below, the display is reset to zeros and no
                        // further tick is posted. Starting from 0, as `onResume` can do before any
                        // data arrives, the first tick goes to -1 and just shows zeros.
                        updateCountDown(0)
                    }
                    // Checked after the decrement, so the reload is queued on the tick that leaves
                    // 1. From 3: the ticks show 2, then show 1 and queue the reload for 2 s later,
                    // then reach 0 and zero the display.
                    if (remainMillis == 1L)
                    // 倒计时将结束时重新加载活动数据
                        UIUtils.postDelayed(Runnable { loadActivityData() }, 2000)
                }
            }
        }
        UIUtils.removeCallbacks(countDownTask)
        UIUtils.post(countDownTask)
    }

    /**
     * Called after each successful fetch and possibly by the base class; with no data yet it
     * returns without touching the views.
     */
    override fun initData() {
        if (result == null) {
            return
        }

        // States 1 to 5 each get their own layout. A null `info` or any other state value matches
        // no branch, so the views keep whatever they showed before.
        when (result!!.info?.state) {
            1 -> {
                showWinnerTips(false)
                showBonusPanel(false)
                (findViewById<TextView>(R.id.tv_send_gift_btn)).text = "Waiting ..."
                (findViewById<TextView>(R.id.tv_send_gift_btn)).isEnabled = false
                (findViewById<ImageView>(R.id.iv_image_receive_gift)).visibility = View.GONE
                // 显示倒计时
                if (result!!.info != null) {
                    // A positive `remain` starts the ticking countdown, and a positive `open`
                    // shows the bonus open time.
                    updateCountDown(result!!.info!!.remain)
                    showBonusOpenTime(result!!.info!!.open)
                } else {
                    updateCountDown(0)
                }
            }
            // State 2 is the only state that shows the winner ticker and the gift-receive entry.
            2 -> {
                // 显示中奖者信息
                showWinnerTips(true)
                showBonusPanel(false)
                // 显示倒计时
                if (result!!.info != null) {
                    updateCountDown(result!!.info!!.remain)
                    showBonusOpenTime(result!!.info!!.open)
                } else {
                    updateCountDown(0)
                }
                // 显示按钮
                refreshButtonState()
                // The counts are read at click time, so the same listener works after the ad flow
                // changes them. With no shares and no ad tasks left the click does nothing;
                // `refreshButtonState` disables the button in that case.
                findViewById<TextView>(R.id.tv_send_gift_btn).setOnClickListener {
                    if (UserManager.getInstance().challengeInit.activity2019Times > 0) {
                        // 直接分享
                        shareToFriend()
                    } else {
                        if (UserManager.getInstance().challengeInit.activity2019TaskRemain > 0) {
                            // 开始广告
                            startAdLoading()
                        }
                    }
                }
                (findViewById<ImageView>(R.id.iv_image_receive_gift)).visibility = View.VISIBLE
                // The badge shows `dailyFreeTimes`; `onResume` refreshes it as well.
                updateGiftBadge(UserManager.getInstance().dailyFreeTimes)
            }
            3 -> {
                showWinnerTips(false)
                showBonusPanel(false)
                refreshButtonState()
                (findViewById<ImageView>(R.id.iv_image_receive_gift)).visibility = View.GONE

                // 显示倒计时
                if (result!!.info != null) {
                    updateCountDown(result!!.info!!.remain)
                    showBonusOpenTime(result!!.info!!.open)
                } else {
                    updateCountDown(0)
                }
            }
            // `showBonusOpenTime(0)` swaps the open-time line for the result label, and the bonus
            // panel switches to the lucky number.
            4 -> {
                showWinnerTips(false)
                // 显示最终结果
                updateCountDown(0)
                showBonusPanel(true)
                showBonusOpenTime(0)
                // 显示按钮
                refreshButtonState()
                // 绑定发送按钮事件
                findViewById<TextView>(R.id.tv_send_gift_btn).setOnClickListener {
                    // Reads `result` when the click happens, so a later fetch that replaces
                    // `result` changes which result screen opens.
                    if (result!!.win) {
                        openWinResult()
                    } else {
                        openLoseResult()
                    }
                }
                (findViewById<ImageView>(R.id.iv_image_receive_gift)).visibility = View.GONE
            }
            // Only a toast is shown here; the screen closes 1500 ms later, so the toast has time
            // to appear before `finish()`.
            5 -> {
                // 直接finish掉，弹出toast
                ToastUtils.showShort(
                    this,
                    UIUtils.getString(this, R.string.sc_party_toast_game_over)
                )
                UIUtils.postDelayed(Runnable { finish() }, 1500)
            }
        }

    }

    /**
     * Count of ticks left; it is set only by `updateCountDown` with a positive value, decremented
     * by the tick runnable, and survives pause and resume.
     */
    private var remainMillis: Long = 0
    private var countDownTask: Runnable? = null

    /**
     * Counts completed finger-animation cycles; it only grows, and `startFingerAnimation` uses it
     * modulo 8.
     */
    private var animationStep: Int = 0

    /**
     * Returns at once if the controller already exists, so the listener is attached only once. It
     * preloads an ad only when no shares are left and ad tasks remain.
     */
    private
    fun initAdLoader() {

        if (adLoader != null) {
            return
        }
        adLoader = RewardAdController()

        adLoader!!.listener = object : RewardAdController.Listener {
            // Hides and stops the spinner that `startAdLoading` showed, then redraws the button,
            // which `startAdLoading` left blank, from the current counts.
            override fun onResult(success: Boolean) {
                findViewById<ImageView>(R.id.iv_ad_loading).clearAnimation()
                findViewById<ImageView>(R.id.iv_ad_loading).visibility = View.GONE
                refreshButtonState()
            }

            // Does the same cleanup as a result, plus a failure toast, so the button never stays
            // blank.
            override fun onFailed() {
                findViewById<ImageView>(R.id.iv_ad_loading).clearAnimation()
                findViewById<ImageView>(R.id.iv_ad_loading).visibility = View.GONE
                ToastUtils.showShort(baseContext, R.string.sc_dialog_swipe_gift_send_fail)
                refreshButtonState()
            }
        }
        if (UserManager.getInstance().challengeInit.activity2019Times > 0) {
            return
        }
        if (UserManager.getInstance().challengeInit.activity2019TaskRemain > 0) {
            adLoader?.load(this)
        }
    }

    /**
     * `free` only decides whether the badge is shown; the text re-reads `dailyFreeTimes` and caps
     * it, so 120 shows "99+" and 5 shows "5".
     */
    private fun updateGiftBadge(free: Int) {
        if (free > 0) {
            findViewById<TextView>(R.id.tv_receive_gift_number).text = if(UserManager.getInstance().dailyFreeTimes > 99) "99+" else "" + UserManager.getInstance().dailyFreeTimes
            findViewById<TextView>(R.id.tv_receive_gift_number).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_receive_gift_number).visibility = View.GONE
        }
    }

    /**
     * Restarts the countdown from the stored `remainMillis` and redraws the button and badge,
     * because the counts may have changed while another screen was on top.
     */
    override fun onResume() {
        super.onResume()

        startCountDown()
        refreshButtonState()

        updateGiftBadge(UserManager.getInstance().dailyFreeTimes)
    }

    /**
     * Stops the tick chain so it does not run while the screen is hidden; `onResume` resumes it
     * from the same value.
     */
    override fun onPause() {
        super.onPause()
        if (countDownTask != null) {
            UIUtils.removeCallbacks(countDownTask)
        }
        // The ad controller survives a plain pause and is destroyed only when the activity is
        // going away.
        if (isFinishing) {
            adLoader?.destroy()
        }
    }

    /**
     * Redraws the main button and the pointing finger from `info.state` and the shared counts; it
     * needs both `result` and `info`, otherwise nothing changes.
     */
    private fun refreshButtonState() {
        if (result == null || result!!.info == null) {
            return
        }
        when (result!!.info!!.state) {
            1 -> {
                // 未开始，显示未开始，且不可用
                (findViewById<TextView>(R.id.tv_send_gift_btn)).setText(R.string.sc_text_game_center_coming_soon)
                (findViewById<TextView>(R.id.tv_send_gift_btn)).setEnabled(false)
                findViewById<ImageView>(R.id.iv_touch_finger).clearAnimation()
                (findViewById<ImageView>(R.id.iv_touch_finger)).visibility = View.GONE
            }
            2 -> {
                // Shares come before ads: with 2 shares left the button shows the send-gift text
                // with "2", and the ad option is offered only at 0 shares.
                if (UserManager.getInstance().challengeInit.activity2019Times > 0) {
                    // 有次数，直接分享
                    findViewById<TextView>(R.id.tv_send_gift_btn).setText(
                        String.format(
                            UIUtils.getString(this, R.string.sc_party_button_send_gift),
                            "" + UserManager.getInstance().challengeInit.activity2019Times
                        )
                    )
                    (findViewById<TextView>(R.id.tv_send_gift_btn)).setEnabled(true)
                    startFingerAnimation()
                    (findViewById<ImageView>(R.id.iv_touch_finger)).visibility = View.VISIBLE
                } else {
                    // Shows the number of ad tasks left in the button text. When both counts are 0
                    // the button is disabled and the finger is hidden.
                    if (UserManager.getInstance().challengeInit.activity2019TaskRemain > 0) {
                        // 广告有剩余,
                        (findViewById<TextView>(R.id.tv_send_gift_btn)).setText(
                            String.format(
                                UIUtils.getString(this, R.string.sc_party_button_get_more_times),
                                "" + UserManager.getInstance().challengeInit.activity2019TaskRemain
                            )
                        )
                        (findViewById<TextView>(R.id.tv_send_gift_btn)).setEnabled(true)
                        startFingerAnimation()
                        (findViewById<ImageView>(R.id.iv_touch_finger)).visibility = View.VISIBLE
                    } else {
                        // 广告没有剩余
                        (findViewById<TextView>(R.id.tv_send_gift_btn)).setText(R.string.sc_party_times_used_over)
                        (findViewById<TextView>(R.id.tv_send_gift_btn)).setEnabled(false)
                        findViewById<ImageView>(R.id.iv_touch_finger).clearAnimation()
                        (findViewById<ImageView>(R.id.iv_touch_finger)).visibility = View.GONE
                    }
                }
            }
            3 -> {
                // 显示等待开奖，不可用
                (findViewById<TextView>(R.id.tv_send_gift_btn)).setText(R.string.sc_party_button_wait_for_draw)
                (findViewById<TextView>(R.id.tv_send_gift_btn)).setEnabled(false)
                findViewById<ImageView>(R.id.iv_touch_finger).clearAnimation()
                (findViewById<ImageView>(R.id.iv_touch_finger)).visibility = View.GONE
            }
            // State 4 enables the button so the win or lose result can be opened through the
            // listener set in `initData`.
            4 -> {
                // 显示查看结果，可用
                (findViewById<TextView>(R.id.tv_send_gift_btn)).setText(R.string.sc_party_button_check_result)
                startFingerAnimation()
                (findViewById<ImageView>(R.id.iv_touch_finger)).visibility =
                    View.VISIBLE
                (findViewById<TextView>(R.id.tv_send_gift_btn)).setEnabled(true)
            }
            5 -> {
                // 结束不显示不可用
                (findViewById<TextView>(R.id.tv_send_gift_btn)).setText(R.string.sc_party_toast_game_over)
                (findViewById<TextView>(R.id.tv_send_gift_btn)).setEnabled(false)
                findViewById<ImageView>(R.id.iv_touch_finger).clearAnimation()
                (findViewById<ImageView>(R.id.iv_touch_finger)).visibility = View.GONE
            }
        }
    }

    /**
     * Each call clears the view's old animation and starts a new cycle. Every cycle moves the
     * finger up-left and back, then `onAnimationEnd` starts the next one, so the loop keeps going
     * until the activity is finishing.
     */
    private fun startFingerAnimation() {
        if (isFinishing) {
            return
        }
        findViewById<ImageView>(R.id.iv_touch_finger).clearAnimation()
        var animator: ObjectAnimator
        // Of every 8 cycles, the ones where the step modulo 8 is 6 or 7 animate from 0 to 0 and
        // act as a pause. Steps 0 to 5 bob, 6 and 7 hold still, and 8 bobs again.
        if (animationStep % 8 == 6 || animationStep % 8 == 7){
            animator = ObjectAnimator.ofPropertyValuesHolder(findViewById<ImageView>(R.id.iv_touch_finger),
        PropertyValuesHolder.ofFloat("translationY", 0F, 0F),
        PropertyValuesHolder.ofFloat("translationX", 0F, 0F)).setDuration(250L)
        } else {
            animator = ObjectAnimator.ofPropertyValuesHolder(findViewById<ImageView>(R.id.iv_touch_finger),
        PropertyValuesHolder.ofFloat("translationY", 0F, UIUtils.dpToPx(this, -7F).toFloat()),
            PropertyValuesHolder.ofFloat("translationX", 0F, UIUtils.dpToPx(this, -2F).toFloat())).setDuration(250L)
        }
        // One reversed repeat makes each cycle 250 ms out and 250 ms back, 500 ms in total, with
        // the finger back at rest before the next cycle.
        animator.repeatCount = 1
        animator.repeatMode = ObjectAnimator.REVERSE
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            // Bumping the step before restarting is what moves the pattern through the pause
            // steps.
            override fun onAnimationEnd(animation: Animator) {
                animationStep++
                startFingerAnimation()
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })

        animator.start()
    }

    /**
     * A positive time is formatted as GMT into the open-time template; 0 or less shows the
     * prize-result label instead.
     */
    private fun showBonusOpenTime(openTime: Long) {
        if (openTime > 0) {
            (findViewById<TextView>(R.id.tv_bonus_open_time)).text = String.format(
                UIUtils.getString(this, R.string.sc_party_special_prize_open_time),
                ChatTimeUtils.formatGmtTime(openTime)
            )
        } else {
            (findViewById<TextView>(R.id.tv_bonus_open_time)).setText(R.string.sc_party_prize_result)
        }
    }

    /**
     * The centre image's top margin follows the ticker: 28 dp when the ticker is hidden and 68 dp
     * when it is shown, so the image sits below the ticker.
     */
    private fun showWinnerTips(isShow: Boolean) {
        // The ticker is hidden when it is not wanted, when there is no data or when the user list
        // is empty, so an empty flipper never starts.
        if (!isShow || result == null || CollectionUtils.isEmpty(result!!.users)) {
            findViewById<ViewFlipper>(R.id.view_flipper_tips).visibility = View.GONE
            val params =
                (findViewById<ImageView>(R.id.iv_party_center)).layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = UIUtils.dpToPx(this@PartyActivity, 28F)
            (findViewById<ImageView>(R.id.iv_party_center)).layoutParams = params
            return

        }

        // Old tips are cleared first, so repeat calls after a reload do not add duplicate entries.
        // Each user gets one line built from the name and count.
        findViewById<ViewFlipper>(R.id.view_flipper_tips).removeAllViews()
        for (user in result!!.users!!) {
            findViewById<ViewFlipper>(R.id.view_flipper_tips).addView(
                createTipView(
                    String.format(
                        UIUtils.getString(
                            this, R.string.sc_party_notify_tips
                        ),
                        user.name,
                        user.count
                    )
                )
            )
        }
        val lp =
            (findViewById<ImageView>(R.id.iv_party_center)).layoutParams as ViewGroup.MarginLayoutParams

        lp.topMargin = UIUtils.dpToPx(this@PartyActivity, 68F)
        (findViewById<ImageView>(R.id.iv_party_center)).layoutParams = lp
        findViewById<ViewFlipper>(R.id.view_flipper_tips).visibility = View.VISIBLE
        findViewById<ViewFlipper>(R.id.view_flipper_tips).startFlipping()
    }

    /**
     * `true` shows the final lucky number and a line with the number of people sharing the prize
     * and the amount; `false` shows the total prize and the special prize.
     */
    private fun showBonusPanel(isShowWinNumber: Boolean) {
        if (result == null) {
            return
        }
        // The lucky number is shown as plain text at 24 sp, and the four special-prize views are
        // made invisible rather than gone, so the layout keeps its space.
        if (isShowWinNumber) {
            // 显示幸运号和最终奖金
            (findViewById<TextView>(R.id.tv_total_bonus_title)).setText(R.string.sc_party_win_number)
            (findViewById<ScrollingTextView>(R.id.tv_total_bonus_count)).text = result!!.luckyNumber
            (findViewById<ScrollingTextView>(R.id.tv_total_bonus_count)).setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                24F
            )
            (findViewById<TextView>(R.id.tv_big_bonus_title_start)).visibility = View.INVISIBLE
            (findViewById<TextView>(R.id.tv_big_bonus_title)).visibility = View.INVISIBLE
            (findViewById<TextView>(R.id.tv_big_bonus_count)).visibility = View.INVISIBLE
            (findViewById<TextView>(R.id.tv_big_bonus_end)).visibility = View.INVISIBLE
            (findViewById<TextView>(R.id.tv_bonus_result)).visibility = View.VISIBLE
            (findViewById<TextView>(R.id.tv_bonus_result)).text = String.format(
	            UIUtils.getString(
		            this,
		            R.string.sc_party_people_share_prize
	            ), result!!.luckyPersons, result!!.luckyAmount
            )
        } else {
            // 显示总奖金和特别奖
            (findViewById<TextView>(R.id.tv_total_bonus_title)).setText(R.string.sc_party_total_prize_count)
            (findViewById<ScrollingTextView>(R.id.tv_total_bonus_count)).setPrefixString("$")
            (findViewById<ScrollingTextView>(R.id.tv_total_bonus_count)).setDuration(1000)
            (findViewById<ScrollingTextView>(R.id.tv_total_bonus_count)).setNumberString("0", "" + result!!.total)
            (findViewById<TextView>(R.id.tv_big_bonus_title)).text =
                String.format(
                    UIUtils.getString(this, R.string.sc_party_special_prize_count),
                    ""
                )
            (findViewById<TextView>(R.id.tv_big_bonus_title_start)).visibility = View.VISIBLE
            (findViewById<TextView>(R.id.tv_big_bonus_title)).visibility = View.VISIBLE
            (findViewById<TextView>(R.id.tv_big_bonus_count)).visibility = View.VISIBLE
            (findViewById<TextView>(R.id.tv_big_bonus_end)).visibility = View.VISIBLE
            (findViewById<TextView>(R.id.tv_big_bonus_count)).text = "$ " + result!!.special
            (findViewById<TextView>(R.id.tv_bonus_result)).visibility = View.GONE
            (findViewById<TextView>(R.id.tv_bonus_result)).visibility = View.GONE

        }
    }

    /**
     * A positive value stores the count, colours the digit boxes and separators with the active
     * colour and starts ticking. Zero or less writes "00" into every box and uses the other
     * colour, with no ticking.
     */
    private fun updateCountDown(remain: Long) {
        if (remain > 0) {

            remainMillis = remain
            findViewById<TextView>(R.id.tv_count_down_days).setBackgroundColor(
                Color.parseColor("#F54202")
            )
            findViewById<TextView>(R.id.tv_count_down_hours).setBackgroundColor(
                Color.parseColor("#F54202")
            )
            findViewById<TextView>(R.id.tv_count_down_minutes).setBackgroundColor(
                Color.parseColor("#F54202")
            )
            findViewById<TextView>(R.id.tv_count_down_seconds).setBackgroundColor(
                Color.parseColor("#F54202")
            )
            findViewById<TextView>(R.id.tv_count_down_1).setTextColor(
                Color.parseColor("#F54202")
            )
            findViewById<TextView>(R.id.tv_count_down_2).setTextColor(
                Color.parseColor("#F54202")
            )
            findViewById<TextView>(R.id.tv_count_down_3).setTextColor(
                Color.parseColor("#F54202")
            )
            // `startCountDown` removes any pending tick first, so a new value replaces a running
            // countdown and does not add a second one.
            startCountDown()
        } else {
            (findViewById<TextView>(R.id.tv_count_down_days)).text = "00"
            (findViewById<TextView>(R.id.tv_count_down_hours)).text = "00"
            (findViewById<TextView>(R.id.tv_count_down_minutes)).text = "00"
            (findViewById<TextView>(R.id.tv_count_down_seconds)).text = "00"
            findViewById<TextView>(R.id.tv_count_down_days).setBackgroundColor(
                Color.parseColor("#A1979C")
            )
            findViewById<TextView>(R.id.tv_count_down_hours).setBackgroundColor(
                Color.parseColor("#A1979C")
            )
            findViewById<TextView>(R.id.tv_count_down_minutes).setBackgroundColor(
                Color.parseColor("#A1979C")
            )
            findViewById<TextView>(R.id.tv_count_down_seconds).setBackgroundColor(
                Color.parseColor("#A1979C")
            )
            findViewById<TextView>(R.id.tv_count_down_1).setTextColor(
                Color.parseColor("#A1979C")
            )
            findViewById<TextView>(R.id.tv_count_down_2).setTextColor(
                Color.parseColor("#A1979C")
            )
            findViewById<TextView>(R.id.tv_count_down_3).setTextColor(
                Color.parseColor("#A1979C")
            )
        }
    }

    private fun openLoseResult() {
        LotteryResultActivity.start(this, false)
    }

    private fun openWinResult() {
        LotteryResultActivity.start(this, true)
    }

    /**
     * Creates the controller if needed and shows the ad; the button text is cleared while the
     * spinner turns, and the listener restores both when the ad reports back.
     */
    private fun startAdLoading() {
        if (adLoader == null) {
            initAdLoader()
        }
        adLoader?.show(this)
        ViewAnimations.startSpin(findViewById<ImageView>(R.id.iv_ad_loading))
        findViewById<ImageView>(R.id.iv_ad_loading).visibility = View.VISIBLE
        (findViewById<TextView>(R.id.tv_send_gift_btn)).text = ""
    }

    /**
     * Logs the send click and opens the share screen through `startActivityNewTask` with no
     * extras.
     */
    private fun shareToFriend() {
        ChallengeRouter.trackEventWithExtras(
            "lottery_main_click",
            "button",
            "send"
        )
        ActivityLauncher.startActivityNewTask(this, ShareToFriendActivity::class.java, null)

    }

    /**
     * Builds one ticker line: white 12 sp centred text with 4 dp top padding, limited to one line
     * and cut with an ellipsis at the end.
     */
    private fun createTipView(text: String): TextView {
        val tv = TextView(this)
        tv.setPadding(0, UIUtils.dpToPx(this, 4F), 0, 0)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
        tv.gravity = Gravity.CENTER
        tv.setTextColor(ContextCompat.getColor(this, R.color.text_color_white))
        tv.maxLines = 1
        tv.ellipsize = TextUtils.TruncateAt.END
        tv.text = text
        return tv
    }
}
