/*
 * Shows one user's photos as a paged vertical list and lets the owner add, hide, delete or appeal
 * them. UserPhotoPresenter fetches pages and owns the PhotoList, and it calls back through the
 * PhotoUploadView methods here. Those methods edit that list in place, then hand it to
 * PhotoAdapter2 and refresh the wrapping HeaderFooterAdapter, whose footer shows "more", "loading"
 * or "end". Adding a photo chains results: a permission check, then the gallery or camera, a
 * downscaled JPEG cache copy, cropping, and an upload screen whose returned photo is put at the
 * head of the list. The host learns of empty-list, scroll and dialog changes through
 * FragmentEventListener.
 */
package com.cydelor.challenge.profile

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.challenge.ChallengeSdk
import com.cydelor.challenge.R
import com.cydelor.challenge.base.ActivityLauncher
import com.cydelor.challenge.base.BaseFragment
import com.cydelor.challenge.bean.PhotoList
import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.push.im.emoji.NetworkImagePreviewActivity
import com.cydelor.challenge.server.UserService
import com.cydelor.challenge.userprofile.SweetChatCropActivity
import com.cydelor.challenge.util.AppUtils
import com.cydelor.challenge.util.DialogUtils
import com.cydelor.challenge.util.FileUtils
import com.cydelor.challenge.util.MediaUtils
import com.cydelor.challenge.util.PackageHelper
import com.cydelor.challenge.util.PermissionUtils
import com.cydelor.challenge.util.ToastUtils
import com.cydelor.challenge.widget.dialog.LoadingDialog
import com.cydelor.challenge.widget.recyclerview.HeaderFooterAdapter
import com.cydelor.common.utils.CollectionUtils
import com.cydelor.common.utils.DisplayUtils
import com.cydelor.common.utils.NetworkUtils
import com.cydelor.common.utils.bitmap.BitmapUtils
import com.cydelor.login.LoginManager2
import com.cydelor.login.server.LoginResultModel
import com.cydelor.login.thirdLogin.LoginCallback
import com.cydelor.login.thirdLogin.UserInfoFromThirdPart
import java.io.File

/**
 * Fragment that also serves as the presenter's view; the lateinit views are bound in onViewCreated
 * and must not be touched before it runs.
 */
class UserPhotoFragment : BaseFragment(), PhotoUploadView {
    private lateinit var photoRecyclerView: RecyclerView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var networkErrorView: View
    private lateinit var noPhotoView: View
    private lateinit var retryButton: TextView
    private lateinit var uploadButton: TextView
    private lateinit var noPhotoTipsText: TextView

    /**
     * Created in initData with the application context from UserManager. Its photoList stays null
     * until a page has loaded, and the callbacks below read it through that nullable property.
     */
    private lateinit var photoPresenter: UserPhotoPresenter
    private lateinit var photoAdapter: PhotoAdapter2
    /**
     * Starts as an empty list so the adapter has something to bind before the first page arrives;
     * showPhotoList replaces it with the loaded page list.
     */
    private var photos: List<PhotoList.Photo> = ArrayList()

    /**
     * Wraps photoAdapter to add the footer. Refreshes go through this wrapper, not the inner
     * adapter, so the footer's position is counted as well.
     */
    private var headerFooterAdapter: HeaderFooterAdapter? = null

    /**
     * Built once on first use and reused by showLoadingDialog; onDestroyView dismisses it and
     * clears the reference.
     */
    private var loadingDialog: LoadingDialog? = null

    /**
     * Built lazily by showPhotoActions and kept, so its listener is attached only once.
     */
    private var actionMenu: PhotoMenuDialog? = null

    /**
     * Footer inflated in initData. Its three states (more, loading, end) are switched by
     * showPhotoList and by the two load-more triggers.
     */
    private lateinit var footerView: View
    private lateinit var footerLoadingLayout: RelativeLayout
    private lateinit var footerLoadingIcon: ImageView
    private lateinit var footerEndText: TextView
    private lateinit var footerMoreText: TextView

    /**
     * Optional host callback; every use checks it for null.
     */
    private var eventListener: FragmentEventListener? = null

    /**
     * Public so it can be set up in setupRecyclerView; isScrolledFromTop checks isInitialized
     * before reading it.
     */
    lateinit var layoutManager: LinearLayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_profile_photo, container, false)
    }

    /**
     * The order matters: initData builds the presenter and adapters, setupRecyclerView attaches
     * them and starts the first load, and bindListeners needs both the adapter and the layout
     * manager.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        networkErrorView = view.findViewById(R.id.view_network_error)
        noPhotoView = view.findViewById(R.id.view_no_photo)
        photoRecyclerView = view.findViewById(R.id.rc_photo_list)
        retryButton = view.findViewById(R.id.tv_retry)
        uploadButton = view.findViewById(R.id.tv_upload_photo)
        noPhotoTipsText = view.findViewById(R.id.tv_no_photo_tips)
        loadingProgress = view.findViewById(R.id.pb_loading)
        initData()
        setupRecyclerView()
        bindListeners()
    }

    /**
     * Called when the server reports an expired token. The snap package logs in again silently and
     * reloads, while other packages open the login screen with request code 1.
     */
    override fun handleInvalidToken() {
        if (activity == null) {
            return
        }
        showToast(DisplayUtils.getStringById(context, R.string.text_token_invalid))
        // On a successful silent login, the new session is stored first so that the following
        // loadNextPage request uses it. Cancel, error and third-party info are ignored, so the
        // list stays as it was.
        if (PackageHelper.isSnapPackage()) {
            LoginManager2.autoLogin(
                activity as Context, object : LoginCallback {
                    override fun onLoginSuccess(bean: LoginResultModel, isLogin: Boolean) {
                        UserManager.getInstance().onLogin(bean)
                        // Guards against a login callback that arrives before initData has created
                        // the presenter.
                        if (this@UserPhotoFragment::photoPresenter.isInitialized) {
                            photoPresenter.loadNextPage()
                        }
                    }

                    override fun onCancel() {}
                    override fun onError(code: Int, msg: String) {}
                    override fun onUserInfo(info: UserInfoFromThirdPart) {}
                }, PackageHelper.detectPackageType()
            )
        } else {
            ChallengeSdk.openLoginFragment(this, 1)
        }
    }

    override fun isActivityDestroyed(): Boolean {
        return AppUtils.isActivityDestroyed(activity)
    }

    /**
     * Each action works on photoAdapter.selectedPosition as it stands when the user taps, not on
     * the position passed in here. That position only tells the menu where to show.
     */
    private fun showPhotoActions(position: Int, isPublic: Boolean) {
        // If context is null the menu stays null, so showMenu does nothing and the next call tries
        // to build it again.
        if (actionMenu == null) {
            actionMenu = context?.let { PhotoMenuDialog(it) }
            actionMenu?.setMenuActionListener(
                object : PhotoMenuDialog.MenuActionListener {
                    // Maps the switch to 1 or 0 and calls the presenter only when that differs
                    // from the photo's current mIsVisible. For example, turning on a photo that
                    // already has 1 sends no request.
                    override fun onVisibilityChanged(isVisible: Boolean) {
                        if (photoAdapter.photos != null && photoAdapter.selectedPosition >= 0 && photoAdapter.selectedPosition < photoAdapter.photos!!.size) {
                            if ((if (isVisible) 1 else 0) != photoAdapter.photos?.get(photoAdapter.selectedPosition)!!.mIsVisible) {
                                photoPresenter.setPhotoVisible(
                                    photoAdapter.photos?.get(photoAdapter.selectedPosition)!!.mId, if (isVisible) 1 else 0
                                )
                            }
                        }
                    }

                    // Deleting asks for confirmation first. The cancel button does nothing, and
                    // the confirm button sends the selected photo's id to the presenter, which
                    // later calls removePhoto.
                    override fun onDeleteClick() {
                        DialogUtils.showConfirmDialog(
                            context,
                            getString(R.string.snap_tips_delete_confirm),
                            getString(R.string.sc_dialog_feedback_delete_picture_button_delete),
                            getString(R.string.sc_dialog_feedback_delete_picture_button_cancel),
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    // Bounds are checked again at confirm time, since the list or
                                    // selection may have changed while the dialog was open.
                                    if (photoAdapter.photos != null && photoAdapter.selectedPosition >= 0 && photoAdapter.selectedPosition < photoAdapter.photos!!.size) {
                                        val photoId: Int? = photoAdapter.photos?.get(photoAdapter.selectedPosition)?.mId
                                        if (photoId != null) {
                                            photoPresenter.deletePhoto(photoId)
                                        }
                                    }
                                }
                            }, DeleteCancelListener())
                    }

                    // Sends the selected photo's id to the presenter; a success comes back through
                    // onAvatarAppealSucceeded.
                    override fun onAppealClick() {
                        if (photoAdapter.photos != null && photoAdapter.selectedPosition >= 0 && photoAdapter.selectedPosition < photoAdapter.photos!!.size) {
                            val photoId: Int = photoAdapter.photos?.get(photoAdapter.selectedPosition)!!.mId
                            photoPresenter.appealHeadImg(photoId)
                        }
                    }
                })
        }
        actionMenu?.showMenu(position, isPublic)
    }

    /**
     * Presenter callback with the accumulated list. An empty list shows the empty view, and a
     * non-empty list rebinds the adapter and sets the footer from the page counters.
     */
    override fun showPhotoList(photoList: PhotoList) {
        if (CollectionUtils.isEmpty(photoList.mList)) {
            // Compares the shown feed's id with the signed-in user's uid, so only the owner sees
            // the upload button and the owner's wording.
            if (photoPresenter.feedId == UserManager.getInstance()!!.currentUser.uid) {
                noPhotoTipsText.text = getString(R.string.snap_tips_photo_empty)
                uploadButton.visibility = View.VISIBLE
            } else {
                noPhotoTipsText.text = getString(R.string.snap_tips_other_photo_empty)
                uploadButton.visibility = View.GONE
            }
            networkErrorView.visibility = View.GONE
            noPhotoView.visibility = View.VISIBLE
            photoRecyclerView.visibility = View.GONE
        } else {
            // The adapter keeps a reference to the presenter's list, so later in-place edits to
            // that list appear after a notify.
            photos = photoList.mList
            photoAdapter.photos = photos
            headerFooterAdapter?.notifyDataSetChanged()
            networkErrorView.visibility = View.GONE
            noPhotoView.visibility = View.GONE
            photoRecyclerView.visibility = View.VISIBLE
            // More pages remain when the total exceeds the current page. With mTotalPage 3 and
            // mCurrPage 1 the footer offers "more"; with both at 3 it shows the end text.
            if (photoList.mTotalPage > photoList.mCurrPage) {
                footerMoreText.visibility = View.VISIBLE
                footerEndText.visibility = View.GONE
                footerLoadingLayout.visibility = View.GONE
            } else {
                footerEndText.visibility = View.VISIBLE
                footerMoreText.visibility = View.GONE
                footerLoadingLayout.visibility = View.GONE
            }
        }
        // Reports emptiness after every page result, including the empty case, so the host can
        // update its own UI.
        if (eventListener != null) {
            eventListener!!.onEmptyStateChanged(CollectionUtils.isEmpty(photoList.mList))
        }
    }

    /**
     * Hides both the list and the empty view; the retry button in this view starts another load.
     */
    override fun showNetworkError() {
        networkErrorView.visibility = View.VISIBLE
        noPhotoView.visibility = View.GONE
        photoRecyclerView.visibility = View.GONE
    }

    /**
     * Cancel action for the delete confirmation, which only closes the dialog.
     */
    private class DeleteCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
        }
    }

    /**
     * Wires infinite scroll, retry, the empty-state upload button and per-photo taps. Runs once
     * per view, after the adapters exist.
     */
    private fun bindListeners() {
        photoRecyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                // Holds the direction of the latest onScrolled delta. A fling that ends at the
                // bottom after an upward scroll does not trigger a load.
                private var isScrollingDown: Boolean = false
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // 当页面首次加载时不显示回滚到顶控件，只有当页面滚动后才显示或隐藏
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Reports true once the first visible adapter position is 2 or more, the
                        // same test as isScrolledFromTop.
                        val firstPos: Int = layoutManager.findFirstVisibleItemPosition()
                        if (eventListener != null) {
                            eventListener!!.onTopStateChanged(firstPos > 1)
                        }
                    }
                    // Loads more only when the scroll has settled, the last move was downward, the
                    // view is at the bottom and pages remain. For example, extent 1200 plus offset
                    // 800 against range 2000 is the bottom.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && isScrollingDown && photoRecyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset() >= recyclerView.computeVerticalScrollRange() && photoPresenter.photoList != null && photoPresenter.photoList!!.mCurrPage < photoPresenter.photoList!!.mTotalPage) {
                        // When offline, shows a toast and leaves the footer as it was, so another
                        // scroll or the "more" text can retry.
                        if (!NetworkUtils.isNetworkAvailable(context)) {
                            ToastUtils.showShort(context!!, DisplayUtils.getStringById(context, R.string.toast_network_error_and_retry))
                            return
                        }
                        // Shows the spinning footer until the next showPhotoList resets the footer
                        // state.
                        footerMoreText.visibility = View.GONE
                        footerEndText.visibility = View.GONE
                        footerLoadingLayout.visibility = View.VISIBLE
                        val anim: Animation = AnimationUtils.loadAnimation(context, R.anim.anim_loading_rotate)
                        footerLoadingIcon.setAnimation(anim)
                        footerLoadingIcon.startAnimation(anim)
                        photoPresenter.loadNextPage()
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    isScrollingDown = dy > 0
                }
            })

        // Hides the error view and asks for the next page. If the device is still offline it only
        // shows a toast and keeps the error view.
        retryButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    ToastUtils.showShort(context!!, DisplayUtils.getStringById(context, R.string.toast_network_error_and_retry))
                    return
                }
                networkErrorView.visibility = View.GONE
                photoPresenter.loadNextPage()
            }
        })

        // Finds the same tv_upload_photo view that uploadButton already holds; showPhotoList shows
        // this button only on the owner's empty list.
        val uploadBtn: TextView = requireView().findViewById(R.id.tv_upload_photo)
        uploadBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                choosePhoto()
            }
        })
        // A photo tap opens the full-size preview, and the menu icon opens the action menu for
        // that row.
        photoAdapter.setPhotoClickListener(object : PhotoAdapter2.PhotoClickListener {
            override fun onPhotoClick(position: Int) {
                val photo: PhotoList.Photo = photoAdapter.photos?.get(position)!!
                openImagePreview(photo.mUrl)
            }

            override fun onMenuClick(position: Int, isPublic: Boolean) {
                showPhotoActions(position, isPublic)
            }
        })
    }

    private fun openImagePreview(imageUrl: String?) {
        if (imageUrl.isNullOrEmpty()) {
            return
        }
        // Passes the URL to the preview activity through its bundle-info object via
        // ActivityLauncher. Null or empty URLs return early above.
        val networkImagePreviewActivity: NetworkImagePreviewActivity.ActivityBundleInfo =
            NetworkImagePreviewActivity.ActivityBundleInfo()
        networkImagePreviewActivity.imageUrl = imageUrl
        ActivityLauncher.startActivity(
            this@UserPhotoFragment, NetworkImagePreviewActivity::class.java,
            networkImagePreviewActivity
        )
    }

    /**
     * Handles the result chain gallery, then crop, then upload; any other request code falls
     * through untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_PHOTO_GALLERY) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val uri: Uri? = data.data
                val filePath: String? = FileUtils.getPathFromUri(activity, uri)
                if (filePath.isNullOrEmpty()) {
                    showToast(R.string.sc_toast_feedback_pictures_do_not_exist)
                    return
                }
                // Decodes the picked file at most 960 on each side and writes a JPEG to the cache.
                // A null or empty path from either step ends the flow with the same toast.
                val outputPath: String? = MediaUtils.saveJpegToCache(
                    BitmapUtils.decodeSampledBitmap(
                        filePath,
                        PREVIEW_MAX_SIZE, PREVIEW_MAX_SIZE
                    )
                )
                if (outputPath.isNullOrEmpty()) {
                    showToast(R.string.sc_toast_feedback_pictures_do_not_exist)
                    return
                }
                // The cached copy is cropped first; the crop screen returns its file under
                // "crop_bitmap_key".
                val cropIntent = Intent(activity, SweetChatCropActivity::class.java)
                cropIntent.data = Uri.fromFile(File(outputPath))
                // The crop screen gets the same 960 limit as the decode step above.
                cropIntent.putExtra("maxWidth", PREVIEW_MAX_SIZE)
                cropIntent.putExtra("maxHeight", PREVIEW_MAX_SIZE)
                startActivityForResult(cropIntent, REQUEST_CODE_PHOTO_CROP)
            }
        } else if (requestCode == REQUEST_CODE_PHOTO_CROP) {
            // A successful crop carries the cropped file path. It goes to the upload screen with
            // an empty sticker id, unlike uploadStickerPhoto, which passes one.
            if (resultCode == Activity.RESULT_OK && data != null) {
                val croppedPath: String? = data.getStringExtra("crop_bitmap_key")
                if (croppedPath.isNullOrEmpty()) {
                    showToast(R.string.sc_toast_feedback_pictures_do_not_exist)
                    return
                }
                PhotoUploadActivity.start(
                    activity,
                    croppedPath, "", REQUEST_CODE_PHOTO_UPLOAD
                )
            }
        } else if (requestCode == REQUEST_CODE_PHOTO_UPLOAD) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The upload screen returns the new photo as a Serializable extra "photo"; a
                // missing extra leaves the list unchanged.
                val photo: PhotoList.Photo? = data.getSerializableExtra("photo") as PhotoList.Photo?
                if (photo != null) {
                    // Puts the new photo first in the presenter's list and shows the list. If no
                    // page was ever loaded, the list is not created here, and the adapter is just
                    // given null below.
                    if (photoPresenter.photoList != null && photoPresenter.photoList!!.mList != null) {
                        photoPresenter.photoList!!.mList.add(0, photo)
                        networkErrorView.visibility = View.GONE
                        noPhotoView.visibility = View.GONE
                        photoRecyclerView.visibility = View.VISIBLE
                    }
                    photoAdapter.photos = photoPresenter.photoList?.mList
                    headerFooterAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Public entry for adding a photo uploaded elsewhere. It does nothing before initData, and
     * starts a first load instead when no page exists yet.
     */
    fun prependPhoto(photo: PhotoList.Photo) {
        if (!this::photoPresenter.isInitialized) {
            return
        }
        if (photoPresenter.photoList == null) {
            photoPresenter.loadNextPage()
            return
        }
        // The page counter goes up when the list outgrows the loaded pages. With mPageSize 20 and
        // mCurrPage 1, adding a 21st photo gives 21 > 20, so mCurrPage becomes 2 and the next load
        // does not re-fetch page 2.
        photoPresenter.photoList!!.mList?.add(0, photo)
        if (photoPresenter.photoList!!.mList?.size!! > photoPresenter.photoList!!.mPageSize * photoPresenter.photoList!!.mCurrPage) {
            photoPresenter.photoList!!.mCurrPage++
        }
        // Redraws the list, the footer and the empty-state callback, then scrolls to the new photo
        // at the top.
        showPhotoList(photoPresenter.photoList!!)
        photoRecyclerView.scrollToPosition(0)
    }

    /**
     * Takes a result the host received itself and sends it through the same decode-and-cache step
     * as the gallery path. It skips cropping and passes the "sticker_id" extra on to the upload
     * screen.
     */
    fun uploadStickerPhoto(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            val uri: Uri? = data.data
            val stickerId: String? = data.getStringExtra("sticker_id")
            val filePath: String? = FileUtils.getPathFromUri(activity, uri)
            if (filePath.isNullOrEmpty()) {
                showToast(R.string.sc_toast_feedback_pictures_do_not_exist)
                return
            }
            val outputPath: String? = MediaUtils.saveJpegToCache(
                BitmapUtils.decodeSampledBitmap(
                    filePath,
                    PREVIEW_MAX_SIZE, PREVIEW_MAX_SIZE
                )
            )
            if (outputPath.isNullOrEmpty()) {
                showToast(R.string.sc_toast_feedback_pictures_do_not_exist)
                return
            }
            // Checked only after the file work, just before activity is passed to the upload
            // screen.
            if (activity == null) {
                return
            }
            PhotoUploadActivity.start(
                activity,
                outputPath, stickerId, REQUEST_CODE_PHOTO_UPLOAD
            )
        }
    }

    /**
     * The deny button does nothing. Allow triggers the system request, whose answer comes to
     * onRequestPermissionsResult with the same requestCode. The dialog is not cancelable, so the
     * user must choose.
     */
    private fun showPermissionDialog(message: String, permission: String, requestCode: Int) {
        DialogUtils.showAlertDialog(
            activity as Context,
            getString(R.string.sc_dialog_request_permission_title),
            message,
            getString(R.string.sc_dialog_request_permission_button_deny),
            getString(R.string.sc_dialog_request_permission_button_allow),
            NoOpClickListener, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    requestPermissions(arrayOf(permission), requestCode)
                }
            }).setCancelable(false)
    }

    /**
     * The result code is handed to the SDK together with the host activity.
     */
    private fun openPublishCameraPage() {
        ChallengeSdk.openPublishCamera(activity, REQUEST_CODE_PHOTO_CAMERA)
    }

    private fun openGalleryPage() {
        AppUtils.pickImage(this@UserPhotoFragment, REQUEST_CODE_PHOTO_GALLERY)
    }

    /**
     * Continues choosePhoto after the system dialog: it opens the matching screen only when the
     * first result is granted, so a denial or empty result does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_PERMISSION_STORAGE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGalleryPage()
                }
            }

            REQUEST_PERMISSION_CAMERA -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openPublishCameraPage()
                }
            }
        }
    }

    /**
     * Attaches the wrapper adapter built in initData and starts the first page load. When offline
     * it shows the error view instead, and the retry button loads later.
     */
    private fun setupRecyclerView() {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        photoRecyclerView.setLayoutManager(layoutManager)
        photoRecyclerView.setAdapter(headerFooterAdapter)
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showShort(context!!, DisplayUtils.getStringById(context, R.string.toast_network_error_and_retry))
            showNetworkError()
            return
        }
        photoPresenter.loadNextPage()
    }

    /**
     * Presenter callback after a delete. It removes every entry with that id from the presenter's
     * list and shows the empty view when none remain.
     */
    override fun removePhoto(photoId: Int) {
        if (isActivityDestroyed()) {
            return
        }

        val photoNum: Int = photoPresenter.photoList!!.mList.size
        var index = 0
        for (i in 0 until photoNum) {
            // Each removal shifts later items left, so index counts removals and i - index stays
            // on the next unchecked item. For ids [5, 7, 5] and photoId 5: i=0 removes item 0, i=1
            // reads item 0 (7), i=2 reads item 1 (5) and removes it.
            if (photoPresenter.photoList!!.mList[i - index].mId == photoId) {
                // If the removed photo's URL matches the user's firstImage, the profile base info
                // is reloaded so it is not left with the deleted picture.
                if (!UserManager.getInstance()!!.currentUser.firstImage.isNullOrEmpty()
                    && UserManager.getInstance()!!.currentUser.firstImage == photoPresenter.photoList!!.mList[i - index].mUrl
                ) {
                    UserService.loadUserBaseInfo(UserManager.getInstance()!!.currentUser.uid, null)
                }
                photoPresenter.photoList!!.mList.removeAt(i - index)
                index++
            }
        }
        if (photoPresenter.photoList?.mList!!.size > 0) {
            photoAdapter.photos = photoPresenter.photoList?.mList
            headerFooterAdapter?.notifyDataSetChanged()
        } else {
            networkErrorView.visibility = View.GONE
            noPhotoView.visibility = View.VISIBLE
            photoRecyclerView.visibility = View.GONE
        }
    }

    /**
     * Sets mStatus to 4 on the matching photo in place, then refreshes so its row redraws.
     */
    override fun onAvatarAppealSucceeded(photoId: Int) {
        showLongToast(R.string.sc_toast_appeal_successfully)
        for (i in photoPresenter.photoList!!.mList) {
            if (i.mId == photoId) {
                i.mStatus = 4
            }
        }
        photoAdapter.photos = photoPresenter.photoList?.mList
        headerFooterAdapter?.notifyDataSetChanged()
    }

    /**
     * isVisible is the 1 or 0 value that onVisibilityChanged sent. It is written to every entry
     * with that id, then the list is redrawn.
     */
    override fun updatePhotoVisibility(photoId: Int, isVisible: Int) {
        for (i in photoPresenter.photoList!!.mList) {
            if (i.mId == photoId) {
                i.mIsVisible = isVisible
            }
        }
        photoAdapter.photos = photoPresenter.photoList?.mList
        headerFooterAdapter?.notifyDataSetChanged()
    }

    fun scrollToTop() {
        photoRecyclerView.scrollToPosition(0)
    }

    /**
     * False until setupRecyclerView has created the layout manager; after that it is the same test
     * that onTopStateChanged reports.
     */
    fun isScrolledFromTop(): Boolean {
        return if (!this::layoutManager.isInitialized) {
            false
        } else layoutManager.findFirstVisibleItemPosition() > 1
    }

    fun setEventListener(listener: FragmentEventListener) {
        eventListener = listener
    }

    /**
     * notifyOnBack decides whether a back press closes the dialog and tells the host. Because the
     * dialog is reused, setting NoOpKeyListener replaces any back handler from an earlier call.
     */
    override fun showLoadingDialog(notifyOnBack: Boolean) {
        if (isActivityDestroyed()) {
            return
        }
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(context!!)
        }

        if (notifyOnBack) {
            loadingDialog!!.setOnKeyListener(object : DialogInterface.OnKeyListener {
                override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
                    // Reacts only to the first back key-down, not the key-up or auto-repeats, so
                    // the host is told once per press. Returning false lets the dialog's own key
                    // handling run as well.
                    if (event.keyCode == KeyEvent.KEYCODE_BACK
                        && event.action == KeyEvent.ACTION_DOWN
                        && event.repeatCount == 0
                    ) {
                        if (loadingDialog!!.isShowing) {
                            loadingDialog!!.dismiss();
                            if (eventListener != null) {
                                eventListener!!.onPhotoDialogDismissed()
                            }
                        }
                    }
                    return false
                }
            });
        } else {
            loadingDialog!!.setOnKeyListener(NoOpKeyListener)
        }

        loadingDialog!!.show()
    }

    /**
     * Safe to call before any dialog exists; then it does nothing.
     */
    override fun dismissLoadingDialog() {
        if (isActivityDestroyed()) {
            return
        }
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
    }

    override fun showLoadingProgress() {
        if (isActivityDestroyed()) {
            return
        }
        loadingProgress.visibility = View.VISIBLE
    }

    override fun hideLoadingProgress() {
        if (isActivityDestroyed()) {
            return
        }
        loadingProgress.visibility = View.GONE
    }

    /**
     * Picks the source by package: the snap package uses the publish camera and needs CAMERA,
     * while others use the gallery and need WRITE_EXTERNAL_STORAGE. A missing permission shows the
     * explanation dialog first.
     */
    @TargetApi(16)
    fun choosePhoto() {
        if (activity == null) {
            return
        }
        if (PackageHelper.isSnapPackage()) {
            if (!PermissionUtils.checkPermission(activity, Manifest.permission.CAMERA)) {
                val permissionMessage: String = getString(R.string.sc_request_permission_photos)
                showPermissionDialog(
                    permissionMessage, Manifest.permission.CAMERA, REQUEST_PERMISSION_CAMERA
                )
                return
            }
            openPublishCameraPage()
        } else {
            if (!PermissionUtils.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val permissionMessage: String = getString(R.string.sc_request_permission_photos)
                showPermissionDialog(
                    permissionMessage, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    REQUEST_PERMISSION_STORAGE
                )
                return
            }
            openGalleryPage()
        }
    }

    /**
     * Reads "user_id" from the arguments that newInstance sets, and creates the presenter and
     * adapters. Edit mode is on only when that id equals the signed-in uid, and a null id never
     * matches.
     */
    private fun initData() {
        val feedId: String? = arguments?.getString("user_id")
        val appContext: Context = UserManager.getInstance()!!.context
        photoPresenter = UserPhotoPresenter(appContext, this)
        photoPresenter.feedId = feedId

        // Inflated with no parent, since the footer is attached by HeaderFooterAdapter and not by
        // a ViewGroup here.
        footerView = LayoutInflater.from(context).inflate(R.layout.item_footer_in_photo_feed, null, false)
        footerEndText = footerView.findViewById(R.id.tv_end)
        footerMoreText = footerView.findViewById(R.id.tv_click_to_more)
        footerLoadingIcon = footerView.findViewById(R.id.iv_loading)
        footerLoadingLayout = footerView.findViewById(R.id.rl_loading)
        // Tapping "more" does what the scroll trigger does: it switches the footer to the spinner
        // and loads the next page, but only when online.
        footerMoreText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    ToastUtils.showShort(context!!, DisplayUtils.getStringById(context, R.string.toast_network_error_and_retry))
                    return
                }
                footerMoreText.visibility = View.GONE
                footerEndText.visibility = View.GONE
                footerLoadingLayout.visibility = View.VISIBLE
                val anim: Animation = AnimationUtils.loadAnimation(context, R.anim.anim_loading_rotate)
                footerLoadingIcon.setAnimation(anim)
                footerLoadingIcon.startAnimation(anim)
                photoPresenter.loadNextPage()
            }
        })
        photoAdapter = PhotoAdapter2(UserManager.getInstance()!!.context, photos)
        photoAdapter.setEditMode(feedId == UserManager.getInstance()!!.currentUser.uid)
        headerFooterAdapter = HeaderFooterAdapter(photoAdapter)
        headerFooterAdapter!!.addFooterView(footerView)
    }

    /**
     * Drops the dialog with the view so a later view builds a new one, instead of reusing one tied
     * to this view's lifetime.
     */
    override fun onDestroyView() {
        loadingDialog?.dismiss()
        loadingDialog = null
        super.onDestroyView()
    }

    /**
     * Callbacks to the host: back-dismissal of the loading dialog, whether the list is empty, and
     * whether the list has scrolled away from the top.
     */
    interface FragmentEventListener {
        fun onPhotoDialogDismissed()
        fun onEmptyStateChanged(isEmpty: Boolean)
        fun onTopStateChanged(isTop: Boolean)
    }

    companion object {
        /**
         * Request codes kept distinct so onActivityResult and onRequestPermissionsResult can tell
         * each flow apart.
         */
        private const val REQUEST_CODE_PHOTO_GALLERY = 4098
        private const val REQUEST_CODE_PHOTO_CAMERA = 4099
        private const val REQUEST_CODE_PHOTO_UPLOAD = 4128
        private const val REQUEST_CODE_PHOTO_CROP = 4129
        private const val REQUEST_PERMISSION_STORAGE = 8193
        private const val REQUEST_PERMISSION_CAMERA = 8194

        // Maximum width and height of the decoded picture before upload
        private const val PREVIEW_MAX_SIZE = 960

        /**
         * The feed id goes into the arguments under "user_id", which initData reads when the view
         * is created.
         */
        fun newInstance(feedId: String?): UserPhotoFragment {
            val fragment = UserPhotoFragment()
            val bundle = Bundle()
            bundle.putString("user_id", feedId)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    /**
     * Key listener that handles nothing, used to clear an earlier back handler on the reused
     * loading dialog.
     */
    private object NoOpKeyListener : DialogInterface.OnKeyListener {
        override fun onKey(dialog: DialogInterface, which: Int, event: KeyEvent): Boolean {
            return false
        }
    }

    /**
     * Click listener that only closes the dialog, used for the deny button of the permission
     * dialog.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {}
    }
}
