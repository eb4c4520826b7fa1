package com.cydelor.challenge.profile

import com.cydelor.challenge.bean.PhotoList

/**
 * Callbacks a presenter uses to drive the photo list page, its photo changes and its loading
 * states.
 */
interface PhotoUploadView {
    fun showLoadingProgress();
    fun isActivityDestroyed(): Boolean
    fun showPhotoList(photoList: PhotoList)
    fun removePhoto(photoId: Int)
    fun updatePhotoVisibility(photoId: Int, isVisible: Int)
    fun showLoadingDialog(notifyOnBack: Boolean)
    fun hideLoadingProgress()
    fun dismissLoadingDialog()
    fun onAvatarAppealSucceeded(photoId: Int)
    fun handleInvalidToken()
    fun showNetworkError()
}
