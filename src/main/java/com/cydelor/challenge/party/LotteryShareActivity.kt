/*
 * Shows a share card with the current user's avatar and name, animates it in and out, and sends a
 * snapshot of the card to Instagram or Facebook. initViews binds the views, wires the clicks,
 * starts the enter animation and requests a dynamic link, whose result is stored in shareText. A
 * share click captures layoutShareTop as a JPEG, wraps it in a content or file Uri and sends it,
 * adding shareText when it is set. finish is routed through the exit animation, which closes the
 * activity only once it ends.
 */
package com.cydelor.challenge.party

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.cydelor.challenge.ChallengeRouter
import com.cydelor.challenge.R
import com.cydelor.challenge.base.BaseActivity
import com.cydelor.challenge.base.BaseActivityInfo
import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.util.AppUtils
import com.cydelor.challenge.util.DynamicLinkHelper
import com.cydelor.challenge.util.MediaUtils
import com.cydelor.challenge.util.ViewAnimations
import com.cydelor.common.utils.LogUtils
import com.cydelor.common.utils.PackageUtils
import java.io.File

class LotteryShareActivity: BaseActivity<BaseActivityInfo>() {

    /**
     * Launches the activity with no extras; its content comes from UserManager's current user.
     */
    companion object Launcher {
        fun start(context: Context) {
            context.startActivity(Intent(context, LotteryShareActivity::class.java))
        }
    }


    private lateinit var layoutRoot: View
    private lateinit var ivClose: ImageView
    private lateinit var layoutShareRoot: ConstraintLayout
    private lateinit var layoutShareTop: ConstraintLayout
    private lateinit var ivAppLogo: ImageView
    private lateinit var ivUserAvatar: ImageView
    private lateinit var tvUserName: TextView
    private lateinit var ivShareIns: ImageView
    private lateinit var ivShareFb: ImageView

    override fun initLayout() {
        // The window transition is turned off because playEnterAnimation fades and scales the
        // content itself.
        overridePendingTransition(0, 0)
        setContentView(R.layout.sc_activity_lottery_share)
    }

    override fun initViews() {
        AppUtils.setTranslucentStatusBar(this)
        AppUtils.setStatusBarVisible(this, true)
        layoutRoot = findViewById(R.id.root)
        ivClose = findViewById(R.id.iv_close)
        layoutShareRoot = findViewById(R.id.layout_share_container)
        layoutShareTop = findViewById(R.id.layout_share_content)
        ivAppLogo = findViewById(R.id.iv_app_logo)
        ivUserAvatar = findViewById(R.id.iv_user_avatar)
        tvUserName = findViewById(R.id.tv_user_name)
        ivShareIns = findViewById(R.id.iv_share_ins)
        ivShareFb = findViewById(R.id.iv_share_fb)

        setClickListeners()
        playEnterAnimation()

        // The link is requested as soon as the views are ready so that shareText may be set before
        // the user taps a share button; a tap before the callback sends the image without text.
        buildShareLink()
    }

    override fun initData() {
        // With no logged-in user, the avatar and name keep their layout defaults, yet the card can
        // still be shared.
        val info = UserManager.getInstance().currentUser ?: return

        Glide.with(this).applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.icon_profile_nologin).error(R.drawable.icon_profile_nologin)).load(info.headImg).into(ivUserAvatar)
        tvUserName.text = info.userName

    }

    private fun setClickListeners() {
        layoutRoot.setOnClickListener {
            onBackPressed()
        }

        ivClose.setOnClickListener {
            onBackPressed()
        }
        ivShareIns.setOnClickListener {
            // The click is tracked before the isFastClick check, so it is counted even when
            // sharing is skipped.
            ChallengeRouter.trackEventWithExtras("lottery_share_click", "button", "ins")
            if (isFastClick()) return@setOnClickListener
            shareToPlatform(it.id)
        }
        ivShareFb.setOnClickListener {
            ChallengeRouter.trackEventWithExtras("lottery_share_click", "button", "fb")
            if (isFastClick()) return@setOnClickListener
            shareToPlatform(it.id)
        }
    }

    private fun shareToPlatform(viewId: Int) {
        // The image is captured and saved on every tap, before checking whether the target app is
        // installed.
        val data = captureShareImage()
        when (viewId) {
            R.id.iv_share_ins -> {
                sendShareIntent("com.instagram.android", data)
            }
            R.id.iv_share_fb -> {
                sendShareIntent("com.facebook.katana", data)
            }
        }
    }

    /**
     * 截图并获取对应的 uri
     */
    private fun captureShareImage(): Uri {
        // Only what is drawn inside layoutShareTop ends up in the shared image.
        val bitmap = captureViewBitmap(layoutShareTop)

        val imagePath = MediaUtils.saveJpegToCache(bitmap)


        var contentUri: Uri? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentUri = FileProvider.getUriForFile(this, "$packageName.provider", File(imagePath))
        } else {
            contentUri = Uri.fromFile(File(imagePath))
        }
        return contentUri!!
    }

    private fun captureViewBitmap(view: View) : Bitmap {
        view.buildDrawingCache()
        return view.drawingCache
    }

    /**
     * The "return" event is tracked on every back press, including taps on the root background and
     * the close icon.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        ChallengeRouter.trackEventWithExtras("lottery_share_click", "button", "return")
    }
    override fun finish() {
        playExitAnimation()
    }


    private fun playEnterAnimation() {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = ViewAnimations.framesToMillis(10)
        animator.addUpdateListener {
            // Maps the 0..1 fraction to 0..255 for the background's integer alpha, then back to
            // 0..1 for the view alphas; for example, 0.5 gives a background alpha of 127 and a
            // view alpha of 0.5.
            val value = (it.animatedValue as Float) * 255
            // mutate keeps the alpha change from affecting other users of the same background
            // drawable.
            val rootBg = layoutRoot.background.mutate()
            rootBg.alpha = value.toInt()
            layoutShareRoot.alpha = value / 255
            ivClose.alpha = value / 255
        }
        animator.start()
        // Scales from 70% to a slight 102% overshoot and settles at 100%, running twice as long as
        // the fade.
        val pvhX = PropertyValuesHolder.ofFloat("scaleX", 0.7f, 1.02f, 1f)
        val pvhY = PropertyValuesHolder.ofFloat("scaleY", 0.7f, 1.02f, 1f)
        val scaleAnim = ObjectAnimator.ofPropertyValuesHolder(layoutShareRoot, pvhX, pvhY)
        scaleAnim.duration = ViewAnimations.framesToMillis(20)
        scaleAnim.start()
    }

    private fun playExitAnimation() {
        val animator = ValueAnimator.ofFloat(1f, 0f)
        animator.duration = ViewAnimations.framesToMillis(5)
        animator.addUpdateListener {
            val value = (it.animatedValue as Float) * 255
            val rootBg = layoutRoot.background.mutate()
            rootBg.alpha = value.toInt()
            layoutShareRoot.alpha = value / 255
            ivClose.alpha = value / 255
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // The activity closes when the 5-frame fade ends, while the 10-frame scale
                // animation may still be running.
                super@LotteryShareActivity.finishWithoutAnimation()
            }
        })
        animator.start()

        val pvhX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.7f)
        val pvhY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.7f)
        val scaleAnim = ObjectAnimator.ofPropertyValuesHolder(layoutShareRoot, pvhX, pvhY)
        scaleAnim.duration = ViewAnimations.framesToMillis(10)
        scaleAnim.start()
    }

    /**
     * Stays null until buildShareLink's callback delivers a link; while it is null, the share
     * intent carries only the image.
     */
    private var shareText: String? = null
    private fun sendShareIntent(targetPackage: String, uri: Uri) {
        // Two different toasts separate a missing app from an installed app that cannot handle
        // this intent.
        if (PackageUtils.isAppInstalled(this, targetPackage)) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.apply {
                type = "image/*"
                if (shareText != null) putExtra(Intent.EXTRA_TEXT, shareText)
                putExtra(Intent.EXTRA_STREAM, uri)
                `package` = targetPackage
            }
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                showToast("Install the latest version before post")
            }
        } else {
            showToast("Install the APP before post")
        }
    }


    private fun buildShareLink() {
        DynamicLinkHelper.buildDynamicLink(0, hashMapOf(), object : DynamicLinkHelper.LinkCallback {
            override fun onLinkReady(uri: Uri?) {
                // The update is skipped if the activity is already closing, since the link may
                // arrive after the user leaves.
                if (isFinishing) return
                LogUtils.log("DynamicLinkModule", "onBuildFinish: uri = $uri")
                if (uri != null) {
                    shareText = uri.toString()
                }
            }
        })
    }
}
