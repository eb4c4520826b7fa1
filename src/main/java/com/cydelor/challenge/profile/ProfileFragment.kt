/*
 * Shows a profile for the uid passed as an argument, switching among placeholder, error, loading
 * and profile views. Once the view exists, refreshState shows the placeholder and either the error
 * layout, when there is no uid or no network, or the loading layout while fetchProfile requests
 * the profile from UserService. A successful fetch replaces profileInfo with the server profile
 * but keeps the local uid, description and hometown, so values pushed earlier through
 * updateProfile survive. A failure brings back the error layout, from which retry fetches again,
 * and reloadProfile swaps in the profile held by UserManager.
 */
package com.cydelor.challenge.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cydelor.challenge.R
import com.cydelor.challenge.base.BaseFragment
import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.server.UserService
import com.cydelor.challenge.user.UserBaseInfo
import com.cydelor.challenge.user.UserProfileInfo
import com.cydelor.challenge.userprofile.view.ProfileDetailView
import com.cydelor.challenge.util.ToastUtils
import com.cydelor.common.utils.DisplayUtils

class ProfileFragment : BaseFragment() {

    companion object {
        /**
         * The uid is stored under "user_id", which onCreate reads back. A null uid is accepted and
         * leads to the error state.
         */
        fun newInstance(uid: String?): ProfileFragment {
            return ProfileFragment().also {
                val bundle = Bundle()
                bundle.putString("user_id", uid)
                it.arguments = bundle
            }
        }
    }

    private lateinit var profileView: ProfileDetailView
    private lateinit var placeholderLayout: View
    private lateinit var errorLayout: View
    private lateinit var retryButton: View
    private lateinit var loadingLayout: View
    /**
     * Starts empty with only the uid set. It is replaced on a successful fetch or by
     * reloadProfile.
     */
    private var profileInfo: UserProfileInfo = UserProfileInfo()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        profileInfo.uid = arguments?.getString("user_id")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.sc_layout_profile_detail_fragment,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        profileView = view.findViewById(R.id.view_profile_detail)
        placeholderLayout = view.findViewById(R.id.layout_profile_empty)
        errorLayout = view.findViewById(R.id.ll_network_error)
        retryButton = view.findViewById(R.id.tv_network_error_retry)
        loadingLayout = view.findViewById(R.id.pb_item_loading)
        retryButton.setOnClickListener {
            // Retry stays on the error layout and shows a toast, without requesting, when uid is
            // null or empty or isNetworkAvailableOrToast is false.
            if (profileInfo.uid.isNullOrEmpty() || !isNetworkAvailableOrToast) {
                ToastUtils.showShort(
                    context!!, DisplayUtils.getString(context, R.string.toast_network_error_and_retry)
                )
                return@setOnClickListener
            }
            // Switches from error to loading before the request, so failure can switch back.
            errorLayout.visibility = View.GONE
            loadingLayout.visibility = View.VISIBLE
            fetchProfile()
        }
        refreshState()
    }

    private fun refreshState() {
        profileView.visibility = View.GONE
        placeholderLayout.visibility = View.VISIBLE
        // Uses the non-toast network check, so the first load shows only the error layout.
        if (profileInfo.uid.isNullOrEmpty() || !isNetworkAvailable()) {
            errorLayout.visibility = View.VISIBLE
            loadingLayout.visibility = View.GONE
            return
        }
        errorLayout.visibility = View.GONE
        loadingLayout.visibility = View.VISIBLE
        fetchProfile()
    }

    private fun fetchProfile() {
        UserService.loadUserProfile(
            profileInfo.uid,
            object : UserService.UserInfoCallback {
                override fun onSuccess(
                    userBaseInfo: UserBaseInfo?,
                    userProfile: UserProfileInfo?
                ) {
                    // The callback may arrive after the activity is gone; returning here leaves
                    // the views alone.
                    if (isActivityDestroyed()) return
                    profileView.visibility = View.VISIBLE
                    placeholderLayout.visibility = View.GONE
                    // A null profile leaves the profile view shown with whatever data it already
                    // had.
                    userProfile?.let { p ->
                        p.uid = profileInfo.uid
                        // Description and hometown come from the local copy and override the
                        // server's values.
                        p.description = profileInfo.description
                        p.hometown = profileInfo.hometown
                        profileInfo = p
                        profileView.setUserProfileInfo(p)
                        profileView.refresh()
                    }
                }

                // Shows the error layout again so the user can retry.
                override fun onFailure(errorCode: Int, error: String?) {
                    if (isActivityDestroyed()) return
                    errorLayout.visibility = View.VISIBLE
                    loadingLayout.visibility = View.GONE
                }
            }
        )
    }

    fun updateProfile(bean: UserBaseInfo?) {
        // Before onViewCreated the values are only stored (the lateinit view would throw); the
        // profile fetch then carries them into the view. A null bean is ignored.
        if (bean != null) {
            profileInfo.description = bean.description
            profileInfo.hometown = bean.hometown
            if (::profileView.isInitialized) {
                profileView.setUserProfileInfo(profileInfo)
                profileView.refresh()
            }
        }
    }

    fun reloadProfile() {
        // Replaces the whole object, uid included, with the profile held by UserManager.
        profileInfo = UserManager.getInstance().userProfile
        if (::profileView.isInitialized) {
            // Without a network the data is still set but the profile view stays hidden behind the
            // placeholder.
            if (isNetworkAvailable()) {
                profileView.visibility = View.VISIBLE
                placeholderLayout.visibility = View.GONE
            }
            profileView.setUserProfileInfo(profileInfo)
            profileView.refresh()
        }
    }
}
