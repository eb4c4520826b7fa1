/*
 * Lets the user pick a new avatar from a grid of image URLs and hands the choice back to the
 * calling activity. The caller passes the current avatar URL in the "imagePath" extra. initLayout
 * reads that URL and fills the list from a JSON copy cached in ChallengePrefs. initViews then
 * builds the 4-column grid, shows the current avatar and asks the server for a fresh list, which
 * replaces both the cache and the list in place. Tapping a cell changes selectedAvatar and the
 * preview, and updateAlertLayout shows the notice above the grid only when the original avatar is
 * not in a non-empty list.
 */
package com.cydelor.challenge.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.cydelor.challenge.R
import com.cydelor.challenge.base.BaseActivity
import com.cydelor.challenge.base.BaseActivityInfo
import com.cydelor.challenge.base.ResponseCallback
import com.cydelor.challenge.data.ChallengePrefs
import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.server.ServerApiFactory
import com.cydelor.challenge.server.response.BaseResponseModel
import com.cydelor.challenge.util.AppUtils
import com.cydelor.challenge.util.DialogUtils
import com.cydelor.challenge.widget.recyclerview.GridSpacingDecoration
import com.cydelor.challenge.widget.recyclerview.ItemClickListener
import com.cydelor.common.utils.DisplayUtils
import com.cydelor.common.utils.JsonUtils

/**
 *Description: 头像修改
 */
class AvatarEditActivity : BaseActivity<BaseActivityInfo>(), View.OnClickListener {

    private lateinit var layoutTitleBar: View
    private lateinit var ivBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvSave: TextView

    private lateinit var layoutAvatarAlert: View
    private lateinit var ivAvatar: ImageView
    private lateinit var viewDivider: View
    private lateinit var recyclerView: RecyclerView

    /**
     * URL received from the caller; isAvatarChanged compares against it and updateAlertLayout
     * looks it up in the list.
     */
    private var imagePath: String? = null
    /**
     * Starts equal to imagePath, so nothing counts as changed until a different grid cell is
     * tapped.
     */
    private var selectedAvatar: String? = null
    private lateinit var adapter: PhotoAdapter
    /**
     * The adapter holds this same list object, so changing its contents in place changes what the
     * grid shows.
     */
    private lateinit var avatarList: ArrayList<String>


    companion object Launcher {
        // The result comes back to the caller's onActivityResult under requestCode, with the
        // chosen URL in the same "imagePath" extra.
        fun start(activity: Activity, avatarUrl: String, requestCode: Int) {
            val intent = Intent(activity, AvatarEditActivity::class.java)
            intent.putExtra("imagePath", avatarUrl)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun initLayout() {
        setContentView(R.layout.sc_activity_avatar_edit)
        imagePath = intent.getStringExtra("imagePath")
        selectedAvatar = imagePath
        val list = ChallengePrefs.getChatAvatarList(this)
        // An empty cached string gives an empty list without parsing; otherwise the parsed result
        // is cast to ArrayList.
        avatarList = if (list.isEmpty()) {
            ArrayList()
        } else {
            JsonUtils.parseList(list, String::class.java) as ArrayList<String>
        }
    }

    override fun initViews() {
        layoutTitleBar = findViewById(R.id.ll_title_bar)
        ivBack = findViewById(R.id.iv_title_bar_left)
        tvTitle = findViewById(R.id.tv_title_bar_center)
        tvSave = findViewById(R.id.tv_title_bar_right)

        layoutAvatarAlert = findViewById(R.id.ll_avatar_modify_alert)
        ivAvatar = findViewById(R.id.iv_avatar)
        viewDivider = findViewById(R.id.view_divider_line)
        recyclerView = findViewById(R.id.rcv_avatar)

        // Below Marshmallow the title bar keeps its layout padding; onLayoutChanged may later
        // replace the top padding from window insets.
        if (isMarshmallowOrLater()) {
            applyTopPadding(layoutTitleBar)
        }

        ivBack.setImageResource(R.drawable.sc_selector_title_bar_icon_close)
        tvTitle.setText(R.string.snap_title_edit_avatar)
        tvSave.setText(R.string.profile_edit_save)


        adapter = PhotoAdapter(this, avatarList)
        val lm = GridLayoutManager(this, 4)
        val itemSpace = DisplayUtils.dp2px(this, 8f)
        // The span count of 4 matches the GridLayoutManager above, and the spacing is 8dp between
        // cells.
        val divider = GridSpacingDecoration(4, itemSpace, false, false)
        recyclerView.layoutManager = lm
        recyclerView.addItemDecoration(divider)
        recyclerView.adapter = adapter

        if (!AppUtils.isActivityDestroyed(this)) {
            Glide
                .with(this)
                .load(selectedAvatar)
                .apply(RequestOptions()
                    .placeholder(R.drawable.sc_image_default_place_hold_432)
                    .error(R.drawable.sc_image_default_place_hold_432))
                .into(ivAvatar)
        }

        // Runs only after the adapter exists, because it sets the adapter's selectedPosition.
        updateAlertLayout()
        setListeners()

        loadRemoteAvatars()
    }

    override fun onLayoutChanged(isVisible: Boolean, insets: Rect?, stableInsets: Rect?) {
        super.onLayoutChanged(isVisible, insets, stableInsets)
        insets?.let {
            setTopPadding(layoutTitleBar, it.top)
        }
    }

    private fun setListeners() {
        ivBack.setOnClickListener(this)
        tvSave.setOnClickListener(this)

        adapter.setOnItemClickListener(object : ItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // Tapping the highlighted cell again does nothing, and a negative position is
                // ignored so it never indexes the list.
                if (adapter.selectedPosition != position && position >= 0) {
                    adapter.selectedPosition = position
                    // A full refresh redraws both the old and the new highlighted cell.
                    adapter.notifyDataSetChanged()
                    selectedAvatar = avatarList[position]
                    Glide.with(this@AvatarEditActivity).load(selectedAvatar).into(ivAvatar)
                }
            }
        })
    }

    private fun loadRemoteAvatars() {
        // With no network the cached list loaded in initLayout stays as the grid's content.
        if (!isNetworkAvailableOrToast()) {
            return
        }
        val uid = UserManager.getInstance().currentUser.uid
        val authorization = UserManager.buildApiUrl("/user/feed/local/head/img")
        ServerApiFactory.getApi().getLocalHeadImages(uid, authorization)
            .enqueue(object : ResponseCallback<BaseResponseModel<List<String>>>() {
                override fun onSuccess(response: BaseResponseModel<List<String>>) {
                    // A null or empty reply leaves both the cache and the on-screen list
                    // unchanged.
                    if (response.data != null && (response.data as Collection<String>).isNotEmpty()) {
                        ChallengePrefs.saveChatAvatarList(this@AvatarEditActivity,
                            JsonUtils.toJson(response.data as List<String>))
                        // Filled in place because the adapter shares this list; updateAlertLayout
                        // then calls notifyDataSetChanged, which is what makes the new items
                        // appear.
                        avatarList.clear()
                        avatarList.addAll(response.data as Collection<String>)
                        updateAlertLayout()
                    }
                }

                // Failures and other response codes are ignored, so the cached list stays on
                // screen.
                override fun onFail(code: Int, errorMsg: String) {
                }

                override fun onOtherCode(response: BaseResponseModel<List<String>>) {
                }

            })
    }

    /**
     * Example: list [a, b, c] with imagePath b highlights position 1 and hides the notice. With
     * imagePath d the notice shows and nothing is highlighted. With an empty list indexOf returns
     * -1, so nothing is highlighted and the notice stays hidden.
     */
    private fun updateAlertLayout() {
        imagePath?.let {
            if (avatarList.isEmpty() || avatarList.contains(it)) {
                adapter.selectedPosition = avatarList.indexOf(it)
                adapter.notifyDataSetChanged()

                layoutAvatarAlert.visibility = View.GONE
                viewDivider.visibility = View.GONE
                val params = recyclerView.layoutParams as ViewGroup.MarginLayoutParams
                params.topMargin = DisplayUtils.dp2px(this, 8f)
                recyclerView.layoutParams = params
            } else {
                // The original avatar is missing from the list, so no cell is highlighted and the
                // notice with its divider takes the 8dp gap above the grid.
                adapter.selectedPosition = -1
                adapter.notifyDataSetChanged()
                layoutAvatarAlert.visibility = View.VISIBLE
                viewDivider.visibility = View.VISIBLE
                val params = recyclerView.layoutParams as ViewGroup.MarginLayoutParams
                params.topMargin = 0
                recyclerView.layoutParams = params
            }
        } ?: run {
            layoutAvatarAlert.visibility = View.GONE
            viewDivider.visibility = View.GONE
            val params = recyclerView.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = DisplayUtils.dp2px(this, 8f)
            recyclerView.layoutParams = params
        }
    }

    /**
     * When nothing changed, setResult is never called, so the caller gets Android's default
     * RESULT_CANCELED.
     */
    private fun finishWithResult() {
        if (isAvatarChanged()) {
            val intent = Intent()
            intent.putExtra("imagePath", selectedAvatar)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            finish()
        }
    }

    /**
     * Confirming finishes without a result, which discards the selection; cancelling leaves the
     * screen open.
     */
    override fun onBackPressed() {
        if (isAvatarChanged()) {
            DialogUtils.showConfirmMessageDialog(this, getString(R.string.dialog_quit_with_save),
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

    /**
     * Example: imagePath "x" and selectedAvatar "y" gives true; a null selection never counts as a
     * change.
     */
    private fun isAvatarChanged() = selectedAvatar != null && selectedAvatar != imagePath

    override fun onClick(v: View?) {
        when (v?.id) {
            // The back icon goes through onBackPressed, so it shows the same unsaved-change dialog
            // as the system back key.
            R.id.iv_title_bar_left -> onBackPressed()
            R.id.tv_title_bar_right -> finishWithResult()
        }
    }

    override fun initData() {

    }

}
