/*
 * Previews one local image, lets the user pick public or private, and uploads it behind a progress
 * dialog, returning the saved photo to the caller. initLayout has to run before initViews, because
 * initViews loads imagePath into the preview and registers the progress listener under it.
 * Progress reaches the dialog from two places: TransferManager's listener keyed by imagePath, and
 * the UserService callbacks. Those callbacks end by finishing with RESULT_OK and a "photo" extra,
 * or by dismissing the dialog with a toast.
 */
package com.cydelor.challenge.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import com.bumptech.glide.Glide
import com.cydelor.challenge.R
import com.cydelor.challenge.base.BaseActivity
import com.cydelor.challenge.base.BaseActivityInfo
import com.cydelor.challenge.bean.PhotoList
import com.cydelor.challenge.bean.UserPicture
import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.server.UserService
import com.cydelor.challenge.server.progress.ProgressCallback
import com.cydelor.challenge.server.progress.TransferManager
import com.cydelor.challenge.util.AppUtils
import com.cydelor.challenge.util.DialogUtils
import com.cydelor.challenge.widget.dialog.PhotoUploadDialog
import com.cydelor.common.utils.LogUtils

import java.io.Serializable

class PhotoUploadActivity : BaseActivity<BaseActivityInfo>() {

    private lateinit var layoutTitleBar: View
    private lateinit var ivBack: ImageView
    private lateinit var ivPhoto: ImageView
    private lateinit var tvPrivacy: TextView
    private lateinit var switchPrivacy: Switch
    private lateinit var ivUpload: ImageView
    private lateinit var photoUploadDialog: PhotoUploadDialog

    private lateinit var imagePath: String
    private var stickerId: String? = ""
    private var uploadedUrl = ""
    private var isPublic = true

    /**
     * Set on the first back press so the confirm dialog appears only once.
     */
    private var isExitDialogShown = false

    /**
     * True when the current user's firstImage is null or empty; setListeners then locks the
     * privacy switch.
     */
    private var isLastPublicPhoto = false


    override fun initLayout() {
        setContentView(R.layout.sc_activity_photo_upload)
        // These keys must match the ones start puts into the intent.
        imagePath = intent.getStringExtra("imagePath")
        stickerId = intent.getStringExtra("sticker_id")
    }

    override fun initViews() {
        layoutTitleBar = findViewById(R.id.layout_title_bar)
        ivBack = findViewById(R.id.iv_title_bar_left)
        ivPhoto = findViewById(R.id.iv_photo)
        tvPrivacy = findViewById(R.id.tv_privacy)
        switchPrivacy = findViewById(R.id.switch_privacy)
        ivUpload = findViewById(R.id.iv_upload)
        photoUploadDialog = PhotoUploadDialog(this)
        // The status bar height is only the starting top margin; onLayoutChanged replaces it
        // whenever it reports an app bar.
        setTitleBarTopMargin(AppUtils.getStatusBarHeight(this))
        ivBack.visibility = View.VISIBLE
        ivBack.setImageResource(R.drawable.sc_selector_title_bar_icon_back_white)
        Glide.with(this).load(imagePath).into(ivPhoto)
        // The checked listener is attached later in setListeners, so setting the start value here
        // does not run it.
        switchPrivacy.isChecked = isPublic
        isLastPublicPhoto = UserManager.getInstance().currentUser?.firstImage.isNullOrEmpty()
        setListeners()
    }

    private fun setListeners() {
        ivBack.setOnClickListener {
            if (isFastClick()) {
                return@setOnClickListener;
            }
            onBackPressed()
        }
        // The switch stops taking taps and its container shows a toast instead, so the user cannot
        // turn the photo private.
        if (isLastPublicPhoto) {
            switchPrivacy.isClickable = false
            findViewById<View>(R.id.rl_switch_container).setOnClickListener {
                showToast(R.string.snap_tips_delete_last_public_photo)
            }
        }
        switchPrivacy.setOnCheckedChangeListener { _, bChecked ->
            isPublic = bChecked
            // initData only rewrites the privacy label from isPublic, so rerunning it on each
            // toggle keeps the label in step.
            initData()
        }
        ivUpload.setOnClickListener {
            if (!isFastClick() && isNetworkAvailableOrToast()) {
                uploadPhoto()
            }
        }

        // Values below 100 are forwarded to the dialog and 100 is skipped, so the dialog shows 100
        // only from onFeedSaved, after the feed is saved.
        TransferManager.registerUploadListener(imagePath, object : ProgressCallback {
            override fun onProgress(isComplete: Boolean, percentage: Int, current: Long, total: Long) {
                LogUtils.log("PhotoUpload", "isComplete = $isComplete, percentage = $percentage")
                if (percentage != 100) {
                    photoUploadDialog.setProgress(percentage)
                }
            }
        })
    }

    override fun initData() {
        if (isPublic) {
            tvPrivacy.text = getString(R.string.snap_public)
        } else {
            tvPrivacy.text = getString(R.string.snap_privaty)
        }
    }

    override fun onLayoutChanged(visible: Boolean, appBar: Rect?, actionBar: Rect?) {
        super.onLayoutChanged(visible, appBar, actionBar)
        if (appBar != null) {
            setTitleBarTopMargin(appBar.top)
        }
    }

    private fun setTitleBarTopMargin(margin: Int) {
        val layoutParams = layoutTitleBar.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = margin
        layoutTitleBar.layoutParams = layoutParams
    }

    /**
     * The first press asks for confirmation and returns. Yes finishes; No does nothing, and
     * because the flag stays set, any later press goes straight to super.onBackPressed.
     */
    override fun onBackPressed() {
        if (!isExitDialogShown) {
            isExitDialogShown = true
            DialogUtils.showConfirmMessageDialog(this,
                    getString(R.string.dialog_quit_with_save),
                    getString(R.string.sc_dialog_feedback_are_you_sure_leave_without_button_yes),
                    getString(R.string.sc_dialog_feedback_are_you_sure_leave_without_button_no),
                    object : DialogUtils.ConfirmListener {
                        override fun onConfirmClick() {
                            finish()
                        }

                        override fun onCancelClick() {
                        }
                    }).show()
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        TransferManager.unregisterUploadListener(imagePath)
        // photoUploadDialog is lateinit and set in initViews, so this check keeps onDestroy from
        // throwing if that never ran.
        if (this::photoUploadDialog.isInitialized) {
            photoUploadDialog.dismiss()
        }
        super.onDestroy()
    }

    private fun uploadPhoto() {
        if (!isNetworkAvailableOrToast()) {
            return
        }
        photoUploadDialog.show()
        // isPublic is sent as 1 for public and 0 for private.
        UserService.uploadPicture(imagePath, 3, stickerId, if (isPublic) 1 else 0, 0,
            object : UserService.FeedUploadCallback {
                override fun onUploaded(photo: UserPicture?) {
                    // Each callback returns early once the activity is finishing, leaving the
                    // dialog and result alone.
                    if (isFinishing) {
                        return
                    }
                    photo?.let {
                        uploadedUrl = photo.url
                    }
                    // The dialog is shown again if it was closed in the meantime, so the final
                    // stage stays visible.
                    if (!photoUploadDialog.isShowing) {
                        photoUploadDialog.show()
                    }
                    // Picture is uploaded; show near-complete progress until the feed is saved
                    if (photoUploadDialog.getProgress() == 0) {
                        photoUploadDialog.setProgress(99)
                    }
                }

                override fun onFeedSaved(photo: PhotoList.Photo?) {
                    if (isFinishing) {
                        return
                    }
                    photoUploadDialog.setProgress(100)
                    photoUploadDialog.dismiss()
                    showToast(R.string.snap_upload_success)
                    val intent = Intent()
                    // The caller of start gets RESULT_OK with the saved photo, which may be null,
                    // under the "photo" key.
                    intent.putExtra("photo", photo as Serializable?)
                    setResult(RESULT_OK, intent)
                    finish()
                }

                override fun onFailure(code: Int, message: String?) {
                    if (isFinishing) {
                        return
                    }
                    // Every branch dismisses the dialog and only the toast differs: 101 has its
                    // own message, 102 and 103 share one, and 104 and any other code share the
                    // network message.
                    when (code) {
                        101 -> {
                            photoUploadDialog.dismiss()
                            showToast(R.string.sc_toast_feedback_pictures_do_not_exist)
                        }
                        102 -> {
                            photoUploadDialog.dismiss()
                            showToast(R.string.sc_toast_feedback_upload_failed)
                        }
                        103 -> {
                            photoUploadDialog.dismiss()
                            showToast(R.string.sc_toast_feedback_upload_failed)
                        }
                        104 -> {
                            photoUploadDialog.dismiss()
                            showToast(R.string.sc_toast_network_error)
                        }
                        else -> {
                            photoUploadDialog.dismiss()
                            showToast(R.string.sc_toast_network_error)
                        }
                    }
                }
            })
    }

    companion object {
        /**
         * Started for a result, so the caller receives the saved photo in onActivityResult with
         * requestCode; itemId is passed on as the sticker id.
         */
        fun start(activity: Activity, imagePath: String, itemId: String?, requestCode: Int) {
            val intent = Intent(activity, PhotoUploadActivity::class.java)
            intent.putExtra("imagePath", imagePath)
            intent.putExtra("sticker_id", itemId)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
