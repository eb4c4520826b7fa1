package com.cydelor.challenge.profile

import com.cydelor.challenge.bean.PhotoList

/**
 * Callbacks a presenter uses to drive the photo list page, its upload progress and its loading
 * states.
 */
interface PhotoUploadView {
    fun onPageRefresh();
    fun isPageVisible(): Boolean
    fun showPhotoList(photoList: PhotoList)
    fun setUploadProgress(it: Int)
    fun updatePhotoPosition(from: Int, to: Int)
    fun setPrivacyChecked(isChecked: Boolean)
    fun showEmptyState()
    fun showRetry()
    fun setTopMargin(top: Int)
    fun hideLoading()
    fun showLoading()
}
