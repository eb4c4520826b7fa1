/*
 * Loads the current user's photo feed one page at a time, deletes photos, changes their visibility
 * and appeals an avatar. Each action sends one asynchronous request and reports back through
 * PhotoUploadView. loadNextPage keeps state between calls: photoList holds every item loaded so
 * far along with its page counters, and isLoading blocks a second request while one is pending.
 * Callbacks check isActivityDestroyed before they touch the view. The first page uses full-screen
 * progress and a network-error view, while later pages append items and lower the page counter on
 * failure.
 */
package com.cydelor.challenge.profile

import android.content.Context
import com.cydelor.challenge.R
import com.cydelor.challenge.bean.PhotoList
import com.cydelor.challenge.base.ResponseCallback
import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.server.ServerApiFactory
import com.cydelor.challenge.server.UserService
import com.cydelor.challenge.server.response.BaseResponseModel
import com.cydelor.challenge.util.ChatTimeUtils
import com.cydelor.challenge.util.ToastUtils
import com.cydelor.common.utils.DisplayUtils
import com.cydelor.common.utils.LogUtils
import java.util.HashMap
import java.util.Locale

class UserPhotoPresenter(val context: Context, val view: PhotoUploadView) {

    /**
     * Key passed to UserManager.resolveUid to get the feed name used in the list path and request.
     */
    var feedId: String? = ""

    //相册列表
    var photoList: PhotoList? = null

    /**
     * Set true just before a list request. It is cleared only by callbacks that pass the
     * isActivityDestroyed check, so while it stays true every loadNextPage call returns at once.
     */
    var isLoading: Boolean = false

    //获取下一页相册
    fun loadNextPage() {
        if (isLoading) {
            return
        }
        // A null or empty resolved feed name ends the call before any request is built or any
        // loading state is set.
        val feedname = UserManager.resolveUid(feedId) ?: return
        if (feedname.isEmpty()) {
            return
        }

        // Set before the request is built, so repeated triggers while it is in flight are ignored.
        isLoading = true
        val queryParams = HashMap<String, Any>()
        queryParams["pageSize"] = PAGE_SIZE.toString()
        // With no list yet, this is the first load: it requests page 1 with no startTime and shows
        // full-screen progress.
        if (photoList == null) {
            queryParams["page"] = "1"
            view.showLoadingProgress()
        } else {
            // The page goes up only while it is below the total. For example, 1 of 3 requests page
            // 2, but 3 of 3 requests page 3 again.
            if (photoList!!.mCurrPage < photoList!!.mTotalPage) {
                photoList!!.mCurrPage++
            }
            queryParams["page"] = photoList!!.mCurrPage.toString()
            //传入起始的参数
            photoList!!.mList?.lastOrNull()?.apply {
                // startTime is the creation time of the last loaded item, so the next page
                // continues after it. An empty list sends none.
                queryParams["startTime"] = mCreateTime.toString()
            }
        }
        // This path is used only to build the URL; the uid and feed name also go to
        // getUserFeedList as separate arguments.
        val path = String.format(Locale.US, "/user/%s/feed/%s/list", UserManager.getInstance().currentUser!!.uid, feedname)
        val url = UserManager.buildApiUrl(path)
        val call = ServerApiFactory.getApi().getUserFeedList(UserManager.getInstance().currentUser!!.uid, feedname, queryParams, UserManager.getInstance().currentUser!!.uid, url)
        call.enqueue(object : ResponseCallback<BaseResponseModel<PhotoList>>() {
            override fun onFail(code: Int, errorMsg: String?) {
                if (view.isActivityDestroyed()) {
                    return
                }
                // Progress was shown only for the first page, so it is hidden only in that case.
                if (photoList == null) {
                    view.hideLoadingProgress()
                }
                isLoading = false
                // A first-page failure shows the error view. A later-page failure keeps the loaded
                // items and lowers mCurrPage by one.
                if (photoList == null) {
                    view.showNetworkError()
                } else {
                    photoList!!.mCurrPage--
                }
                LogUtils.d(TAG, "getUserPhotoList onFail$errorMsg$code")
            }

            // Handles a returned response the same way as onFail, and also handles
            // account-exception codes.
            override fun onOtherCode(response: BaseResponseModel<PhotoList>) {
                if (view.isActivityDestroyed()) {
                    return
                }
                if (photoList == null) {
                    view.hideLoadingProgress()
                }
                isLoading = false
                LogUtils.d(TAG, "isEmptyPhotoFeed onOtherCode" + response.data)
                // An account-exception code sends the view to token handling with a toast, and the
                // error handling below still runs.
                if (isAccountException(response.code) && !view.isActivityDestroyed()) {
                    view.handleInvalidToken()
                    ToastUtils.showShort(context, DisplayUtils.getString(context, R.string.text_token_invalid))
                }

                if (photoList == null) {
                    view.showNetworkError()
                } else {
                    photoList!!.mCurrPage--
                }
            }

            override fun onSuccess(response: BaseResponseModel<PhotoList>?) {
                if (view.isActivityDestroyed()) {
                    return
                }
                isLoading = false
                LogUtils.d("getUserPhotoList", response!!.data.toString())
                // Null data leaves photoList and the view unchanged.
                response.data?.let { photos ->
                    if (photoList == null) {
                        //刷新显示空白控件
                        view.hideLoadingProgress()
                        photoList = photos
                    } else {
                        // Old items are inserted at index 0 of the new page, so the list stays in
                        // load order. For example, 10 loaded plus 10 new gives 20, with the new
                        // ones last. The response object, carrying the server's page fields, then
                        // replaces photoList.
                        photos.mList.addAll(0, photoList!!.mList)
                        photoList = photos
                    }
                    // The view always receives the whole accumulated list, not just the new page.
                    view.showPhotoList(photoList!!)
                }
            }
        })
    }

    //删除相册
    fun deletePhoto(id: Int) {
        // The request body is a one-element list holding a map with the photo id.
        val user = HashMap<String, Any>()
        user["id"] = id
        val queryParams = arrayListOf(user)
        // The format has a single %s, so only the first uid argument is used.
        val path = String.format(Locale.US, "/user/%s/feed/delete", UserManager.getInstance().currentUser!!.uid, UserManager.getInstance().currentUser!!.uid)
        val url = UserManager.buildApiUrl(path)
        val call = ServerApiFactory.getApi().deleteFeedPhotos(UserManager.getInstance().currentUser!!.uid, queryParams, UserManager.getInstance().currentUser!!.uid, url)
        call.enqueue(object : ResponseCallback<BaseResponseModel<Boolean>>() {
            override fun onFail(code: Int, errorMsg: String?) {
                if (view.isActivityDestroyed()) {
                    return
                }
                LogUtils.d(TAG, "deleteUserPhoto onFail$errorMsg$code")
                ToastUtils.showShort(context, R.string.sc_dialog_setting_delete_account_delete_failed)
            }

            override fun onOtherCode(response: BaseResponseModel<Boolean>) {
                LogUtils.d(TAG, "deleteUserPhoto onOtherCode" + response.data)
                if (view.isActivityDestroyed()) {
                    return
                }
                // An account exception takes priority over any other code.
                if (isAccountException(response.code)) {
                    view.handleInvalidToken()
                    ToastUtils.showShort(context, DisplayUtils.getString(context, R.string.text_token_invalid))
                } else {
                    //区分最后一张公开的相册的删除提示
                    if (response.code == 6000) {
                        ToastUtils.showShort(context, R.string.snap_tips_delete_last_public_photo)
                    } else {
                        ToastUtils.showShort(context, R.string.sc_dialog_setting_delete_account_delete_failed)
                    }
                }
            }

            override fun onSuccess(response: BaseResponseModel<Boolean>?) {
                if (view.isActivityDestroyed()) {
                    return
                }
                LogUtils.d("deleteUserPhoto", response!!.data.toString())
                // The view removes the photo only when the server returns true. A false result
                // shows nothing.
                if (response.data) {
                    view.removePhoto(id)
                }
            }
        })
    }


    companion object {
        /**
         * Sent as the pageSize string with every list request.
         */
        private const val PAGE_SIZE = 10
        private val TAG = "UserPhotoPresenter"
    }

    //相册的隐私设置
    fun setPhotoVisible(photoId: Int, visible: Int) {
        // Same body shape as deletePhoto, plus the new isVisible value.
        val user = HashMap<String, Any>()
        user["id"] = photoId
        user["isVisible"] = visible
        val queryParams = arrayListOf(user)
        val path = String.format(Locale.US,
                "/user/%s/feed/visible",
                UserManager.getInstance().currentUser!!.uid,
                UserManager.getInstance().currentUser!!.uid)
        val url = UserManager.buildApiUrl(path)
        // The loading dialog is shown before sending, without the back-press notification.
        // Callbacks that pass the isActivityDestroyed check call dismissLoadingDialog.
        view.showLoadingDialog(false)
        val call = ServerApiFactory.getApi().setFeedVisibility(UserManager.getInstance().currentUser!!.uid, queryParams, UserManager.getInstance().currentUser!!.uid, url)
        call.enqueue(object : ResponseCallback<BaseResponseModel<Boolean>>() {
            override fun onFail(code: Int, errorMsg: String?) {
                if (view.isActivityDestroyed()) {
                    return
                }
                view.dismissLoadingDialog()
                LogUtils.d(TAG, "editPhotoVisible onFail$errorMsg$code")
                ToastUtils.showShort(context, R.string.sc_text_chat_message_save_failed)
            }

            // The dialog is dismissed before the toast chosen by the same code rules as
            // deletePhoto.
            override fun onOtherCode(response: BaseResponseModel<Boolean>) {
                if (view.isActivityDestroyed()) {
                    return
                }
                view.dismissLoadingDialog()
                LogUtils.d(TAG, "editPhotoVisible onOtherCode" + response.data)
                if (isAccountException(response.code) && !view.isActivityDestroyed()) {
                    view.handleInvalidToken()
                    ToastUtils.showShort(context, DisplayUtils.getString(context, R.string.text_token_invalid))
                } else if (response.code == 6000) {
                    ToastUtils.showShort(context, R.string.snap_tips_delete_last_public_photo)
                } else {
                    ToastUtils.showShort(context, R.string.sc_text_chat_message_save_failed)
                }
            }

            override fun onSuccess(response: BaseResponseModel<Boolean>?) {
                if (view.isActivityDestroyed()) {
                    return
                }
                LogUtils.d("editPhotoVisible", response!!.data.toString())
                // On true, it updates the view, shows a toast and reloads the user's base info
                // with a null callback. The dialog below is dismissed whether data is true or
                // false.
                if (response.data) {
                    view.updatePhotoVisibility(photoId, visible)
                    ToastUtils.showShort(context, R.string.snap_save_success)
                    //更新个人信息
                    UserService.loadUserBaseInfo(UserManager.getInstance().currentUser.uid, null)
                }
                view.dismissLoadingDialog()
            }
        })
    }

    /**
     * 头像申诉
     */
    fun appealHeadImg(id: Int) {
        // A true result from ChatTimeUtils.checkNetworkAndToast ends the call before any request
        // is built.
        if (ChatTimeUtils.checkNetworkAndToast(context)) {
            return
        }
        val uid = UserManager.getInstance().currentUser!!.uid
        val path = String.format(Locale.ENGLISH, "/user/%s/appeal/headimg", uid)
        // Unlike the other requests here, this URL comes from buildSignedUrl with "v2".
        val url = UserManager.buildSignedUrl(path, "v2")
        val param = HashMap<String, Any>()
        param["id"] = id
        // The body is a single map holding the image id, not a list as in delete and visibility.
        val call = ServerApiFactory.getApi().appealHeadImage(uid, param, uid, url)
        call.enqueue(object : ResponseCallback<BaseResponseModel<String>>() {

            override fun onSuccess(response: BaseResponseModel<String>) {
                if (view.isActivityDestroyed()) {
                    return
                }
                // Only success reaches the view; the fail and other-code callbacks do nothing.
                view.onAvatarAppealSucceeded(id)
            }

            override fun onFail(code: Int, errorMsg: String) {

            }

            override fun onOtherCode(response: BaseResponseModel<String>) {
            }
        })
    }
}
