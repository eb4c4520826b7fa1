/*
 * Shows the result of a lottery draw: either a losing screen with shortcut tiles to other
 * features, or a winning screen that fetches the user's result from the server and collects one
 * screenshot plus typed account text as proof. initViews binds the views, sizes the tiles, wires
 * the listeners and calls startLoading. Every server reply, picker result or keystroke first
 * updates a few fields (resultFetched, hasLatestResult, lotteryResult, pickedImages,
 * imagesUploaded) and then calls updateViews, which picks the visible group from those fields
 * alone. Submission has two stages: uploadImages sends the picked file through BatchUploader, and
 * only when every file yields a URL does submitProof post it. Request codes given to pickers,
 * permission prompts and web pages are matched again in onRequestPermissionsResult and
 * onActivityResult.
 */
package com.cydelor.challenge.party

import android.annotation.TargetApi
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.constraintlayout.widget.Guideline
import androidx.core.app.ActivityCompat
import com.cydelor.challenge.ChallengeRouter
import com.cydelor.challenge.ChallengeSdk
import com.cydelor.challenge.R
import com.cydelor.challenge.base.ActivityLauncher
import com.cydelor.challenge.base.BaseActivity
import com.cydelor.challenge.base.BaseActivityInfo
import com.cydelor.challenge.base.ResponseCallback
import com.cydelor.challenge.base.WebViewActivity
import com.cydelor.challenge.bean.TheLotteryResult
import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.postoffice.PostOfficeMainActivity
import com.cydelor.challenge.server.ServerApiFactory
import com.cydelor.challenge.server.upload.BatchUploader
import com.cydelor.challenge.server.response.BaseResponseModel
import com.cydelor.challenge.util.AppConfig
import com.cydelor.challenge.util.AppUtils
import com.cydelor.challenge.util.DialogUtils
import com.cydelor.challenge.util.FileUtils
import com.cydelor.challenge.util.MediaUtils
import com.cydelor.challenge.util.PackageHelper
import com.cydelor.challenge.util.PermissionUtils
import com.cydelor.common.utils.bitmap.BitmapUtils
import java.util.Locale

class LotteryResultActivity : BaseActivity<BaseActivityInfo>() {
    companion object {
        /**
         * Passes the outcome as the boolean extra "is_win". initLayout reads it back with a
         * default of true, so a caller that omits it gets the winning screen.
         */
        fun start(context: Context, isWin: Boolean) {
            val intent = Intent(context, LotteryResultActivity::class.java)
            intent.putExtra("is_win", isWin)
            context.startActivity(intent)
        }
    }

    private lateinit var ivClose: ImageView

    private lateinit var guideline: Guideline

    private lateinit var groupWinning: Group
    private lateinit var tvGrandPrize: TextView
    private lateinit var tvFirstPrize: TextView

    private lateinit var layoutEmpty: View
    private lateinit var tvRetry: TextView
    private lateinit var progressBar: ProgressBar

    private lateinit var groupWinFillIn: Group
    private lateinit var tvFillInTips: TextView
    private lateinit var layoutPickImage: View
    private lateinit var tvPickNull: TextView
    private lateinit var ivPickSelected: ImageView
    private lateinit var edtAccountInput: EditText
    private lateinit var tvUpload: TextView

    private lateinit var groupWinFillOut: Group
    private lateinit var tvFillOutTips: TextView
    private lateinit var tvYourAccountContent: TextView
    private lateinit var tvDone: TextView

    private lateinit var groupLosing: Group

    private lateinit var ivWink: ImageView
    private lateinit var ivWinkHelp: ImageView

    private lateinit var ivRing: ImageView
    private lateinit var ivRingHelp: ImageView

    private lateinit var ivPostOffice: ImageView
    private lateinit var ivSoulMate: ImageView
    private lateinit var tvSoulMateName: TextView

    private lateinit var tvExplore: TextView

    private lateinit var loadingDialog: Dialog

    /**
     * Fixed for the life of the screen once initLayout has read the extra. It chooses between the
     * winning branch and the losing branch in updateViews and startLoading.
     */
    private var isWin: Boolean = true
    /**
     * Set to true when the fetched result carries mLatest, or when the proof post returns true. It
     * switches the winning screen from the fill-in form to the confirmation view.
     */
    private var hasLatestResult = false
    /**
     * Holds at most one cached JPEG path, because both picker branches in onActivityResult clear
     * the list before adding to it.
     */
    private val pickedImages = mutableListOf<String>()
    /**
     * Filled by the upload callback with each non-empty URL. onAllComplete compares its size with
     * pickedImages to judge whether the upload succeeded.
     */
    private val uploadedImageUrls = mutableListOf<String>()
    private val imageUploader = BatchUploader()
    /**
     * Lets a second tap on upload skip the file upload and resend only the proof. It is reset to
     * false whenever a new image is picked, so the new file is uploaded.
     */
    private var imagesUploaded = false
    /**
     * True only after a successful fetch. The show* methods use it to show either the content
     * groups or the retry/loading layout.
     */
    private var resultFetched = false
    private var lotteryResult: TheLotteryResult? = null

    override fun initLayout() {
        setContentView(R.layout.sc_activity_lottery_result)
        // The extra is read here, and isWin is then used by initViews through startLoading and
        // updateViews.
        isWin = intent.getBooleanExtra("is_win", true)
    }

    override fun initViews() {
        ivClose = findViewById(R.id.iv_close)

        guideline = findViewById(R.id.guide_line)

        groupWinning = findViewById(R.id.group_winning)
        tvGrandPrize = findViewById(R.id.tv_win_grand_prize)
        tvFirstPrize = findViewById(R.id.tv_win_first_prize)

        layoutEmpty = findViewById(R.id.fl_retry_refresh)
        progressBar = findViewById(R.id.pb_item_loading)
        tvRetry = findViewById(R.id.tv_item_retry)

        groupWinFillIn = findViewById(R.id.group_winning_fill_in)
        tvFillInTips = findViewById(R.id.tv_win_sub_title)
        layoutPickImage = findViewById(R.id.layout_add_screenshot)
        tvPickNull = findViewById(R.id.tv_add_screenshot)
        ivPickSelected = findViewById(R.id.iv_add_screenshot_tick)
        edtAccountInput = findViewById(R.id.edt_account_input)
        tvUpload = findViewById(R.id.tv_upload)

        groupWinFillOut = findViewById(R.id.group_winning_fill_out)
        tvFillOutTips = findViewById(R.id.tv_win_fill_out_title)
        tvYourAccountContent = findViewById(R.id.tv_your_account_content)
        tvDone = findViewById(R.id.tv_done)

        groupLosing = findViewById(R.id.group_losing)

        ivWink = findViewById(R.id.iv_wink_bg)
        ivWinkHelp = findViewById(R.id.iv_rules_help_wink)

        ivRing = findViewById(R.id.iv_ring_bg)
        ivRingHelp = findViewById(R.id.iv_rules_help_ring)

        ivPostOffice = findViewById(R.id.iv_post_office_bg)
        ivSoulMate = findViewById(R.id.iv_soul_mate_bg)
        tvSoulMateName = findViewById(R.id.tv_soul_mate_name)

        tvExplore = findViewById(R.id.tv_explore)

        // Not cancelable, so the user cannot dismiss it while an upload or a proof post is
        // running. It is dismissed by the callbacks, or quietly in onDestroy.
        loadingDialog = DialogUtils.createBaseDialog(this).apply {
            setCancelable(false)
        }

        AppUtils.resizeByScreenWidth(this, ivWink, 156, 90)

        AppUtils.resizeByScreenWidth(this, ivRing, 156, 90)

        // Posting defers the work until after layout, so measuredWidth holds the laid-out size.
        // The post office and soul mate tiles take the wink tile's width and a height scaled by
        // 104/156; for example a width of 312 gives 312 * 104 / 156 = 208, using integer division.
        ivWink.post {
            val width = ivWink.measuredWidth
            val height = width * 104 / 156
            setViewSize(ivPostOffice, width, height)
            setViewSize(ivSoulMate, width, height)
        }

        // The label is replaced only when isSnapPackage is false; otherwise the layout's own text
        // stays.
        if (!PackageHelper.isSnapPackage()) {
            tvSoulMateName.text = getString(R.string.snap_chat_discover_swish)
        }

        // Runs before any fetch, so on the winning screen resultFetched is still false and the
        // retry layout shows. showLoading(true) then swaps the retry text for the progress bar
        // inside that layout.
        updateViews()

        showLoading(true)

        setupListeners()

        // Started after the listeners are attached, so the retry button already works if the fetch
        // fails.
        startLoading()
    }

    override fun initData() {
    }

    /**
     * The losing screen never fetches. When offline, the winning screen goes straight to the retry
     * text, and tvRetry's handler starts the fetch later.
     */
    private fun startLoading() {
        if (!isWin) {
            return
        }

        if (isNetworkAvailable()) {
            fetchLotteryResult()
        } else {
            showLoading(false)
        }
    }

    /**
     * Redraws the whole screen from the current fields, and can be called any number of times. It
     * runs after every fetch, pick, submit and keystroke. The winning screen shows the
     * confirmation once hasLatestResult is set; otherwise it shows the form.
     */
    private fun updateViews() {
        if (isWin) {
            if (hasLatestResult) {
                showFillOutGroup()
                // The format string is filled with the fixed argument 5.
                tvFillOutTips.text = String.format(
                    getString(R.string.sc_lottery_tips_contact_with),
                    5
                )
                // When the server returned mLatest, its account is shown. Otherwise the view keeps
                // the text mirrored from the input by the TextWatcher.
                if (null != lotteryResult?.mLatest) {
                    tvYourAccountContent.text = lotteryResult?.mLatest?.mAccount
                }
            } else {
                showWinningGroup()
                setPickImageSelected(pickedImages.isNotEmpty())
                // Upload is enabled only when an image is picked and the account field is
                // non-empty. For example, with an image picked and an empty field, the button
                // stays disabled.
                val isAccountFilled = pickedImages.isNotEmpty() && !edtAccountInput.text.isNullOrEmpty()
                tvUpload.isEnabled = isAccountFilled
                // The deadline text and the lock only apply once a result exists. When mUploadable
                // is false, the picker and the input are disabled and focus is taken off the
                // input.
                lotteryResult?.let {
                    tvFillInTips.text = buildDeadlineText()
                    if (!it.mUploadable) {
                        layoutPickImage.isEnabled = false
                        edtAccountInput.isEnabled = false
                        edtAccountInput.clearFocus()
                    }
                }
            }

            // The prize lines are written only for a non-empty mList. The first entry's mType
            // chooses the prize label, and mSum fills the bonus line.
            lotteryResult?.mList?.takeIf {
                it.isNotEmpty()
            }?.let {
                tvGrandPrize.text = lotteryResult?.mList?.get(0)?.let {
                    String.format(
                        getString(R.string.sc_lottery_winning_prize),
                        getPrizeName(it)
                    )
                }
                tvFirstPrize.text = String.format(
                    getString(R.string.sc_lottery_winning_bonus),
                    lotteryResult?.mSum.toString()
                )
            }
        } else {
            showLosingGroup()
        }
    }

    /**
     * Formats the deadline into the tips string, then styles the first place where the deadline
     * text occurs as bold italic. For example, a 5-character deadline found at index 10 is styled
     * over [10, 15). It is only reached from updateViews when lotteryResult is non-null, and it
     * needs deadlineFormat to be non-null.
     */
    private fun buildDeadlineText(): CharSequence {
        val deadline = lotteryResult?.deadlineFormat
        val deadlineTips = String.format(getString(R.string.sc_lottery_update_info_deadline), deadline)
        val builder = SpannableStringBuilder(deadlineTips)
        val start = deadlineTips.indexOf(deadline!!)
        builder.setSpan(
            StyleSpan(Typeface.BOLD_ITALIC),
            start,
            start + deadline.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return builder
    }

    /**
     * Maps mType to a label: 100 is the grand prize and 1 to 7 are the numbered prizes. Any other
     * value yields an empty string, which is inserted into the prize format as blank.
     */
    private fun getPrizeName(prize: TheLotteryResult.Prize): String {
        return when (prize.mType) {
            100 -> getString(R.string.sc_text_grand_prize)
            1 -> getString(R.string.sc_text_first_prize)
            2 -> getString(R.string.sc_text_second_prize)
            3 -> getString(R.string.sc_text_third_prize)
            4 -> getString(R.string.sc_text_fourth_prize)
            5 -> getString(R.string.sc_text_fifth_prize)
            6 -> getString(R.string.sc_text_sixth_prize)
            7 -> getString(R.string.sc_text_seventh_prize)
            else -> ""
        }
    }

    /**
     * Toggles inside the retry layout: the container holding tvRetry and the progress bar are
     * never visible at the same time. Whether the whole layout shows is decided separately by the
     * show* methods.
     */
    private fun showLoading(isLoading: Boolean) {
        if (isLoading) {
            (tvRetry.parent as View).visibility = View.GONE
            progressBar.visibility = View.VISIBLE
        } else {
            (tvRetry.parent as View).visibility = View.VISIBLE
            progressBar.visibility = View.GONE
        }
    }

    /**
     * The fill-in form appears only after a successful fetch. Before that, or after a failure, the
     * retry layout takes its place.
     */
    private fun showWinningGroup() {
        groupWinning.visibility = View.VISIBLE
        if (resultFetched) {
            layoutEmpty.visibility = View.GONE
            groupWinFillIn.visibility = View.VISIBLE
        } else {
            layoutEmpty.visibility = View.VISIBLE
            groupWinFillIn.visibility = View.GONE
        }
        groupWinFillOut.visibility = View.GONE
        groupLosing.visibility = View.GONE
    }

    /**
     * The tick image and the empty prompt swap, so exactly one of them shows at a time.
     */
    private fun setPickImageSelected(isSelected: Boolean) {
        layoutPickImage.isSelected = isSelected
        if (isSelected) {
            tvPickNull.visibility = View.GONE
            ivPickSelected.visibility = View.VISIBLE
        } else {
            tvPickNull.visibility = View.VISIBLE
            ivPickSelected.visibility = View.GONE
        }
    }

    private fun showFillOutGroup() {
        groupWinning.visibility = View.VISIBLE
        groupWinFillIn.visibility = View.GONE
        if (resultFetched) {
            layoutEmpty.visibility = View.GONE
            groupWinFillOut.visibility = View.VISIBLE
        } else {
            layoutEmpty.visibility = View.VISIBLE
            groupWinFillOut.visibility = View.GONE
        }
        groupWinFillOut.visibility = View.VISIBLE
        groupLosing.visibility = View.GONE
    }

    /**
     * Only the two top-level groups change here; the retry layout and the sub-groups keep whatever
     * visibility they had.
     */
    private fun showLosingGroup() {
        groupWinning.visibility = View.GONE
        groupLosing.visibility = View.VISIBLE
    }

    /**
     * Assigning layoutParams back to the view is what makes it apply the new size and lay itself
     * out again; changing the fields alone would not.
     */
    private fun setViewSize(view: View, width: Int, height: Int) {
        val layoutParams = view.layoutParams
        layoutParams.width = width
        layoutParams.height = height
        view.layoutParams = layoutParams
    }

    /**
     * Most handlers drop the tap when isFastClick reports a repeat. The tracking calls on the
     * tiles come before that check, so repeated taps are still recorded.
     */
    private fun setupListeners() {
        ivClose.setOnClickListener {
            if (isFastClick()) {
                return@setOnClickListener
            }

            onBackPressed()
        }

        layoutPickImage.setOnClickListener {
            if (isFastClick()) {
                return@setOnClickListener
            }

            pickImage()
        }
        edtAccountInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Mirrors the typed text into the confirmation view and reruns updateViews, so the
            // upload button's enabled state follows every keystroke.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                tvYourAccountContent.text = s
                updateViews()
            }
        })

        tvUpload.setOnClickListener {
            if (isFastClick()) {
                return@setOnClickListener
            }

            // After a successful upload, a later tap (for example after a failed proof post)
            // resends only the proof with the URL already stored.
            if (imagesUploaded) {
                submitProof()
            } else {
                uploadImages()
            }
        }
        tvDone.setOnClickListener {
            if (isFastClick()) {
                return@setOnClickListener
            }

            onBackPressed()
        }
        tvExplore.setOnClickListener {
            ChallengeRouter.trackEventWithExtras("lottery_end_click", "click", "exploremore")

            if (isFastClick()) {
                return@setOnClickListener
            }

            ChallengeRouter.openMatchLauncher(this)
        }

        ivWink.setOnClickListener {
            ChallengeRouter.trackEventWithExtras("lottery_end_click", "click", "wink")

            // The page opens only when the tap is not a repeat and checkProfileComplete returns
            // false; true from that method means the user is blocked.
            if (!isFastClick() && !checkProfileComplete()) {
                openWinkPage()
            }
        }
        ivWinkHelp.setOnClickListener {
            ChallengeRouter.trackEventWithExtras("lottery_end_click", "click", "wink_help")

            if (isFastClick()) {
                return@setOnClickListener
            }

            // Uses request code 4112. When this page returns RESULT_OK, onActivityResult runs the
            // age check again and opens the wink page.
            WebViewActivity.start(
                this@LotteryResultActivity,
                getString(R.string.sc_text_help_what_is_wink),
                AppConfig.UrlConfig.getSweetChatUrl(),
                4112
            )
        }

        ivRing.setOnClickListener {
            ChallengeRouter.trackEventWithExtras("lottery_end_click", "click", "ring")

            if (!isFastClick() && !checkProfileComplete()) {
                openRingPage()
            }
        }
        ivRingHelp.setOnClickListener {
            ChallengeRouter.trackEventWithExtras("lottery_end_click", "click", "ring_help")

            if (isFastClick()) {
                return@setOnClickListener
            }

            // Uses request code 4113. When this page returns RESULT_OK, onActivityResult runs the
            // age check and opens the ring page.
            WebViewActivity.start(
                this@LotteryResultActivity,
                getString(R.string.sc_discover_whats_ring),
                AppConfig.UrlConfig.getRingUrl(),
                4113
            )
        }

        ivPostOffice.setOnClickListener {
            ChallengeRouter.trackEventWithExtras("lottery_end_click", "click", "postoffice")

            if (!isFastClick() && !checkProfileComplete()) {
                openPostOffice()
            }
        }

        ivSoulMate.setOnClickListener {
            ChallengeRouter.trackEventWithExtras("lottery_end_click", "click", "soulmate")

            // hasRestriction covers both the repeat-tap check and the profile checks, and it may
            // open verification instead of the soul mate page.
            if (hasRestriction()) {
                return@setOnClickListener
            }

            openSoulMate()
        }
        tvRetry.setOnClickListener {
            // Needs the network, and shows a toast otherwise. It then shows the progress bar and
            // fetches again, and the fetch callbacks decide what shows next.
            if (isFastClick() || !isNetworkAvailableOrToast()) {
                return@setOnClickListener
            }

            showLoading(true)
            fetchLotteryResult()
        }
    }

    /**
     * Returns true when the user is blocked, with a toast. This happens only when isSnapPackage is
     * true and the user is a minor; in other cases it returns false.
     */
    private fun checkProfileComplete(): Boolean {
        if (PackageHelper.isSnapPackage() && UserManager.getInstance().isMinor()) {
            showToast(R.string.sc_toast_complete_profile_age)
            return true
        }
        return false
    }

    /**
     * The conditions are checked in order, so a repeat tap returns before any profile check can
     * open verification or show a toast.
     */
    private fun hasRestriction(): Boolean {
        return isFastClick() || checkRestrictionToast()
    }

    /**
     * With isSnapPackage and missing user details, it opens verification with code 4097;
     * onActivityResult then checks age and opens the soul mate page. The minor check applies in
     * any package.
     */
    private fun checkRestrictionToast(): Boolean {
        if (PackageHelper.isSnapPackage()
            && UserManager.getInstance().needsUserDetails()
        ) {
            openVerification()
            return true
        }
        if (UserManager.getInstance().isMinor()) {
            showToast(R.string.sc_toast_complete_profile_age)
            return true
        }
        return false
    }

    private fun openWinkPage() {
        ChallengeRouter.playLandWink(this)
    }

    private fun openRingPage() {
        ChallengeRouter.playLandRing(this, 4132)
    }

    private fun openPostOffice() {
        val bundleInfo = PostOfficeMainActivity.ActivityBundleInfo()
        ActivityLauncher.startActivity(this, PostOfficeMainActivity::class.java, bundleInfo)
    }

    /**
     * Which route opens the match page depends on isSnapPackage.
     */
    private fun openSoulMate() {
        if (PackageHelper.isSnapPackage()) {
            ChallengeRouter.onMatchTabChanged(this, 1)
        } else {
            ChallengeRouter.openMatchForResultWithCode(this, 1)
        }
    }

    private fun openVerification() {
        ChallengeRouter.onActivityEvent(this, 9, 4097)
    }

    private fun openCamera() {
        ChallengeSdk.openPublishCamera(this, 4099)
    }

    private fun openGallery() {
        AppUtils.pickImage(this, 4098)
    }

    /**
     * Without the storage permission, it shows an explanation dialog whose allow button requests
     * the permission with code 8193. A grant then opens the gallery from
     * onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    fun pickImage() {
        if (!PermissionUtils.checkPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            val message = getString(R.string.sc_request_permission_photos)
            showPermissionDialog(
                message,
                "android.permission.WRITE_EXTERNAL_STORAGE",
                8193
            )
        } else {
            openGallery()
        }
    }

    /**
     * Deny does nothing through NoOpClickListener, and allow issues the system request. Because
     * the dialog is not cancelable, the user has to press one of the two buttons.
     */
    private fun showPermissionDialog(message: String, permission: String, requestCode: Int) {
        DialogUtils.showAlertDialog(
            this,
            getString(R.string.sc_dialog_request_permission_title),
            message,
            getString(R.string.sc_dialog_request_permission_button_deny),
            getString(R.string.sc_dialog_request_permission_button_allow),
            NoOpClickListener,
            DialogInterface.OnClickListener { dialog, which ->
                ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
            }
        ).setCancelable(false)
    }

    /**
     * Returns silently when there is no current user, which leaves the loading state as it was.
     * The path is built from the uid and the fixed lottery id, so uid "42" gives
     * "/activity/42/2019/result". The path is then passed to buildApiUrl to produce the auth key
     * sent with the call.
     */
    private fun fetchLotteryResult() {
        if (null == UserManager.getInstance().currentUser) {
            return
        }
        val uid = UserManager.getInstance().currentUser.uid
        val lotteryId = "2019"
        val path = String.format(Locale.US, "/activity/%s/%s/result", uid, lotteryId)
        val authKey = UserManager.buildApiUrl(path)
        ServerApiFactory.getApi().getLotteryResult(
            uid,
            lotteryId,
            uid,
            authKey

        ).enqueue(object : ResponseCallback<BaseResponseModel<TheLotteryResult>>() {
            override fun onSuccess(result: BaseResponseModel<TheLotteryResult>?) {
                // Each callback returns early when the activity is finishing, so it does not touch
                // a closing screen.
                if (isFinishing) {
                    return
                }
                // Stores the data and derives hasLatestResult from whether mLatest is present; a
                // null data leaves both lotteryResult and mLatest null.
                resultFetched = true
                lotteryResult = result?.data
                hasLatestResult = (result?.data?.mLatest != null)
                showLoading(true)
                updateViews()
            }

            override fun onOtherCode(result: BaseResponseModel<TheLotteryResult>?) {
                if (isFinishing) {
                    return
                }
                // A non-success code is treated the same as a failure: the retry text shows and
                // the form stays hidden.
                resultFetched = false
                showLoading(false)
                updateViews()
            }

            override fun onFail(code: Int, message: String?) {
                if (isFinishing) {
                    return
                }
                resultFetched = false
                showLoading(false)
                updateViews()
            }
        })
    }

    /**
     * Rejects text that is empty after trimming; for example "   " shows a toast and closes the
     * dialog. When it is called from onAllComplete the dialog is already showing, so the network
     * check is skipped there.
     */
    private fun submitProof() {
        val facebookLink = edtAccountInput.text.toString()
        if (TextUtils.isEmpty(facebookLink.trim())) {
            showToast(getString(R.string.sc_toast_feedback_please_say_something))
            loadingDialog.dismiss()
            return
        }

        if (!loadingDialog.isShowing) {
            if (!isNetworkAvailableOrToast()) {
                return
            }
            loadingDialog.show()
        }

        val uid = UserManager.getInstance().currentUser.uid
        val lotteryId = "2019"
        val body = HashMap<String, Any>()
        // Sends the first stored URL, the only one the single-image list can produce, together
        // with the untrimmed input text.
        body["image"] = uploadedImageUrls[0]
        body["facebook"] = edtAccountInput.text.toString()
        val path = String.format(Locale.US, "/activity/%s/upload/%s/proof", uid, lotteryId)
        // The auth key is derived from the proof path in the same way as for the fetch.
        val authKey = UserManager.buildApiUrl(path)

        ServerApiFactory.getApi().uploadActivityProof(
            uid,
            lotteryId,
            body,
            uid,
            authKey
        ).enqueue(object : ResponseCallback<BaseResponseModel<Boolean>>() {
            override fun onSuccess(result: BaseResponseModel<Boolean>?) {
                if (isFinishing) {
                    return
                }
                // A false or null reply leaves the form in place, so the user can tap upload
                // again, which resends only the proof.
                hasLatestResult = result?.data ?: false
                updateViews()
            }

            override fun onOtherCode(result: BaseResponseModel<Boolean>?) {
                hasLatestResult = false
                updateViews()
            }

            override fun onFail(code: Int, message: String?) {
                hasLatestResult = false
                updateViews()
            }

            // Runs after any outcome to close the dialog, unless the activity is finishing.
            override fun onAfter() {
                super.onAfter()
                if (isFinishing) {
                    return
                }
                loadingDialog.dismiss()
            }

        })
    }

    /**
     * Needs the network and a picked image; otherwise it returns before showing the dialog.
     */
    private fun uploadImages() {
        if (!isNetworkAvailableOrToast()) {
            return
        }

        if (pickedImages.isEmpty()) {
            return
        }

        loadingDialog.show()

        // Old URLs are cleared so the count check in onAllComplete compares only this run.
        uploadedImageUrls.clear()
        // The callback is installed before startUploads so no result can arrive without it.
        imageUploader.setCallback(object : BatchUploader.UploadCallback {
            override fun onFileUploaded(position: Int, url: String?) {
                if (!url.isNullOrEmpty()) {
                    uploadedImageUrls.add(url)
                }
            }

            override fun onAllComplete() {
                if (isFinishing) {
                    return
                }
                // Succeeds only when every picked file gave a non-empty URL. For example, 1 picked
                // and 1 URL submits the proof; 1 picked and 0 URLs dismisses the dialog and shows
                // the failure toast.
                if (uploadedImageUrls.size == pickedImages.size) {
                    imagesUploaded = true
                    submitProof()
                } else {
                    imagesUploaded = false
                    loadingDialog.dismiss()
                    showToast(getString(R.string.sc_toast_feedback_upload_failed))
                }
            }
        })
        imageUploader.startUploads(pickedImages)
    }

    override fun onResume() {
        super.onResume()
        // Records the show event on every resume, including each return from screens opened here.
        ChallengeRouter.trackEventWithExtras(
            "lottery_end_show",
            "type",
            if (isWin) "win" else "lose"
        )
    }

    override fun onDestroy() {
        // The check is needed because the property is lateinit, so reading it before initViews
        // assigned it would throw.
        if (::loadingDialog.isInitialized) {
            DialogUtils.dismissQuietly(loadingDialog)
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // The close event is tracked only on the losing screen, after the default back handling
        // has run.
        if (!isWin) {
            ChallengeRouter.trackEventWithExtras("lottery_end_click", "click", "close")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            8193 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery()
                }
            }

            // Handles request code 8194 with the same grant check as the gallery case, but opens
            // the camera instead.
            8194 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // This is the result of verification. It continues only on RESULT_OK and a passing age
            // check, then opens the soul mate page.
            4097 -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }

                if (checkProfileComplete()) {
                    return
                }

                openSoulMate()
            }

            // Gallery result: the path is resolved from the returned URI, decoded with 960 by 960
            // limits and saved again as a cache JPEG. That copy replaces any earlier pick and
            // resets imagesUploaded, so the next upload tap sends the new file.
            4098 -> {
                if (resultCode == Activity.RESULT_OK && null != data) {
                    var pickFilePath = FileUtils.getPathFromUri(this, data.data)
                    if (TextUtils.isEmpty(pickFilePath)) {
                        showToast(R.string.sc_toast_feedback_pictures_do_not_exist)
                        return
                    }

                    // A second empty-path check follows because the save to cache can also fail to
                    // produce a path.
                    val bitmap = BitmapUtils.decodeScaledBitmap(pickFilePath, 960, 960)
                    pickFilePath = MediaUtils.saveJpegToCache(bitmap)
                    if (TextUtils.isEmpty(pickFilePath)) {
                        showToast(R.string.sc_toast_feedback_pictures_do_not_exist)
                        return
                    }

                    imagesUploaded = false
                    layoutPickImage.isSelected = true
                    pickedImages.clear()

                    pickedImages.add(pickFilePath)
                    updateViews()
                }
            }

            // Camera result, handled the same way as the gallery case.
            4099 -> {
                if (resultCode == Activity.RESULT_OK && null != data) {
                    var pickFilePath = FileUtils.getPathFromUri(this, data.data)
                    if (TextUtils.isEmpty(pickFilePath)) {
                        showToast(R.string.sc_toast_feedback_pictures_do_not_exist)
                        return
                    }

                    val bitmap = BitmapUtils.decodeScaledBitmap(pickFilePath, 960, 960)
                    pickFilePath = MediaUtils.saveJpegToCache(bitmap)
                    if (TextUtils.isEmpty(pickFilePath)) {
                        showToast(R.string.sc_toast_feedback_pictures_do_not_exist)
                        return
                    }

                    imagesUploaded = false
                    layoutPickImage.isSelected = true
                    pickedImages.clear()

                    pickedImages.add(pickFilePath)
                    updateViews()
                }
            }

            // This is the return from the wink help page. Wink opens only on RESULT_OK, and only
            // after the age check passes.
            4112 -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (checkProfileComplete()) {
                        return
                    }
                    openWinkPage()
                }
            }

            // This is the return from the ring help page, handled in the same way to open ring.
            4113 -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (checkProfileComplete()) {
                        return
                    }
                    openRingPage()
                }
            }
        }
    }

    /**
     * Serves as the deny button's listener, and doing nothing on click is its whole behavior.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }
}
