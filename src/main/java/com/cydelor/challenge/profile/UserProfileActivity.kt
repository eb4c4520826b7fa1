/*
 * Shows a user's profile screen: a header with name, avatar, age, location and sign, and a pager
 * with a photo page and a detail page. When the visitor taps a like, dislike, super like or
 * unmatch action, it returns a click type to the caller. Launch extras are read before
 * super.onCreate. initViews caches views, attaches the pager adapter and wires listeners.
 * setupProfile then builds the two pages, decides which menus show by comparing the shown uid with
 * the logged-in user and with system users, binds the header, and starts a server fetch that binds
 * it again. When started with a source view, the header grows out of that view's bounds on entry
 * and shrinks back on exit, using the scale saved on entry.
 */
package com.cydelor.challenge.profile

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.cam001.selfie.route.Activity
import com.cydelor.challenge.ChallengeRouter
import com.cydelor.challenge.ChallengeSdk
import com.cydelor.challenge.R
import com.cydelor.challenge.base.BaseActivity
import com.cydelor.challenge.base.BaseActivityInfo
import com.cydelor.challenge.base.BaseFragment
import com.cydelor.challenge.bean.PhotoList
import com.cydelor.challenge.bean.ViewInfo
import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.gift.GiftSelectorActivity
import com.cydelor.challenge.server.UserService
import com.cydelor.challenge.user.UserBaseInfo
import com.cydelor.challenge.user.UserProfileInfo
import com.cydelor.challenge.userprofile.ProfileChangeBroadcaster
import com.cydelor.challenge.userprofile.ProfileEditActivity
import com.cydelor.challenge.util.AppUtils
import com.cydelor.challenge.util.DialogUtils
import com.cydelor.challenge.util.HoroscopeManager
import com.cydelor.challenge.util.MediaUtils
import com.cydelor.challenge.util.PackageHelper
import com.cydelor.challenge.widget.CircleImageView
import com.cydelor.challenge.widget.ScrollableViewPager
import com.cydelor.challenge.widget.stickynavlayout.view.SimpleViewPagerIndicator
import com.cydelor.challenge.widget.stickynavlayout.view.StickyNavLayout
import com.cydelor.common.utils.LogUtils
import com.cydelor.common.utils.PermissionUtils
import com.cydelor.common.utils.UiUtils
import com.cydelor.common.utils.glide.GlideBitmapLoader
import com.cydelor.login.LoginManager2
import com.cydelor.login.server.LoginResultModel
import com.cydelor.login.thirdLogin.LoginCallback
import com.cydelor.login.thirdLogin.UserInfoFromThirdPart
import java.util.Calendar
import java.util.Date

@Activity(path = "challenge/user/profile")
class UserProfileActivity : BaseActivity<BaseActivityInfo>() {
    /**
     * Root container. Its background alpha runs from 0 to 255 on entry and from 255 to 0 on exit.
     */
    private lateinit var mRootView: View
    /**
     * Title bar. adjustTitleBarHeight changes its height, and its tag holds the height it had on
     * the first call.
     */
    private lateinit var mViewTitleBar: View
    /**
     * Header area. It is measured against the source view and is the only view that is scaled
     * during the transition.
     */
    private lateinit var mLayoutTopBg: View
    /**
     * The indicator and pager below are translated by the same offsets as the header but keep
     * their size.
     */
    private lateinit var mLayoutIndicator: View
    private lateinit var mViewPager: View

    /**
     * Tag from the "source" extra. It picks the bottom menu layout, the share tracking label, and
     * whether the more dialog is told it comes from chat.
     */
    private var source: String? = null
    /**
     * Path of the cached JPEG of the avatar. It is null until the first share succeeds, and later
     * shares reuse it without loading the image again.
     */
    private var shareUrl: String? = null
    /**
     * Built from the launch extras in readIntentExtras. It is replaced by the server result, or by
     * the logged-in user after a profile edit.
     */
    private var userInfo: UserBaseInfo? = null
    /**
     * Both pages are created once in setupProfile, and only if they are not initialized yet, so a
     * second call keeps the same instances.
     */
    private lateinit var mUserPhotoFragment: UserPhotoFragment
    private lateinit var mProfileDetailFragment: ProfileFragment

    /**
     * The same list object is handed to the pager adapter. Index 0 is the photo page and index 1
     * the detail page, matching the tab clicks and onPageSelected.
     */
    private val fragments = ArrayList<BaseFragment>()
    /**
     * True only when the launcher passed need_enter_anim. It switches back, finish and the result
     * buttons to the animated exit.
     */
    private var needEnterAnim = false
    /**
     * Geometry of the source view, captured by startWithTransition before this activity existed.
     */
    private var viewInfo: ViewInfo? = null
    /**
     * Header scale computed in placeViewsAtSource and reused by playExitAnimation to shrink the
     * header back to the same size.
     */
    private var scale = 0f
    /**
     * Time of the last tap and the current run of fast taps on the user name, used by the uid copy
     * gesture.
     */
    private var lastClickTime: Long = 0
    private var clickCount = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        // Removing the saved fragment state before super.onCreate stops the support library from
        // recreating old fragment instances, so the pager only holds the two pages built in
        // setupProfile.
        savedInstanceState?.remove("android:support:fragments")
        // Runs before super.onCreate so needEnterAnim, viewInfo and userInfo are already set when
        // the base activity starts building the screen.
        readIntentExtras()
        super.onCreate(savedInstanceState)
        // setupProfile uses findViewById and the pager adapter, so it must run after
        // super.onCreate has set up the layout.
        setupProfile()
    }

    /**
     * Supplies the layout whose ids the rest of the class looks up: sticky nav layout, title bar,
     * pager and the bottom menus.
     */
    override fun initLayout() {
        setContentView(R.layout.activity_user_profile)
    }

    /**
     * Left empty; loading starts from setupProfile and fetchUserInfo instead.
     */
    override fun initData() {
    }

    /**
     * Every helper puts the same five extras under the keys that readIntentExtras reads back, so
     * key names must stay in step with it. They differ only in who starts the activity and whether
     * a result comes back.
     */
    companion object Launcher {
        fun startForResult(
            context: android.app.Activity, uid: String, userName: String?, headImage: String?, subType: Int,
            from: String, requestCode: Int
        ) {
            val intent = Intent(context, UserProfileActivity::class.java)
            intent.putExtra("user_id", uid)
            intent.putExtra("user_name", userName)
            intent.putExtra("user_head_image", headImage)
            intent.putExtra("subType", subType)
            intent.putExtra("source", from)
            context.startActivityForResult(intent, requestCode)
        }

        /**
         * Starts without asking for a result, so the click_type set by setResultAndFinish is not
         * delivered anywhere; use the other helpers when the caller needs it.
         */
        fun start(
            context: Context, uid: String, userName: String?, headImage: String?,
            subType: Int, from: String
        ) {
            val intent = Intent(context, UserProfileActivity::class.java)
            intent.putExtra("user_id", uid)
            intent.putExtra("user_name", userName)
            intent.putExtra("user_head_image", headImage)
            intent.putExtra("subType", subType)
            intent.putExtra("source", from)
            context.startActivity(intent)
        }

        /**
         * The result is delivered to the fragment's own onActivityResult with the given request
         * code.
         */
        fun startFromFragment(
            fragment: Fragment, uid: String, userName: String?, headImage: String?,
            subType: Int, from: String, requestCode: Int
        ) {
            val intent = Intent(fragment.activity, UserProfileActivity::class.java)
            intent.putExtra("user_id", uid)
            intent.putExtra("user_name", userName)
            intent.putExtra("user_head_image", headImage)
            intent.putExtra("subType", subType)
            intent.putExtra("source", from)
            fragment.startActivityForResult(intent, requestCode)
        }

        /**
         * Same extras as the others, plus need_enter_anim and a ViewInfo snapshot of
         * transitionView taken now, while that view is still on screen.
         */
        fun startWithTransition(
            fragment: Fragment, uid: String, userName: String?,
            headImage: String?, subType: Int, from: String, transitionView: View,
            requestCode: Int
        ) {
            val intent = Intent(fragment.activity, UserProfileActivity::class.java)
            intent.putExtra("user_id", uid)
            intent.putExtra("user_name", userName)
            intent.putExtra("user_head_image", headImage)
            intent.putExtra("subType", subType)
            intent.putExtra("source", from)
            intent.putExtra("need_enter_anim", true)
            // Read back with getSerializableExtra in readIntentExtras, so ViewInfo has to survive
            // serialization through the intent.
            intent.putExtra("view_info_extra", ViewInfo.create(transitionView))
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Returns RESULT_OK with click_type 1, 2, 3 or 4, matching the buttons wired in bindListeners
     * and the unmatch action in showMoreDialog. The result is set first, so it is in place whether
     * finish runs at once or at the end of the exit animation.
     */
    private fun setResultAndFinish(resultType: Int) {
        val intent = Intent()
        intent.putExtra("click_type", resultType)
        setResult(RESULT_OK, intent)
        if (needEnterAnim) {
            playExitAnimation()
        } else {
            finish()
        }
    }

    /**
     * Caches the views the transition moves, makes the title bar background fully transparent,
     * sizes the title bar for the status bar, attaches the pager adapter, and wires all listeners.
     */
    override fun initViews() {

        mRootView = findViewById(R.id.rl_root_container)

        mViewTitleBar = findViewById(R.id.rl_top_title)
        mLayoutTopBg = findViewById(R.id.id_stickynavlayout_topview)
        mLayoutIndicator = findViewById(R.id.id_stickynavlayout_indicator)
        mViewPager = findViewById(R.id.id_stickynavlayout_viewpager)

        // After 500 ms the sticky layout's fixed height is set to the title bar's measured height.
        // By then layout has run, whereas a height read right now could still be 0.
        UiUtils.runDelayed(Runnable {
            (findViewById<View>(R.id.sticky_nav_layout) as StickyNavLayout).setFixedHight((findViewById<View>(R.id.rl_top_title) as RelativeLayout).height)

        }, 500)

        val rlTop = findViewById<RelativeLayout>(R.id.rl_top_title)
        // mutate() gives this view its own drawable state, so changing alpha here does not change
        // other views that use the same background resource.
        val rlBackground = rlTop.background.mutate()
        rlBackground.alpha = 0
        if (isMarshmallowOrLater()) {
            adjustTitleBarHeight(AppUtils.getStatusBarHeight(this))
        }
        val viewPager = findViewById<ScrollableViewPager>(R.id.id_stickynavlayout_viewpager)
        // The adapter shares the fragments list. setupProfile fills that list and then calls
        // notifyDataSetChanged.
        viewPager.adapter = ProfilePagerAdapter(
            supportFragmentManager, fragments
        )
        bindListeners()
        // Placement waits for the first pre-draw, when the header has its real size, so
        // ViewInfo.create(mLayoutTopBg) measures laid-out bounds.
        if (needEnterAnim) {
            val viewTreeObserver = mLayoutTopBg.viewTreeObserver
            viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // If the activity is already finishing, this frame is skipped and nothing is
                    // placed or animated.
                    if (isFinishing) {
                        return false
                    }
                    // The listener removes itself so placement and the entry animation run once.
                    // Returning false cancels this frame, so the header is not drawn at full size
                    // before it is moved over the source view.
                    mLayoutTopBg.viewTreeObserver.removeOnPreDrawListener(this)
                    placeViewsAtSource()
                    playEnterAnimation()
                    return false
                }
            })
        }
    }

    /**
     * Sets the title bar to its base height plus offset and gives the result to the sticky layout
     * as its fixed height. Example: a 48 px base with a 24 px status bar gives 72. A later call
     * with 30 gives 78, not 102, because the base is always read from the tag.
     */
    private fun adjustTitleBarHeight(offset: Int) {
        val params =
            mViewTitleBar.layoutParams as ViewGroup.MarginLayoutParams
        // The original height is kept in the tag so repeated calls do not add up.
        if (mViewTitleBar.tag == null) {
            mViewTitleBar.tag = params.height
        }
        val baseHeight = mViewTitleBar.tag as Int
        params.height = baseHeight + offset
        mViewTitleBar.layoutParams = params
        val stickyTop = findViewById<StickyNavLayout>(R.id.sticky_nav_layout)
        stickyTop.setFixedHight(params.height)
    }

    // Reads the launch extras.
    private fun readIntentExtras() {
        source = intent.getStringExtra("source")

        // A fresh UserBaseInfo lets the header show the name and avatar from the extras before the
        // server answers. subType falls back to 0 when the extra is missing.
        userInfo = UserBaseInfo()
        userInfo?.uid =(intent.getStringExtra("user_id"))
        userInfo?.userName =(intent.getStringExtra("user_name"))
        userInfo?.headImg =(intent.getStringExtra("user_head_image"))
        userInfo?.subType =(intent.getIntExtra("subType", 0))

        // Tracks a profile view only when the shown uid is a system user.
        if (UserManager.isSystemUser(userInfo?.uid)) {
            ChallengeSdk.trackEvent("social_chat_list_sweetie_profile_show")
        }
        // viewInfo is read only when the flag is set. overridePendingTransition(0, 0) turns off
        // the default window animation, so the custom header motion is the only one seen.
        needEnterAnim = intent.getBooleanExtra("need_enter_anim", false)
        if (needEnterAnim) {
            viewInfo = intent.getSerializableExtra("view_info_extra") as ViewInfo
            overridePendingTransition(0, 0)
        }
    }

    // Places the top area, indicator and pager at the position and scale of the source view.
    private fun placeViewsAtSource() {
        // Measures the header now that it is laid out. Its offsets and scale are computed against
        // the source view's bounds and the bitmap size stored in viewInfo.
        val targetInfo = ViewInfo.create(mLayoutTopBg)
        val translateX = ViewInfo.getTranslateX(
            viewInfo,
            targetInfo
        ).toFloat()
        val translateY = ViewInfo.getTranslateY(
            viewInfo,
            targetInfo
        ).toFloat()
        // Stored in the field because playExitAnimation needs the same scale to return the header
        // to the source size.
        scale = ViewInfo.getScale(
            viewInfo, targetInfo, viewInfo!!.mBitmapInfo.mBitmapWidth,
            viewInfo!!.mBitmapInfo.mBitmapHeight
        )
        mLayoutTopBg.scaleX = scale
        mLayoutTopBg.scaleY = scale
        mLayoutTopBg.translationX = translateX
        mLayoutTopBg.translationY = translateY
        // The indicator and pager move with the header's offset but are not scaled, so only the
        // header appears to grow.
        mLayoutIndicator.translationX = translateX
        mLayoutIndicator.translationY = translateY
        mViewPager.translationX = translateX
        mViewPager.translationY = translateY
    }

    /**
     * Animates the header from the source placement back to zero translation and scale 1 over 250
     * ms. When it starts, the title bar, indicator and pager fade to alpha 1 and slide to zero
     * over the same 250 ms, while the root background alpha climbs in parallel, so all parts end
     * together.
     */
    private fun playEnterAnimation() {
        ProfileChangeBroadcaster.getInstance().notifyClear()
        mLayoutTopBg.animate()
            .setDuration(250)
            .scaleX(1f)
            .scaleY(1f)
            .translationX(0f)
            .translationY(0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    // No child animations are started on an activity that is already closing.
                    if (isFinishing) {
                        return
                    }
                    mViewTitleBar.animate()
                        .setDuration(250)
                        .alpha(1f)
                        .start()
                    mLayoutIndicator.animate()
                        .setDuration(250)
                        .alpha(1f)
                        .translationX(0f)
                        .translationY(0f)
                        .start()
                    mViewPager.animate()
                        .setDuration(250)
                        .alpha(1f)
                        .translationX(0f)
                        .translationY(0f)
                        .start()
                }
            })
            .start()
        // 0 to 255 is the integer range of Drawable alpha, so each animated value can be set
        // directly.
        val valueAnimator = ValueAnimator.ofInt(0, 255)
        valueAnimator.addUpdateListener { animation ->
            if (isFinishing) {
                return@addUpdateListener
            }
            val value = animation.animatedValue as Int
            val rootViewDrawable = mRootView.background.mutate()
            rootViewDrawable.alpha = value
        }
        valueAnimator.setDuration(250).start()
    }

    /**
     * Reverse of playEnterAnimation. The header is measured again and moved back to the source
     * offsets and the scale saved on entry, with an accelerating curve. The other views fade to 0
     * and follow the same translation, and the root background fades from 255 to 0.
     */
    private fun playExitAnimation() {
        ProfileChangeBroadcaster.getInstance().notifyTagAdded("")
        // Offsets are recomputed from the header's current bounds rather than kept from the entry.
        val targetInfo = ViewInfo.create(mLayoutTopBg)
        val translateX = ViewInfo.getTranslateX(
            viewInfo,
            targetInfo
        ).toFloat()
        val translateY = ViewInfo.getTranslateY(
            viewInfo,
            targetInfo
        ).toFloat()
        mLayoutTopBg.animate()
            .setDuration(250)
            .setInterpolator(AccelerateInterpolator())
            .scaleX(scale)
            .scaleY(scale)
            .translationX(translateX)
            .translationY(translateY)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    mViewTitleBar.animate()
                        .setDuration(250)
                        .alpha(0f)
                        .start()
                    mLayoutIndicator.animate()
                        .setDuration(250)
                        .alpha(0f)
                        .translationX(translateX)
                        .translationY(translateY)
                        .start()
                    mViewPager.animate()
                        .setDuration(250)
                        .alpha(0f)
                        .translationX(translateX)
                        .translationY(translateY)
                        .start()
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    super@UserProfileActivity.finish()
                    overridePendingTransition(0, 0)
                    ProfileChangeBroadcaster.getInstance().notifyRefresh()
                }
            })
            .start()
        val valueAnimator = ValueAnimator.ofInt(255, 0)
        valueAnimator.addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            val rootViewDrawable = mRootView.background.mutate()
            rootViewDrawable.alpha = value
        }
        valueAnimator.setDuration(250).start()
    }

    /**
     * Public because the automatic-login success path calls it again. Pages and the list are
     * created only on the first call. The page listener is set again and the menus are recomputed
     * on every call, since the logged-in user may have changed between calls.
     */
    fun setupProfile() {
        if (!this::mUserPhotoFragment.isInitialized) mUserPhotoFragment = UserPhotoFragment.newInstance(userInfo?.uid)
        if (!this::mProfileDetailFragment.isInitialized) mProfileDetailFragment = ProfileFragment.newInstance(userInfo?.uid)
        mUserPhotoFragment.setEventListener(object :
            UserPhotoFragment.FragmentEventListener {
            override fun onTopStateChanged(isTop: Boolean) {
                findViewById<RelativeLayout>(R.id.rl_back_to_top)
                    .visibility = if (isTop) View.VISIBLE else View.GONE
            }

            // The add-photo button is managed only on the user's own profile, and is hidden while
            // the photo list is empty.
            override fun onEmptyStateChanged(isEmpty: Boolean) {
                if (userInfo?.uid == UserManager.getInstance().currentUser?.uid) {
                    findViewById<ImageView>(R.id.iv_add_photo)
                        .visibility = if (isEmpty) View.GONE else View.VISIBLE
                }
            }

            override fun onPhotoDialogDismissed() {
                finish()
            }
        })
        // The guard stops a second call from adding both pages again. notifyDataSetChanged then
        // tells the adapter, which holds this same list, that its content changed.
        if (fragments.isEmpty()) {
            fragments.add(mUserPhotoFragment)
            fragments.add(mProfileDetailFragment)
        }
        val viewPager = findViewById<ScrollableViewPager>(R.id.id_stickynavlayout_viewpager)
        viewPager.adapter?.notifyDataSetChanged()
        // Another real user (not a system user, not the viewer) gets the full bottom menu when
        // opened from home, and only the floating gift button otherwise.
        if (!UserManager.isSystemUser(userInfo?.uid) &&
            UserManager.getInstance().currentUser?.uid != userInfo?.uid) {
            if (source == "show_matcher_profile_from_home") {
                findViewById<LottieAnimationView>(R.id.iv_right_bottom_send_gift)
                    .visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_bottom_menu)
                    .visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.ll_bottom_who_like_me_menu)
                    .visibility = View.GONE
            } else {
                findViewById<LottieAnimationView>(R.id.iv_right_bottom_send_gift)
                    .visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_bottom_menu)
                    .visibility = View.GONE
                findViewById<RelativeLayout>(R.id.ll_bottom_who_like_me_menu)
                    .visibility = View.GONE
            }
        } else {
            // A system user or the viewer's own profile gets no bottom menus and no more button;
            // share shows only on one's own profile.
            findViewById<ImageView>(R.id.iv_more).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_bottom_menu).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.ll_bottom_who_like_me_menu).visibility = View.GONE
            if (UserManager.getInstance().currentUser?.uid == userInfo?.uid) {
                findViewById<ImageView>(R.id.iv_share).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.iv_share).visibility = View.GONE
            }
        }
        if (UserManager.getInstance().currentUser?.uid == userInfo?.uid) {
            findViewById<ImageView>(R.id.iv_more)
                .visibility = View.GONE
        }
        // bindUserInfo shows the data from the extras at once, and fetchUserInfo replaces it when
        // the server responds.
        bindUserInfo()
        fetchUserInfo()
    }

    /**
     * Returns early if the activity is already destroyed, so no image load starts for a dead
     * context. Otherwise it loads headImg asynchronously and shows the bitmap, or a placeholder on
     * failure.
     */
    private fun loadAvatar() {
        if (AppUtils.isActivityDestroyed(this)) {
            return
        }
        GlideBitmapLoader.of(this)
            .setUrl(userInfo?.headImg)
            .setCallback(object :
                GlideBitmapLoader.LoadCallback {
                override fun onResourceReady(bitmap: Bitmap, url: String) {
                    findViewById<CircleImageView>(R.id.iv_user_avatar)
                        .setImageBitmap(bitmap)
                }

                override fun onLoadFailed() {
                    findViewById<CircleImageView>(R.id.iv_user_avatar)
                        .setImageResource(R.drawable.sc_image_default_place_hold_100)
                }
            }).load()
    }

    /**
     * Three checks in order. With no logged-in user it calls requireLogin. With an incomplete
     * profile it routes through ChallengeRouter with the fixed arguments shown. Only then is the
     * gift picker opened for the shown uid, name and first image.
     */
    private fun sendGift() {
        if (UserManager.getInstance().currentUser == null) {
            requireLogin()
            return
        }
        if (!UserManager.getInstance().isProfileComplete(true)) {
            ChallengeRouter.onActivityEvent(this, 13, 4097)
            return
        }
        ChallengeSdk.trackEventWithExtras(
            "social_homepage_gift_click",
            "from",
            "profile"
        )
        GiftSelectorActivity.launchFromActivity(
            this,
            userInfo?.uid,
            userInfo?.userName,
            userInfo?.firstImage,
            1,
            0
        )
    }

    /**
     * Shows the invalid-token toast. For the package type PackageHelper checks, it logs in
     * automatically: on success it stores the token and rebuilds the screen, and on error or
     * cancel it closes. Otherwise it opens the login screen with request code 1.
     */
    fun requireLogin() {
        showToast(
            UiUtils.getString(
                this,
                R.string.text_token_invalid
            )
        )
        if (PackageHelper.isSnapPackage()) {
            LoginManager2.autoLogin(
                this, object : LoginCallback {
                    override fun onLoginSuccess(token: LoginResultModel?, isNewUser: Boolean) {
                        UserManager.getInstance().onLogin(token)
                        setupProfile()
                    }

                    override fun onUserInfo(userInfoFromThirdPart: UserInfoFromThirdPart?) {}
                    override fun onError(errorCode: Int, err: String?) {
                        finish()
                    }

                    override fun onCancel() {
                        finish()
                    }
                }, PackageHelper.detectPackageType()
            )
        } else {
            ChallengeSdk.openLoginActivity(this, 1)
        }
    }

    /**
     * alpha is the scroll fraction from bindListeners, between 0 and 1. At 1 the bar shows dark
     * icons, the name in the title and a light status bar. Below 1 it shows white icons, hides the
     * title name and VIP icon, and uses a translucent status bar. The background follows
     * continuously: 0.5 gives (0.5 * 255).toInt() = 127.
     */
    private fun updateTitleBar(alpha: Float) {
        if (alpha >= 1) {
            findViewById<ImageView>(R.id.iv_back)
                .setImageResource(R.drawable.sc_selector_title_bar_icon_back)
            findViewById<ImageView>(R.id.iv_more)
                .setImageResource(R.drawable.sc_selector_title_bar_icon_more)
            findViewById<ImageView>(R.id.iv_share)
                .setImageResource(R.drawable.sc_selector_title_bar_icon_share)
            findViewById<TextView>(R.id.tv_user_name_in_title)
                .visibility = View.VISIBLE
            // On one's own profile the VIP look follows the logged-in user. For others it follows
            // userInfo, and a system user never gets the VIP title colour.
            if (userInfo?.uid == UserManager.getInstance().currentUser?.uid) {
                if (UserManager.getInstance().currentUser != null
                    && UserManager.getInstance().currentUser.isVipUser()) {
                    findViewById<ImageView>(R.id.iv_vip_icon)
                        .visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_user_name_in_title)
                        .setTextColor(resources.getColor(R.color.text_color_yellow_vip2))
                } else {
                    findViewById<ImageView>(R.id.iv_vip_icon)
                        .visibility = View.GONE
                    findViewById<TextView>(R.id.tv_user_name_in_title)
                        .setTextColor(resources.getColor(R.color.text_color_black_title))
                }
            } else if (userInfo!!.isVipUser() && !UserManager.isSystemUser(userInfo?.uid)) {
                findViewById<ImageView>(R.id.iv_vip_icon)
                    .visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_user_name_in_title)
                    .setTextColor(resources.getColor(R.color.text_color_yellow_vip2))
            } else {
                findViewById<ImageView>(R.id.iv_vip_icon)
                    .visibility = View.GONE
                findViewById<TextView>(R.id.tv_user_name_in_title)
                    .setTextColor(resources.getColor(R.color.text_color_black_title))
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppUtils.setLightStatusBar(this)
            }
        } else {
            findViewById<ImageView>(R.id.iv_vip_icon)
                .visibility = View.GONE
            findViewById<TextView>(R.id.tv_user_name_in_title)
                .visibility = View.GONE
            findViewById<ImageView>(R.id.iv_back)
                .setImageResource(R.drawable.sc_selector_title_bar_icon_back_white)
            findViewById<ImageView>(R.id.iv_more)
                .setImageResource(R.drawable.sc_selector_title_bar_icon_more_white)
            findViewById<ImageView>(R.id.iv_share)
                .setImageResource(R.drawable.sc_selector_title_bar_icon_share_white)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppUtils.setTranslucentStatusBar(this)
            }
        }
        val rlTop = findViewById<RelativeLayout>(R.id.rl_top_title)
        val rlBackground = rlTop.background.mutate()
        rlBackground.alpha = (alpha * 255).toInt()
    }

    fun bindListeners() {
        (findViewById<View>(R.id.sticky_nav_layout) as StickyNavLayout).setScrollerListener(object :
            StickyNavLayout.ScrollerListener {
            override fun onScroll(currentY: Int, maxY: Int) {
                LogUtils.log("setScrollerListener", currentY)
                // Scroll fraction capped at 1. With maxY 400, currentY -100 gives 0.25 and 600
                // gives 1; abs makes a negative offset count the same as a positive one.
                val alpha = Math.min(1f, Math.abs(currentY) * 1.0f / maxY)
                updateTitleBar(alpha)
            }
        })
        // Tab clicks style the labels and underlines at once, then switch pages. onPageSelected
        // applies the same styling again and also sets the add-photo, edit and back-to-top
        // buttons.
        findViewById<View>(R.id.rl_photo).setOnClickListener {
            findViewById<TextView>(R.id.tv_photo_label)
                .setTextColor(resources.getColor(R.color.sc_color_bg_gradient_middle))
            findViewById<View>(R.id.bottom_view_photo)
                .visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_profile_label)
                .setTextColor(resources.getColor(R.color.text_color_black_title))
            findViewById<View>(R.id.bottom_view_profile)
                .visibility = View.GONE
            val viewPager = findViewById<ScrollableViewPager>(R.id.id_stickynavlayout_viewpager)
            viewPager.currentItem = 0
        }
        findViewById<View>(R.id.rl_profile).setOnClickListener {
            findViewById<TextView>(R.id.tv_photo_label)
                .setTextColor(resources.getColor(R.color.text_color_black_title))
            findViewById<View>(R.id.bottom_view_photo)
                .visibility = View.GONE
            findViewById<TextView>(R.id.tv_profile_label)
                .setTextColor(resources.getColor(R.color.sc_color_bg_gradient_middle))
            findViewById<View>(R.id.bottom_view_profile)
                .visibility = View.VISIBLE
            val viewPager = findViewById<ScrollableViewPager>(R.id.id_stickynavlayout_viewpager)
            viewPager.currentItem = 1
        }
        // Fast repeat taps and a missing network are ignored. 4097 is the request code
        // onActivityResult uses to bind the edited current user again.
        findViewById<ImageView>(R.id.iv_profile_edit).setOnClickListener {
            if (isFastClick() || !isNetworkAvailableOrToast()) {
                return@setOnClickListener
            }
            val intent = Intent(this@UserProfileActivity, ProfileEditActivity::class.java)
            startActivityForResult(intent, 4097)
        }
        val viewPager = findViewById<ScrollableViewPager>(R.id.id_stickynavlayout_viewpager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    findViewById<TextView>(R.id.tv_photo_label)
                        .setTextColor(resources.getColor(R.color.sc_color_bg_gradient_middle))
                    findViewById<View>(R.id.bottom_view_photo)
                        .visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_profile_label)
                        .setTextColor(resources.getColor(R.color.text_color_black_title))
                    findViewById<View>(R.id.bottom_view_profile)
                        .visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_profile_edit)
                        .visibility = View.GONE
                    if (userInfo?.uid == UserManager.getInstance().currentUser?.uid) {
                        findViewById<ImageView>(R.id.iv_add_photo)
                            .visibility = View.VISIBLE
                    } else {
                        findViewById<ImageView>(R.id.iv_add_photo)
                            .visibility = View.GONE
                    }
                    // Back-to-top comes back only if the photo list is still scrolled away from
                    // its top.
                    findViewById<RelativeLayout>(R.id.rl_back_to_top)
                        .visibility =
                        if (mUserPhotoFragment.isScrolledFromTop()) View.VISIBLE else View.GONE
                } else if (position == 1) {
                    findViewById<TextView>(R.id.tv_photo_label)
                        .setTextColor(resources.getColor(R.color.text_color_black_title))
                    findViewById<View>(R.id.bottom_view_photo)
                        .visibility = View.GONE
                    findViewById<TextView>(R.id.tv_profile_label)
                        .setTextColor(resources.getColor(R.color.sc_color_bg_gradient_middle))
                    findViewById<View>(R.id.bottom_view_profile)
                        .visibility = View.VISIBLE
                    // The edit button shows on the detail page only for the viewer's own profile.
                    if (userInfo?.uid == UserManager.getInstance().currentUser?.uid) {
                        findViewById<ImageView>(R.id.iv_profile_edit)
                            .visibility = View.VISIBLE
                    } else {
                        findViewById<ImageView>(R.id.iv_profile_edit)
                            .visibility = View.GONE
                    }
                    findViewById<ImageView>(R.id.iv_add_photo)
                        .visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.rl_back_to_top)
                        .visibility = View.GONE
                }
            }

            // Forwards drag progress so the indicator moves with the pager.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                findViewById<SimpleViewPagerIndicator>(R.id.id_stickynavlayout_indicator)
                    .onPageScrolled(position, positionOffset)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        findViewById<ImageView>(R.id.iv_add_photo).setOnClickListener {
            mUserPhotoFragment.choosePhoto()
        }
        findViewById<RelativeLayout>(R.id.rl_back_to_top).setOnClickListener {
            findViewById<RelativeLayout>(R.id.rl_back_to_top)
                .visibility = View.GONE
            mUserPhotoFragment.scrollToTop()
        }
        // Bottom menu actions end the screen with click type 2, 1 or 3. The who_like_me buttons
        // below reuse 2 and 1, and all gift buttons share sendGift.
        findViewById<ImageView>(R.id.iv_dislike).setOnClickListener {
            setResultAndFinish(2)
        }
        findViewById<ImageView>(R.id.iv_like).setOnClickListener {
            setResultAndFinish(1)
        }
        findViewById<ImageView>(R.id.iv_super_like).setOnClickListener {
            setResultAndFinish(3)
        }
        findViewById<ImageView>(R.id.iv_share).setOnClickListener {
            shareProfile()
        }
        findViewById<ImageView>(R.id.iv_more).setOnClickListener {
            showMoreDialog()
        }
        findViewById<LottieAnimationView>(R.id.iv_gift).setOnClickListener {
            sendGift()
        }
        findViewById<LottieAnimationView>(R.id.iv_who_like_me_gift).setOnClickListener {
            sendGift()
        }
        findViewById<ImageView>(R.id.iv_who_like_me_dislike).setOnClickListener {
            setResultAndFinish(2)
        }
        findViewById<ImageView>(R.id.iv_who_like_me_like).setOnClickListener {
            setResultAndFinish(1)
        }
        findViewById<LottieAnimationView>(R.id.iv_right_bottom_send_gift).setOnClickListener {
            sendGift()
        }
        // Same choice as onBackPressed: animated exit when entered with the transition, plain
        // finish otherwise.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            if (needEnterAnim) {
                playExitAnimation()
            } else {
                finish()
            }
        }
        // Four quick taps on the name show the user id.
        findViewById<TextView>(R.id.tv_user_name).setOnClickListener {
            val currentTime = System.currentTimeMillis()
            // Taps less than 300 ms apart add one, and a slower tap resets the count to 0. The
            // first tap of a run only resets, so the uid is copied on the fifth fast tap, when the
            // count reaches exactly 4. Further taps in the same run copy nothing more.
            if (currentTime - lastClickTime < 300) {
                clickCount++
                if (clickCount == 4 && userInfo != null) {
                    AppUtils.copyToClipboard(this, userInfo?.uid)
                    showLongToast("userId: ${userInfo?.uid}")
                }
            } else {
                clickCount = 0
            }
            lastClickTime = currentTime
        }
    }

    private fun fetchUserInfo() {
        // No request is made without a uid, and the data from the extras stays on screen.
        if (userInfo?.uid == null) return
        UserService.loadUserBaseInfo(
            userInfo?.uid!!,
            object : UserService.UserInfoCallback {
                // Results that arrive after finishing has begun are dropped. A null user and any
                // failure leave the current data as it is.
                override fun onSuccess(userInfo: UserBaseInfo?, userProfileInfo: UserProfileInfo?) {
                    if (isFinishing) {
                        return
                    }
                    if (userInfo != null) {
                        // Qualified because the callback parameter has the same name as the field.
                        // The field is replaced before bindUserInfo reads it.
                        this@UserProfileActivity.userInfo = userInfo
                        bindUserInfo()
                        if (this@UserProfileActivity::mProfileDetailFragment.isInitialized) {
                            mProfileDetailFragment.updateProfile(
                                this@UserProfileActivity.userInfo
                            )
                        }
                    }
                }

                override fun onFailure(errorCode: Int, errMsg: String?) {}
            })
    }

    /**
     * Fills the header from userInfo. Gender 0 hides the icon, and 1 and 2 choose its image; any
     * other value leaves the icon as it was.
     */
    private fun bindUserInfo() {
        findViewById<TextView>(R.id.tv_user_name).text = userInfo?.userName
        findViewById<TextView>(R.id.tv_user_name_in_title).text = userInfo?.userName
        loadAvatar()
        if ((userInfo!!.gender == 0)) {
            findViewById<ImageView>(R.id.iv_user_sex).visibility = View.GONE
        } else if (userInfo!!.gender == 1) {
            findViewById<ImageView>(R.id.iv_user_sex).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_user_sex).setImageResource(R.drawable.icon_gender_male)
        } else if (userInfo!!.gender == 2) {
            findViewById<ImageView>(R.id.iv_user_sex).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_user_sex).setImageResource(R.drawable.icon_profile_sex_female)
        }
        // A result of 0 means no usable age, so the age text is hidden.
        val age: Int = calculateAge(userInfo!!.birthTime, userInfo!!.age)
        if (age != 0) {
            findViewById<TextView>(R.id.tv_user_age).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_user_age).text = age.toString()
        } else {
            findViewById<TextView>(R.id.tv_user_age).visibility = View.GONE
        }
        if (!TextUtils.isEmpty(userInfo!!.location)) {
            findViewById<TextView>(R.id.tv_user_location).text =
                userInfo!!.location.toString()
            findViewById<TextView>(R.id.tv_user_location).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_user_location).visibility = View.VISIBLE
            // The age-location separator shows only when both age and location are visible.
            // updateHoroscope runs after this and decides the location-sign separator.
            if (findViewById<TextView>(R.id.tv_user_age).visibility == View.VISIBLE) {
                findViewById<View>(R.id.view_user_age).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.view_user_age).visibility = View.GONE
            }
        } else {
            findViewById<TextView>(R.id.tv_user_location).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_user_location).visibility = View.GONE
            findViewById<View>(R.id.view_user_location).visibility = View.GONE
        }
        updateHoroscope(userInfo!!.birthTime)
        // For another real user the header background and badge follow that user's VIP state. For
        // oneself or a system user the menus and more button are hidden, and the VIP look follows
        // the logged-in user; a system user never gets it.
        if (!UserManager.isSystemUser(userInfo?.uid) &&
            userInfo?.uid != UserManager.getInstance().currentUser?.uid) {
            findViewById<ImageView>(R.id.iv_more).visibility = View.VISIBLE
            if (userInfo!!.isVipUser()) {
                findViewById<RelativeLayout>(R.id.id_stickynavlayout_topview)
                    .setBackgroundResource(R.drawable.snap_user_profile_vip_bg)
                findViewById<ImageView>(R.id.iv_vip_badge).visibility = View.VISIBLE
            } else {
                findViewById<RelativeLayout>(R.id.id_stickynavlayout_topview)
                    .setBackgroundResource(R.drawable.snap_user_profile_normal_bg)
                findViewById<ImageView>(R.id.iv_vip_badge).visibility = View.GONE
            }
        } else {
            findViewById<LinearLayout>(R.id.ll_bottom_menu).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.ll_bottom_who_like_me_menu).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_more).visibility = View.GONE
            if (!UserManager.isSystemUser(userInfo?.uid)
                && UserManager.getInstance().currentUser?.isVipUser() == true) {
                findViewById<RelativeLayout>(R.id.id_stickynavlayout_topview)
                    .setBackgroundResource(R.drawable.snap_user_profile_vip_bg)
                findViewById<ImageView>(R.id.iv_vip_badge).visibility = View.VISIBLE
            } else {
                findViewById<RelativeLayout>(R.id.id_stickynavlayout_topview)
                    .setBackgroundResource(R.drawable.snap_user_profile_normal_bg)
                findViewById<ImageView>(R.id.iv_vip_badge).visibility = View.GONE
            }
        }
    }

    /**
     * Prefers the age derived from birthTime and falls back to serverAge when that is 0 or less.
     * Long.MIN_VALUE marks a missing birth time. Example: missing birth time with serverAge 0
     * returns 0. Missing birth time with serverAge 25 returns 25 unless getAge gives a positive
     * value.
     */
    private fun calculateAge(birthTime: Long, serverAge: Int): Int {
        if ((birthTime == Long.MIN_VALUE) && serverAge <= 0) {
            return 0
        }
        var age: Int = AppUtils.getAge(birthTime)
        if (age <= 0 && serverAge > 0) {
            age = serverAge
        }
        return age
    }

    /**
     * Long.MIN_VALUE hides the sign. Otherwise the month and day are read in the device's default
     * time zone. Calendar.MONTH counts from 0, hence month + 1, so a March birth date passes 3.
     */
    private fun updateHoroscope(birthTime: Long) {
        if ((birthTime == Long.MIN_VALUE)) {
            findViewById<TextView>(R.id.tv_user_horoscope).visibility = View.GONE
            return
        }
        val calendar = Calendar.getInstance()
        calendar.time = Date(birthTime)
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]
        findViewById<TextView>(R.id.tv_user_horoscope).visibility = View.VISIBLE
        // The separator before the sign shows if either age or location is visible, and is hidden
        // when the sign is the only item.
        if (findViewById<TextView>(R.id.tv_user_age).visibility == View.VISIBLE) {
            findViewById<View>(R.id.view_user_location).visibility = View.VISIBLE
        } else if (findViewById<TextView>(R.id.tv_user_location).visibility == View.VISIBLE) {
            findViewById<View>(R.id.view_user_location).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.view_user_location).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tv_user_horoscope).text = String.format(
            "%s",
            HoroscopeManager.getInstance().getHoroscope(month + 1, day)
        )
    }

    /**
     * 4128 adds the returned photo to the front of the photo page, or reopens the picker when no
     * photo came back. 4099 hands the result to the photo page for upload. 4097 from the edit
     * button, with RESULT_OK, binds the header again and reloads the detail page.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 4128) {
            if (resultCode == RESULT_OK && data != null && ::mUserPhotoFragment.isInitialized) {
                val photo = data.getSerializableExtra("photo") as PhotoList.Photo
                mUserPhotoFragment.prependPhoto(photo)
            } else {
                mUserPhotoFragment.choosePhoto()
            }
        } else if (requestCode == 4099 && ::mUserPhotoFragment.isInitialized) {
            mUserPhotoFragment.uploadStickerPhoto(resultCode, data)
        } else if (requestCode == 4097 && resultCode == RESULT_OK && ::mProfileDetailFragment.isInitialized) {
            // After an edit the shown profile is the logged-in user, so userInfo is taken from
            // UserManager instead of being fetched again.
            userInfo = UserManager.getInstance().currentUser
            bindUserInfo()
            mProfileDetailFragment.reloadProfile()
        }
    }

    override fun onLayoutChanged(
        visible: Boolean,
        rootViewRect: Rect?,
        visibleRect: Rect?
    ) {
        super.onLayoutChanged(visible, rootViewRect, visibleRect)
        // A null root rect leaves the title bar height unchanged.
        if (rootViewRect != null) {
            // The root rect top offset is added to the base height kept in the tag, not to the
            // current height.
            adjustTitleBarHeight(rootViewRect.top)
        }
    }

    /**
     * Tracks the click, then on API 21 and later asks for storage write permission with request
     * code 101 and returns if it is not granted at that moment.
     */
    fun shareProfile() {
        ChallengeSdk.trackEventWithExtras("chat_share_click", "from", "others")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val isPermission = PermissionUtils.requestPermission(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE",
                101
            )
            if (!isPermission) {
                return
            }
        }
        // Any non-empty source other than home and rank is tracked as chat_in_share.
        if (!TextUtils.isEmpty(source)) {
            ChallengeSdk.trackEventWithExtras(
                "social_homepage_person_click",
                "from",
                when (source) {
                    "show_matcher_profile_from_home" -> "home_in_share"
                    "show_matcher_profile_from_rank" -> "rank_in_share"
                    else -> "chat_in_share"
                })
        }
        // The first share shows a progress dialog, loads the avatar, saves it as a cached JPEG,
        // stores the path in shareUrl and shares it. Later shares reuse the path directly. With no
        // head image nothing is shared.
        if (TextUtils.isEmpty(shareUrl)) {
            if (userInfo == null || TextUtils.isEmpty(userInfo?.headImg)) {
                return
            }
            val dialog: Dialog = DialogUtils.createBaseDialog(this)
            dialog.show()
            GlideBitmapLoader.of(this)
                .setUrl(userInfo?.headImg)
                .setCallback(object :
                    GlideBitmapLoader.LoadCallback {
                    override fun onResourceReady(bitmap: Bitmap, url: String) {
                        shareUrl = MediaUtils.saveJpegToCache(bitmap)
                        ChallengeSdk.shareProfile(this@UserProfileActivity, shareUrl)
                        DialogUtils.dismissQuietly(dialog)
                    }

                    override fun onLoadFailed() {
                        DialogUtils.dismissQuietly(dialog)
                    }
                })
                .load()
        } else {
            ChallengeSdk.shareProfile(this, shareUrl)
        }
    }

    private fun showMoreDialog() {
        // True only for that exact source string. An empty or null source counts as not from chat.
        val isFromChat = "show_matcher_profile_from_chat" == source
        DialogUtils.showMatchPageMoreDialog(this, object :
            DialogUtils.MoreActionListener {
            // Unmatch closes with click type 4, report opens the report dialog for the shown uid,
            // and remove-all does nothing here.
            override fun onUnmatchClick() {
                setResultAndFinish(4)
            }

            override fun onRemoveAllClick() {}
            override fun onReportClick() {
                DialogUtils.showReportDialog(this@UserProfileActivity, userInfo?.uid, 1)
            }
        }, isFromChat, false, 50)
    }

    /**
     * With the transition, back plays the exit animation, which finishes the activity when it
     * ends, instead of closing at once.
     */
    override fun onBackPressed() {
        if (needEnterAnim) {
            playExitAnimation()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Direct finish calls, such as from login errors or the photo dialog, still suppress the
     * window animation and send notifyTagAdded when the transition was used. The exit animation
     * skips this override by calling the base finish itself.
     */
    override fun finish() {
        super.finish()
        if (needEnterAnim) {
            ProfileChangeBroadcaster.getInstance().notifyTagAdded("")
            overridePendingTransition(0, 0)
        }
    }
}
