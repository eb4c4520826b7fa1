/*
 * Shows the party guidance screen, where the user can join the party, close the screen, or open a
 * help web page, and logs each button tap as a "lottery_join_click" event tagged with that button.
 * initViews binds the views, fills in the deadline text, wires the listeners and, on tall screens,
 * moves two texts up by adding bottom margin. A join tap first goes through isJoinBlocked, which
 * may start login or the user-details screen. The details screen reports back through
 * onActivityResult under requestCode, where the age check runs again. Both join paths end with
 * dismissPartyGuidance, openParty and finish, in that order.
 */
package com.cydelor.challenge.party.guidance

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cydelor.challenge.ChallengeRouter
import com.cydelor.challenge.ChallengeSdk
import com.cydelor.challenge.R
import com.cydelor.challenge.base.BaseActivity
import com.cydelor.challenge.base.BaseActivityInfo
import com.cydelor.challenge.base.WebViewActivity
import com.cydelor.challenge.data.ChallengePrefs
import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.util.PackageHelper
import com.cydelor.common.utils.DisplayUtils
import com.cydelor.common.utils.LogUtils
import com.cydelor.login.server.LoginResultModel
import com.cydelor.login.thirdLogin.LoginCallback
import com.cydelor.login.thirdLogin.UserInfoFromThirdPart

class PartyGuidanceActivity : BaseActivity<PartyGuidanceActivity.ActivityBundleInfo>() {
    private lateinit var joinPartyText: TextView
    private lateinit var closeIcon: ImageView
    private lateinit var helpIcon: ImageView
    private lateinit var partyTimeText: TextView
    private lateinit var partyContent3Text: TextView
    /**
     * onActivityResult compares incoming codes against this field, so only results from the
     * details-screen launch in isJoinBlocked continue the join flow.
     */
    private val requestCode = 2
    override fun initLayout() {
        setContentView(R.layout.activity_party_index)
    }

    override fun initData() {}


    private fun openNewYearPage() {
        WebViewActivity.start(
            this, "HAPPY NEW YEAR",
            "http://social.example/activity/2019-new-year/index.html", 4113
        )
    }

    override fun initViews() {
        ChallengeSdk.trackEvent("lottery_join_show")
        partyTimeText = findViewById(R.id.tv_party_time)
        partyContent3Text = findViewById(R.id.tv_party_content3)
        joinPartyText = findViewById(R.id.tv_join_party)
        closeIcon = findViewById(R.id.sc_iv_close)
        helpIcon = findViewById(R.id.sc_iv_help)

        // The text joins two string resources with a single space, with the draw date first and
        // the deadline second.
        partyTimeText.text = getString(R.string.sc_lottery_draw_on_date) + " " + getString(R.string.sc_party_deadline)

        setClickListeners()

        // Margins change only after the views are bound. A 1080x2160 screen gives a ratio of
        // exactly 2.0, so the extra 36dp and 24dp apply, while 1080x1920 (about 1.78) keeps the
        // layout's own margins.
        if (isLongScreen()) {
            LogUtils.log("isLongScreen", true)
            // The cast assumes the parent gives MarginLayoutParams. Assigning layoutParams back
            // afterwards is what makes the view request a new layout with the larger margin.
            val _layoutParams = (partyContent3Text.layoutParams as (ViewGroup.MarginLayoutParams))
            _layoutParams.bottomMargin = _layoutParams.bottomMargin + DisplayUtils.dpToPx(this, 36f)
            partyContent3Text.layoutParams = _layoutParams

            val _layoutParams2 = (partyTimeText.layoutParams as (ViewGroup.MarginLayoutParams))
            _layoutParams2.bottomMargin += DisplayUtils.dpToPx(this, 24f)
            partyTimeText.layoutParams = _layoutParams2
        }
    }

    // true when the screen is at least twice as tall as it is wide
    fun isLongScreen(): Boolean {
        // The height and width come from Resources.getSystem() metrics, which describe the whole
        // display rather than this activity's window.
        LogUtils.log("heightPixels", Resources.getSystem().displayMetrics.heightPixels)
        LogUtils.log("widthPixels", Resources.getSystem().displayMetrics.widthPixels)
        val _ratio: Float = Resources.getSystem().displayMetrics.heightPixels * 1.0f / Resources.getSystem().displayMetrics.widthPixels
        return _ratio >= 2
    }

    fun setClickListeners() {
        joinPartyText.setOnClickListener {
            // Taps that isFastClick rejects are dropped before any other check, so login or
            // navigation cannot start twice from a double tap.
            if (isFastClick()) {
                return@setOnClickListener
            }
            // A blocked tap has already started login, opened the details screen or shown a toast
            // inside isJoinBlocked, so the join event is tracked only for taps that pass.
            if (isJoinBlocked()) return@setOnClickListener
            val params = HashMap<String, String>()
            params["button"] = "join"
            ChallengeSdk.trackEventMap("lottery_join_click", params)
            // The guidance is marked dismissed before the party opens and this screen finishes,
            // the same order used in onActivityResult.
            ChallengePrefs.dismissPartyGuidance(this)
            ChallengeRouter.openParty(this)
            finish()
        }
        closeIcon.setOnClickListener {
            val params = HashMap<String, String>()
            params["button"] = "return"
            ChallengeSdk.trackEventMap("lottery_join_click", params)
            finish()
        }
        helpIcon.setOnClickListener {
            val params = HashMap<String, String>()
            params["button"] = "help"
            ChallengeSdk.trackEventMap("lottery_join_click", params)
            // Help leaves this activity open, and the web page is pushed on top of it.
            openNewYearPage()
        }
    }

    /**
     * Blocks and shows the age toast only for the snap package with a minor user; other packages
     * always pass here, while isJoinBlocked applies its minor check to every package.
     */
    private fun checkProfileAgeRestriction(): Boolean {
        if (PackageHelper.isSnapPackage() && UserManager.getInstance().isMinor()) {
            showToast(R.string.sc_toast_complete_profile_age)
            return true
        }
        return false
    }

    // returns true when login, missing user details or age keep the user from joining
    private fun isJoinBlocked(): Boolean {
        val _user: UserManager = UserManager.getInstance()
        // With no current user, login starts and the tap counts as blocked. After a successful
        // login the checks run again, which may open the details screen or show the age toast.
        if (_user.getCurrentUser() == null) {
            UserManager.loginIfNeeded(this, object : LoginCallback {
                override fun onLoginSuccess(user: LoginResultModel, firstLogin: Boolean) {
                    isJoinBlocked()
                }

                override fun onError(errorCode: Int, reason: String) {
                    // Error code 7 shows the age toast and every other error shows the
                    // network-error toast, while cancel shows nothing.
                    if (errorCode == 7) {
                        showToast(R.string.sc_toast_complete_profile_age)
                        return
                    }
                    showToast(R.string.sc_toast_network_error)
                }

                override fun onCancel() {
                }

                override fun onUserInfo(userInfo: UserInfoFromThirdPart) {
                }
            })
            return true
        }
        // Only the snap package sends users with missing details to the details screen, whose
        // result returns to onActivityResult under requestCode.
        if (PackageHelper.isSnapPackage() && UserManager.getInstance().needsUserDetails()) {
            ChallengeRouter.onActivityEvent(this, 10, requestCode)
            return true
        }
        if (UserManager.getInstance().isMinor()) {
            showToast(R.string.sc_toast_complete_profile_age)
            return true
        }

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with other request codes only reach super. For this code, any result other than
        // RESULT_OK closes the screen without joining.
        if (requestCode == this.requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // check age again
                if (checkProfileAgeRestriction()) {
                    return
                }
                ChallengePrefs.dismissPartyGuidance(this)
                ChallengeRouter.openParty(this)
                finish()
            } else {
                finish()
            }
        }
    }

    class ActivityBundleInfo : BaseActivityInfo() {

        companion object {
            const val serialVersionUID = 1L
        }
    }
}
