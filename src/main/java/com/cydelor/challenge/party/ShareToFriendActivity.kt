/*
 * Shows a share panel that slides up from the bottom over a background that fades in. The panel
 * has a list of share channels and, when the current user has visible friends, a second list of
 * those friends. Both lists report taps as a position and a type. After a fast-click check, type 1
 * or 2 opens a channel through ChallengeRouter, and any other type opens a chat with
 * friends[position]. finish is overridden to play the exit animation first, and the activity
 * really closes only from that animation's end callback.
 */
package com.cydelor.challenge.party

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.challenge.ChallengeRouter
import com.cydelor.challenge.R
import com.cydelor.challenge.base.ActivityLauncher
import com.cydelor.challenge.base.BaseActivity
import com.cydelor.challenge.base.BaseActivityInfo
import com.cydelor.challenge.base.IntPairListener
import com.cydelor.challenge.chat.ChatActivity
import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.server.model.MatchUser
import com.cydelor.common.utils.ClickUtils
import com.cydelor.common.utils.CollectionUtils
import com.cydelor.common.utils.DisplayUtils

class ShareToFriendActivity : BaseActivity<BaseActivityInfo>() {

    /**
     * Each view is looked up on first use, so it must not be touched before initLayout has set the
     * content view.
     */
    private val rcv_share_to_game by lazy { findViewById<RecyclerView>(R.id.rcv_share_to_game) }
    private val rcv_share_to_friend by lazy { findViewById<RecyclerView>(R.id.rcv_share_to_friend) }
    private val cl_share_layout by lazy { findViewById<View>(R.id.cl_share_layout) }
    private val view_background_translate by lazy { findViewById<View>(R.id.view_background_translate) }

    // The default transition is turned off because the panel slides itself in through
    // startEnterAnimation once the views are set up.
    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(0, 0)//屏蔽软件启动动画
        super.onCreate(savedInstanceState)
    }

    override fun initLayout() {
        setContentView(R.layout.activity_share_to_friends)
    }

    override fun initData() {

    }

    override fun initViews() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // With no signed-in user the list is empty, which hides the friend list and raises the
        // panel below.
        val friends: List<MatchUser> = if (UserManager.getInstance().currentUser == null) {
            ArrayList()
        } else {
            UserManager.getInstance().visibleFriends
        }
        // Tapping the empty area outside the panel acts like the back key.
        findViewById<View>(R.id.view_half_empty).setOnClickListener { onBackPressed() }
        // The channel list starts with an empty item list and hides its title.
        val shareGameAdapter = ShareToFriendAdapter(this, ArrayList())
        shareGameAdapter.setShowTitle(false)
        shareGameAdapter.setClickListener(object : IntPairListener {

            override fun onRangeChanged(position: Int, type: Int) {
                // Rapid repeated taps are dropped before any event is tracked or screen opened.
                if (ClickUtils.isFastClick()) {
                    return
                }
                // Each branch logs the same event name with a different "to" value before
                // navigating.
                when (type) {
                    1 -> {
                        ChallengeRouter.trackEventWithExtras("lottery_send_gift_clcik", "to", "wink")
                        openShareChannel(1)
                    }
                    2 -> {
                        ChallengeRouter.trackEventWithExtras("lottery_send_gift_clcik", "to", "swipe")
                        openShareChannel(2)
                    }
                    else -> {
                        ChallengeRouter.trackEventWithExtras("lottery_send_gift_clcik", "to", "friend")
                        openChat(friends[position])
                    }
                }
            }
        })
        rcv_share_to_game.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rcv_share_to_game.adapter = shareGameAdapter
        // The panel's vertical bias is changed on this object and applied when it is assigned back
        // below.
        val rootLayoutParams = cl_share_layout.layoutParams as ConstraintLayout.LayoutParams
        if (CollectionUtils.isEmpty(friends)) {
            rcv_share_to_friend.visibility = View.GONE
            // The bias is 200dp in px divided by half the screen height. For example, 400px on a
            // 1920px tall screen gives 400 / 960 ≈ 0.42.
            rootLayoutParams.verticalBias = DisplayUtils.dp2px(this, 200f).toFloat() / (DisplayUtils.getScreenHeight(this) / 2)
        } else {
            // A bias of 1 pins the panel to the bottom edge so both lists fit above it.
            rootLayoutParams.verticalBias = 1f
            rcv_share_to_friend.visibility = View.VISIBLE
            val leftAdapter = ShareToFriendAdapter(this, friends)
            leftAdapter.setShowTitle(true)
            rcv_share_to_friend.adapter = leftAdapter
            rcv_share_to_friend.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            // Same dispatch as the channel list, but without tracking events.
            leftAdapter.setClickListener(object : IntPairListener {

                override fun onRangeChanged(position: Int, type: Int) {
                    if (ClickUtils.isFastClick()) {
                        return
                    }
                    when (type) {
                        1 -> {
                            openShareChannel(1)
                        }
                        2 -> {
                            openShareChannel(2)
                        }
                        else -> {
                            openChat(friends[position])
                        }
                    }
                }
            })
        }
        cl_share_layout.layoutParams = rootLayoutParams
        // Started only after the layout params are set, so the slide begins from the panel's final
        // position.
        startEnterAnimation()
    }

    /**
     * Every finish call starts a new exit animation, and the activity closes only after it ends
     * through finishWithoutAnimation.
     */
    override fun finish() {
        startExitAnimation()
    }

    private fun startEnterAnimation() {
        // Over 300 ms the background alpha follows the value and the panel sits height * (1 -
        // value) below its place. For example, an 800px panel at value 0.25 is 600px down, and at
        // 1 it rests in place.
        val valueAnim = ValueAnimator.ofFloat(0f, 1f).setDuration(300)
        valueAnim.addUpdateListener {
            // animatedValue is untyped, so it is turned into a Float through its string form.
            val value = it.animatedValue.toString().toFloat()
            view_background_translate.alpha = value
            cl_share_layout.translationY = (cl_share_layout.height.toFloat() * (1 - value))
        }
        valueAnim.start()
    }

    private fun startExitAnimation() {
        // Runs the enter mapping in reverse, pushing the panel down by its full height while the
        // background fades out.
        val valueAnim = ValueAnimator.ofFloat(1f, 0f).setDuration(300)
        valueAnim.addUpdateListener {
            val value = it.animatedValue.toString().toFloat()
            view_background_translate.alpha = value
            cl_share_layout.translationY = (cl_share_layout.height.toFloat() * (1 - value))
        }
        valueAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // The real close happens here, after the panel has slid out.
                finishWithoutAnimation()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        valueAnim.start()
    }

    private fun openChat(user: MatchUser) {
        // Copies the friend's name, uid and head image into the chat screen's bundle, then starts
        // it for a result with request code 4105.
        val info = ChatActivity.ActivityBundleInfo()
        info.userName = user.userName
        info.uid = user.uid
        info.headImage = user.headImageUrl
        ActivityLauncher.startActivityForResult(this@ShareToFriendActivity, ChatActivity::class.java, info, 4105)
    }

    // Callers in this class pass only 1 or 2. Type 1 calls playLandWink and type 2 opens the match
    // screen for a result.
    private fun openShareChannel(shareType: Int) {
        when (shareType) {
            1 -> {
                ChallengeRouter.playLandWink(this@ShareToFriendActivity)
            }
            2 -> {
                ChallengeRouter.openMatchForResult(this@ShareToFriendActivity)
            }
            else -> {
                ChallengeRouter.openMatchLauncher(this@ShareToFriendActivity)
            }
        }
    }
}
