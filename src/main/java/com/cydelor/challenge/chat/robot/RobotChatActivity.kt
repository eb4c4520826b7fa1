/*
 * Shows a chat with the system robot peer, whose id is systemUserId, built from stored history
 * plus live messages. isValidIntent creates the presenter, checks for a logged-in user and
 * resolves robotUser, falling back to a placeholder, and initViews reads both, so it must run
 * after that check. initViews builds the adapter over the shared messages list and then calls
 * refreshLatest. History then arrives page after page through requestHistory, which merges each
 * page into the top of the list via updateMessages, adding time dividers and a similarity card.
 * Live messages reach addMessage from the presenter only between onStart and onStop, and are
 * appended at the bottom, while images of certain rows are sized and loaded lazily whenever
 * scrolling stops.
 */
package com.cydelor.challenge.chat.robot

import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.cam001.selfie.route.Activity
import com.cydelor.challenge.ChallengeRouter
import com.cydelor.challenge.ChallengeSdk
import com.cydelor.challenge.R
import com.cydelor.challenge.base.BaseActivity
import com.cydelor.challenge.base.BaseActivityInfo
import com.cydelor.challenge.data.MessageHistory
import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.push.im.ChatMessageHelper
import com.cydelor.challenge.push.im.server.ChatMessageModel
import com.cydelor.challenge.push.im.server.ChatMessageSender
import com.cydelor.challenge.push.systemPush.BaseMessageModel
import com.cydelor.challenge.server.model.MatchUser
import com.cydelor.challenge.user.UserBaseInfo
import com.cydelor.challenge.util.AppUtils
import com.cydelor.challenge.util.ChatTimeUtils
import com.cydelor.challenge.util.PackageHelper
import com.cydelor.challenge.widget.TouchRecyclerView
import com.cydelor.challenge.widget.recyclerview.ItemSpaceDecoration
import com.cydelor.common.network.TimeUtils
import com.cydelor.common.utils.CollectionUtils
import com.cydelor.common.utils.DisplayUtils
import com.cydelor.common.utils.JsonUtils
import com.cydelor.common.utils.LogUtils
import com.cydelor.common.utils.StringUtils
import com.cydelor.common.utils.bitmap.BitmapServerUtil
import com.cydelor.login.LoginManager2
import com.cydelor.login.server.LoginResultModel
import com.cydelor.login.thirdLogin.LoginCallback
import com.cydelor.login.thirdLogin.UserInfoFromThirdPart

import org.json.JSONArray
import org.json.JSONObject

@Activity(path = "challenge/chat/robot")
class RobotChatActivity : BaseActivity<RobotChatActivity.ActivityBundleInfo>(), ChatView {
    /**
     * isValidIntent assigns robotUser on every path that returns true, so after a successful check
     * this is non-null.
     */
    override fun getChatUser(): MatchUser = robotUser!!

    /**
     * Peer id used for the history query, the saved messages, the recent-message record and the
     * friend lookup; only this class can reassign it.
     */
    var systemUserId = "systemUser"
        private set
    lateinit var layoutManager: LinearLayoutManager
    /**
     * The same list instance the adapter is built with in initViews; index 0 is the top row.
     */
    private val messages = ArrayList<ChatMessageModel>()
    lateinit var mAdapter: ChatMessageAdapter
    private var reachedEnd = false
    /**
     * History cursor in seconds: refreshLatest sets it to now, and each loaded page moves it to
     * the sendTime of that page's last item.
     */
    private var lastTime = 0L
    private var robotUser: MatchUser? = null
    private var userInfo: UserBaseInfo? = null
    private lateinit var mPresenter: ChatSystemPresenter

    /**
     * For each visible row whose msgType is 1001 or 1002 and whose height is not fixed yet, sizes
     * its image to width / 1.838 and loads the body's imgUrl with a center crop. For example, a
     * 919 px wide image gets a height of 500 px. isFixedHeight is only set inside the posted
     * runnable.
     */
    fun loadVisibleImages() {
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        var i = first
        while (i <= last) {
            // findFirstVisibleItemPosition gives -1 (RecyclerView.NO_POSITION) when nothing is
            // laid out.
            if (i <= -1) return
            val model = mAdapter.messages?.get(i)
            // The body is parsed for every visible row, but only imgUrl is used, and only for the
            // two image types.
            val messageModel = JsonUtils.fromJson(model?.body, BaseMessageModel::class.java)
            if (model != null && (model.msgType == 1001 || model.msgType == 1002)) {
                if (!model.isFixedHeight) {
                    // getChildAt takes an index among attached children, so the adapter position
                    // is shifted by the first visible position.
                    val v = layoutManager.getChildAt(i - layoutManager.findFirstVisibleItemPosition())!!
                    val rv = findViewById<TouchRecyclerView>(R.id.rv_message_list)
                    if (rv.getChildViewHolder(v) != null) {
                        val vh = rv.getChildViewHolder(v)
                        if (vh is ChatMessageAdapter.SystemMessageHolder) {
                            // Posting waits for layout so that the image view's width is measured
                            // before the height is derived from it.
                            vh.systemImage.post(Runnable {
                                val width = vh.systemImage.width
                                val height = width / 1.838
                                val lp = vh.systemImage.layoutParams as LinearLayout.LayoutParams
                                lp.height = height.toInt()
                                vh.systemImage.layoutParams = lp
                                // The runnable can run after the screen is destroyed, and
                                // Glide.with needs a live activity.
                                if (AppUtils.isActivityDestroyed(this@RobotChatActivity)) return@Runnable
                                Glide.with(this@RobotChatActivity)
                                        .load(messageModel?.imgUrl)
                                        .apply(RequestOptions.bitmapTransform(MultiTransformation(CenterCrop())))
                                        .into(vh.systemImage)
                                model.isFixedHeight = true
                            })
                        }
                    }
                }
            }
            i++
        }
    }

    /**
     * Merges one history page into the top of the list. Items already present, or repeated within
     * the page, are dropped using ==, and the rest are inserted at index 0 one by one, so the
     * page's last item ends up highest. Example with no card yet and page times 2000, 1300, 1200
     * gives: card, divider 1200, 1200, divider 1300, 1300, 2000. The 700 s gap gets a divider and
     * the 100 s gap does not.
     */
    private fun updateMessages(list: List<ChatMessageModel>?) {

        if (CollectionUtils.isEmpty(list)) {
            // message总数变为0的情况
            LogUtils.debug("UfotoMessage", "=========clear list=========")
            messages.clear();
            mAdapter.messages = ArrayList<ChatMessageModel>()
            return
        }
        // 需要显示的message
        val showMessages = ArrayList<ChatMessageModel>()
        for (j in list!!.indices) {
            val msg = list[j]
            var added = false
            for (i in messages.indices) {
                if (msg == messages[i]) {
                    added = true
                    break
                }
            }
            for (k in showMessages.indices) {
                if (msg == showMessages[k]) {
                    added = true
                    break
                }
            }

            if (!added) {
                showMessages.add(msg)
            }
        }
        for (i in showMessages.indices) {
            var tempMsg: ChatMessageModel? = null
            val msg = showMessages[i]
            // A copy is stored, while the page object itself is still used below for time
            // comparisons.
            val msgCopy = msg.copy()
            messages.add(0, msgCopy)
            // Finds the last row of type 904, the similarity card from buildSimilarMessage, so it
            // can be moved back to index 0 after each insertion.
            for (model in messages) {
                if (model.msgType == 904) tempMsg = model
            }
            if (tempMsg != null) {
                messages.remove(tempMsg)
                messages.add(0, tempMsg)
            }
            // Runs for the last new message of the page, which is now the topmost real message.
            if (i == showMessages.size - 1) {
                // 在列表头的第一个message,加有时间
                if (msg.sendTime > 0) {
                    val timeModel = ChatMessageModel(7);
                    timeModel.body = msg.sendTime.toString()
                    timeModel.msgType = -1
                    messages.add(0, timeModel)
                }
                // 在列表头第一个message, 需要显示相似度
                if (tempMsg == null) {
                    messages.add(0, buildSimilarMessage())
                }
            } else {
                // The gap is measured against the previous new message of this page, not against
                // the neighbouring row in messages.
                if (i > 0 && Math.abs(msg.sendTime - showMessages[i - 1].sendTime) > 600 && msg.sendTime > 0) {
                    val model = ChatMessageModel(7)
                    model.body = msg.sendTime.toString()
                    model.msgType = -1
                    messages.add(0, model)
                }
            }
        }
        // Hands the merged list to the adapter; time rows are ChatMessageModel(7) with msgType -1
        // and the sendTime string as body.
        mAdapter.messages = messages
        LogUtils.debug("UfotoMessage", "=========result : show========= size = " + messages.size)
        ChatTimeUtils.logMessages(messages)
        LogUtils.debug("UfotoMessage", "=========result : show======end===")
    }


    /**
     * Live message from the presenter. The avatar is set to the robot's head image. A message from
     * the robot while the screen is resumed is appended without saving and marked type 6. Any
     * other message is only marked type 5 and not shown.
     */
    override fun addMessage(messageModel: ChatMessageModel) {
        if (robotUser != null) {
            messageModel.imageUrl = robotUser!!.headImageUrl
        } else {
            messageModel.imageUrl = BitmapServerUtil.buildUrl(robotUser!!.headImageUrl, BitmapServerUtil.Scale.C_100_100, BitmapServerUtil.Type.WEBP);
        }
        if (messageModel.fromUid == robotUser!!.uid && resumed) {
            for (model in messages) {
                // Skips a message equal to one already shown as type 6; the private addMessage
                // also rejects any equal row.
                if (model.type == 6 && model == messageModel) {
                    return
                }
            }
            addMessage(messageModel, false, false)
            messageModel.type = 6
        } else {
            messageModel.type = 5
        }
    }

    /**
     * Inserts one message at the head or the tail, notifies the adapter for that position and
     * scrolls to it. A null model or one equal to an existing row is ignored. When saveDB is set,
     * the message is stored under the current user's uid and systemUserId.
     */
    private fun addMessage(model: ChatMessageModel?, saveDB: Boolean, atHead: Boolean) {

        if (model == null) return
        for (chatMessageModel in messages) {
            if (chatMessageModel == model) {
                return
            }
        }

        // 新消息超过10分则需要添加一个分割message
        if (messages.size > 1 && Math.abs(model.sendTime - messages[messages.size - 1].sendTime) > 600 && model.sendTime > 0 && model.sendTime < System.currentTimeMillis() / 1000) {
            val timeModel = ChatMessageModel(7)
            timeModel.body = model.sendTime.toString()
            LogUtils.debug("addTimeOverTips", "addMessage:" + timeModel.body)
            timeModel.msgType = -1
            if (!atHead) {
                messages.add(timeModel)
            }
        }

        if (atHead) {
            messages.add(0, model)
            mAdapter.notifyItemInserted(0)
            scrollToTop()
        } else {
            messages.add(model)
            mAdapter.notifyItemInserted(messages.size - 1)
            scrollToBottom()
        }

        if (saveDB) {
            ChatMessageHelper.saveMessage(UserManager.getInstance().currentUser.uid, systemUserId, model)
        }
    }

    fun scrollToTop() {
        layoutManager.scrollToPosition(0)
    }

    /**
     * The 500 ms delay gives the list time to lay out, and images load only if the last row is
     * really visible by then.
     */
    fun scrollToBottom() {
        layoutManager.scrollToPosition(messages.size - 1)
        DisplayUtils.postDelayed(Runnable {
            LogUtils.debug("scrollToEnd", messages.size - 1)
            LogUtils.debug("findLastVisibleItemPosition", layoutManager.findLastVisibleItemPosition())
            if (layoutManager.findLastVisibleItemPosition() == messages.size - 1) {
                loadVisibleImages()
            }
        }, 500)
    }

    /**
     * Builds the similarity card with msgType 904, the current time in seconds, a fresh message id
     * and a body like {"rate":100,"similar":[two strings]}.
     */
    private fun buildSimilarMessage(): ChatMessageModel {
        val model = ChatMessageModel(0)
        model.msgType = 904
        model.sendTime = System.currentTimeMillis() / 1000
        model.msgId = ChatMessageSender.generateMessageId()

        val body = JSONObject()
        val similar = JSONArray()
        similar.put(getString(R.string.snap_chat_robot_match_similar_1))
        similar.put(getString(R.string.snap_chat_robot_match_similar_2))
        body.put("rate", 100)
        body.put("similar", similar)
        model.body = body.toString()
        return model
    }

    /**
     * The back button closes the screen; the presenter's createListener is called afterwards.
     */
    fun bindListeners() {
        findViewById<ImageView>(R.id.iv_title_bar_left).setOnClickListener { finish() }
        mPresenter.createListener()
    }

    /**
     * Page type held by checkPageAccess while login runs, and replayed by onActivityResult when
     * login succeeds.
     */
    private var pendingPageType: String? = null

    /**
     * 根据页面类型进行访问拦截校验
     *
     * @return true=已拦截, false=放行
     */
    fun checkPageAccess(pageType: String): Boolean {
        val userManager = UserManager.getInstance()

        if (userManager.isMinor()) {
            showToast(R.string.sc_toast_complete_profile_age);
            return true
        }

        // Only face_pk and swipe record a pending page and may require details; other types pass
        // once the minor check is done.
        val needsDetails = when (pageType) {
            "face_pk", "swipe" -> {
                pendingPageType = pageType
                userManager.needsUserDetails()
            }
            else -> false
        }

        if (needsDetails) {
            startLoginForResult()
            return true
        }

        return false
    }

    private fun startLoginForResult() {
        // Request code 4097 is the one onActivityResult checks before resuming the pending page.
        ChallengeRouter.onActivityEvent(this, 5, 4097)
    }

    /**
     * Loads history older than lastTime. A non-empty page is merged, the cursor moves, and the
     * next page is requested straight away with pull false, so the chain runs until an empty page.
     * On that empty page, with onStart false, the list scrolls to the bottom, or shows only a
     * similarity card if nothing was loaded.
     */
    private fun requestHistory(pull: Boolean) {
        MessageHistory.getMessageHistory(this, UserManager.getInstance().currentUser.uid, systemUserId, lastTime, object : ChatMessageHelper.MessageListCallback {
            override fun onMessagesLoaded(list: List<ChatMessageModel>, onStart: Boolean) {
                if (!CollectionUtils.isEmpty(list)) {
                    updateMessages(list)
                    lastTime = list[list.size - 1].sendTime
                    requestHistory(false)
                } else {
                    if (onStart) {
                        reachedEnd = true
                    } else {
                        if (!CollectionUtils.isEmpty(messages)) {
                            scrollToBottom()

                        } else {
                            messages.add(0, buildSimilarMessage())
                            mAdapter.messages = messages
                        }
                    }
                }
            }
        }, pull)
    }

    /**
     * Starts the history chain from the current time in seconds; it is also used again after
     * auto-login succeeds.
     */
    private fun refreshLatest() {
        lastTime = TimeUtils.currentTimeMillis() / 1000
        requestHistory(true)
    }

    override fun onStart() {
        super.onStart()
        // Live delivery is registered on start and removed on stop, so addMessage receives nothing
        // while the screen is stopped.
        mPresenter.register()
    }

    override fun onStop() {
        super.onStop()
        mPresenter.unregister()
    }

    override fun onPause() {
        super.onPause()
        // Saves the bottom row as this peer's recent message.
        if (!messages.isEmpty()) {
            UserManager.getInstance().setRecentMessage(systemUserId, messages[messages.size - 1])
        }
    }

    override fun refreshMessages() {
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Creates the presenter before any check, records an ActivityBundleInfo and an event when the
     * intent carries a non-empty activity_data extra, and fails when no user with a uid is logged
     * in.
     */
    override fun isValidIntent(): Boolean {
        mPresenter = ChatSystemPresenter(this, this)
        if (intent != null && !StringUtils.isEmpty(intent
                        .getStringExtra("activity_data"))) {
            ChallengeSdk.trackEvent("social_push_chat_click")
            activityInfo = ActivityBundleInfo()
        }
        userInfo = UserManager.getInstance().getCurrentUser()
        if (userInfo == null || StringUtils.isEmpty(userInfo!!.uid)) {
            LogUtils.error("chat", "please login first")
            return false
        }
        // A placeholder robot is used until loadSystemUser answers; an empty answer closes the
        // screen, otherwise the title and avatar are updated with the loaded user.
        robotUser = UserManager.getInstance().getFriend(systemUserId)
        if (null == robotUser) {
            robotUser = MatchUser()
            robotUser!!.userName = getString(R.string.app_name)
            robotUser!!.uid = systemUserId
            robotUser!!.headImg = ""
            UserManager.getInstance().loadSystemUser(object : UserManager.FriendListCallback {
                override fun onFriendsLoaded(list: List<MatchUser>) {
                    if (CollectionUtils.isEmpty(list)) {
                        finish()
                    } else {
                        robotUser = list[0]
                        // The loaded user can arrive before initViews creates the adapter; in that
                        // case initViews reads the updated robotUser itself.
                        if (this@RobotChatActivity::mAdapter.isInitialized) {
                            findViewById<TextView>(R.id.tv_title_bar_center).text = robotUser!!.userName
                            mAdapter.avatarUrl = robotUser!!.headImageUrl
                            mAdapter.notifyDataSetChanged()
                        }
                    }
                }
            })
        }
        return true
    }

    /**
     * Hides the right button and the action bar, shows a green 12 dp "[online]" label, builds the
     * adapter with the robot's name and avatar, and sets up the list with 15 dp spacing and image
     * loading when scrolling stops. It then binds listeners and starts loading history.
     */
    override fun initViews() {
        if (isMarshmallowOrLater) {
            applyTopPadding(findViewById<View>(R.id.ll_title_bar))
        }
        val iv_title_bar_right: ImageView = findViewById(R.id.iv_title_bar_right)
        iv_title_bar_right.visibility = View.GONE

        val tv_title_bar_center: TextView = findViewById(R.id.tv_title_bar_center)
        tv_title_bar_center.text = robotUser!!.userName
        mAdapter = ChatMessageAdapter(this@RobotChatActivity, messages)
        mAdapter.avatarUrl = robotUser!!.headImageUrl

        val sc_rl_dating_chat_action_bar: RelativeLayout = findViewById(R.id.sc_rl_dating_chat_action_bar)
        sc_rl_dating_chat_action_bar.visibility = View.GONE

        val view_online_state: TextView = findViewById<TextView>(R.id.view_online_state)
        view_online_state.visibility = View.VISIBLE
        val stringBuilder = SpannableStringBuilder("[" + getString(R.string.sc_text_online) + "]")
        stringBuilder.setSpan(ForegroundColorSpan(resources.getColor(R.color.textview_green)), 0, stringBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // AbsoluteSizeSpan with one argument takes pixels, hence the dp2px conversion.
        stringBuilder.setSpan(AbsoluteSizeSpan(DisplayUtils.dp2px(this@RobotChatActivity, 12f)), 0, stringBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        view_online_state.setText(stringBuilder)
        view_online_state.textSize = 12f
        findViewById<TextView>(R.id.view_online_state).setPadding(0, 0, 0, DisplayUtils.dp2px(this, 4f))

        mAdapter.listener = (object : ChatMessageAdapter.OnItemActionListener {
            // In snap package builds the jump can be blocked by checkPageAccess; otherwise it
            // always goes straight to the page.
            override fun onJumpPage(pageType: String) {
                ChallengeSdk.trackEventWithExtras("social_chat_list_sweetie_notification_click", "type", pageType)
                if (PackageHelper.isSnapPackage()) {
                    if (checkPageAccess(pageType)) return
                }
                BaseMessageModel.jumpToPage(this@RobotChatActivity, pageType)
            }

            override fun onDetailClick() {
                ChallengeSdk.trackEventWithExtras("social_chat_list_sweetie_notification_click", "type", "sweetie_profile")

                // Prefers the stored friend record and otherwise builds a profile from robotUser,
                // whose subType keeps MatchUser's default.
                var user = UserManager.getInstance().getFriend(systemUserId)
                if (user == null) {
                    user = MatchUser()
                    user.uid = robotUser!!.uid
                    user.headImg = robotUser!!.headImg
                    user.userName = robotUser!!.userName
                }
                ChallengeRouter.openUserProfile(this@RobotChatActivity,
                        user.uid, user.userName, user.headImg, user.subType, "show_matcher_profile_from_chat", 9)
            }
        })

        layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<TouchRecyclerView>(R.id.rv_message_list).addItemDecoration(ItemSpaceDecoration(RecyclerView.VERTICAL, DisplayUtils.dp2px(this, 15f), true))
        findViewById<TouchRecyclerView>(R.id.rv_message_list).layoutManager = layoutManager
        findViewById<TouchRecyclerView>(R.id.rv_message_list).adapter = mAdapter
        findViewById<TouchRecyclerView>(R.id.rv_message_list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // State 0 is RecyclerView.SCROLL_STATE_IDLE, so images load once scrolling stops.
                if (newState == 0) {
                    loadVisibleImages()
                }
            }
        })
        bindListeners()
        refreshLatest()
    }

    override fun initLayout() {
        setContentView(R.layout.activity_robot_chat)
        ChallengeSdk.trackEvent("social_chat_list_sweetie_notification_show")
    }

    override fun initData() {

    }

    /**
     * Shows a token-invalid toast. Snap package builds log in again automatically, record the
     * login and reload from now, closing the screen on error or cancel. Other builds open the
     * login screen with 1.
     */
    override fun onUnauthorized() {
        if (isFinishing) return
        showToast(DisplayUtils.getString(this, R.string.text_token_invalid))
        if (PackageHelper.isSnapPackage()) {
            LoginManager2.autoLogin(this, object : LoginCallback {
                override fun onUserInfo(userInfoFromThirdPart: UserInfoFromThirdPart?) {
                }

                override fun onLoginSuccess(loginResultModel: LoginResultModel?, newUser: Boolean) {
                    UserManager.getInstance().onLogin(loginResultModel)
                    refreshLatest()
                }

                override fun onError(errorCode: Int, errorMsg: String?) {
                    finish()
                }

                override fun onCancel() {
                    finish()
                }

            }, PackageHelper.detectPackageType());
        } else {
            ChallengeSdk.openLoginActivity(this, 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for the login started by startLoginForResult resumes the stored
        // page.
        if (requestCode == 4097 && resultCode == android.app.Activity.RESULT_OK) {
            BaseMessageModel.jumpToPage(this, pendingPageType)
        }
    }

    companion object

    /**
     * Holds no fields of its own; isValidIntent creates one when the intent has a non-empty
     * activity_data extra.
     */
    class ActivityBundleInfo : BaseActivityInfo() {
        companion object  {
            const val serialVersionUID: Long = 1
        }
    }
}
