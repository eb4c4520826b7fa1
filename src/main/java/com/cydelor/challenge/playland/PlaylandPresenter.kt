/*
 * Drives the play land screen: it loads per-game online counts and two gift rankings from the
 * server, listens for pushed chat messages, and reacts to game invites through a GameInviteManager
 * built at construction. Results reach the screen only through PlaylandView callbacks. gameList
 * must be set before an online-count response arrives, since the success handler iterates it.
 * Rankings are cached in firstRankModel and secondRankModel, so later loads reuse them. When an
 * invite starts, a loading state shows for one second, then openGame routes to the chat game
 * screen with the user's ids and token.
 */
package com.cydelor.challenge.playland

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import com.cam001.selfie.route.Router
import com.cydelor.challenge.R
import com.cydelor.challenge.base.ResponseCallback
import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.push.im.ChatMessageHelper
import com.cydelor.challenge.push.im.ChatMessageListener
import com.cydelor.challenge.push.im.server.ChatMessageModel
import com.cydelor.challenge.push.pushCore.FireBaseMessage
import com.cydelor.challenge.push.pushCore.PushMessageHandler
import com.cydelor.challenge.rank.RankTypeModel
import com.cydelor.challenge.server.ServerApiFactory
import com.cydelor.challenge.server.model.GameInviteInfo
import com.cydelor.challenge.server.response.BaseResponseModel
import com.cydelor.challenge.util.ChatTimeUtils
import com.cydelor.challenge.util.PackageHelper
import com.cydelor.challenge.util.ToastUtils
import com.cydelor.common.utils.BuildUtils
import com.cydelor.common.utils.LogUtils
import com.cydelor.common.utils.UIUtils
import org.json.JSONException
import org.json.JSONObject

class PlaylandPresenter(private val activity: Activity, val view: PlaylandView) {
    /**
     * Must be assigned before an online-count response arrives; reading it uninitialized throws
     * UninitializedPropertyAccessException.
     */
    lateinit var gameList: List<GameModel>
    /**
     * Cached gift-send ranking; while null, loadRankings fetches it again, otherwise it reshows
     * this value.
     */
    var firstRankModel: RankTypeModel? = null
    var secondRankModel: RankTypeModel? = null
    /**
     * Wall-clock millis of the last online-count request; -1 until the first one, and set before
     * the call, so failed requests also update it.
     */
    var lastRefreshTime: Long = -1
        private set
    var gameInviteManager: GameInviteManager? = null
        private set
    private var imListener: ChatMessageListener? = null
    private val rankLoader = PlayLandApi()

    fun refreshOnlineCounts() {
        //   未登录不请求
        if (PackageHelper.isLoginRequired()) return
        if (UserManager.getInstance().currentUser == null) return
        lastRefreshTime = System.currentTimeMillis()
        val api = ServerApiFactory.getApi()
        // The current uid is passed as both the first and second argument.
        api.getOnlineGameCount(
            UserManager.getInstance().currentUser!!.uid,
            UserManager.getInstance().currentUser!!.uid,
            UserManager.buildApiUrl("/square/game/online/num")
        )
            .enqueue(object : ResponseCallback<BaseResponseModel<Map<String, Int>>>() {
                override fun onSuccess(response: BaseResponseModel<Map<String, Int>>) {
                    // An empty map returns here without calling onOnlineCountUpdated.
                    if (response.data.isEmpty()) return
                    // Each returned key is matched against every game's gameId; keys with no
                    // matching game are ignored, and games with no key keep their counts.
                    for (countKey in response.data.keys) {
                        for (gameModel in gameList) {
                            if (countKey == gameModel.gameId) {
                                // The old count is saved before overwrite, e.g. userCount 40
                                // becoming 55 leaves preuserCount 40.
                                gameModel.preuserCount = gameModel.userCount
                                gameModel.userCount = (response.data[countKey]
                                    ?: ((Math.random() * 1000).toInt() + 2189 /* 伪在线人数 */) as Number).toInt()
                            }
                        }
                    }
                    view.onOnlineCountUpdated()
                }

                // Non-success codes and failures are dropped silently; the view is not told.
                override fun onOtherCode(response: BaseResponseModel<Map<String, Int>>) {}
                override fun onFail(code: Int, errorMsg: String) {}
            })
    }


    /**
     * Opens the chat game screen for a started invite, after removing the matching stored invite
     * for this friend and game type.
     */
    private fun openGame(friendUid: String, roomId: String, gameType: String) {
        if (view.isActivityInvalid()) return
        ChatMessageHelper.removeGameInvite(UserManager.getInstance().currentUser!!.uid, friendUid, gameType)
        val resources: Resources = UIUtils.getResources(activity)
        val locale = resources.configuration.locale
        LogUtils.log("UfotoGame", "open game from playland")
        val friendType: Int
        // An unknown friend gets friendType 2 and a profile fetch whose result
        // EmptyMatchUserListener discards; a known friend passes its chatType.
        if (UserManager.getInstance().getFriend(friendUid) == null) {
            friendType = 2
            UserManager.getInstance().fetchUserInfo(friendUid, EmptyMatchUserListener)
        } else {
            val user = UserManager.getInstance().getFriend(friendUid)
            friendType = user!!.chatType
        }
        // Stops listening for invite changes before leaving for the game screen.
        gameInviteManager?.unregisterListener()
        if (activity != null) {
            // The new-task flag plus extras carry both uids, room, game type, locale language,
            // beta flag and token to the route.
            Router.getInstance().build("chat/game")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("myUid", UserManager.getInstance().currentUser!!.uid)
                .putExtra("friendUid", friendUid)
                .putExtra("roomId", roomId)
                .putExtra("language", locale.language)
                .putExtra("gameType", gameType)
                .putExtra("openChat", true)
                .putExtra("friendType", friendType)
                .putExtra("isBate", BuildUtils.isBeta())
                .putExtra("token", UserManager.getInstance().currentUser!!.token)
                .exec(activity)
        }
    }

    /**
     * Shows both rankings, fetching each only while its cached model is null; a cached model is
     * shown at once.
     */
    fun loadRankings() {
        if (UserManager.getInstance().currentUser == null) return
        if (firstRankModel == null) rankLoader.fetchGiftRankSend(object : PlayLandApi.RankCallback {
            override fun onSuccess(model: RankTypeModel?) {
                firstRankModel = model
                view.showFirstRank(firstRankModel)
            }

            override fun onError(code: Int, message: String?) {
                // Only account errors on the first ranking are reported: a toast while the
                // activity is not finishing, then onTokenInvalid; other errors are ignored.
                if (ResponseCallback.accountException(code)) {
                    if (activity != null && !activity.isFinishing) ToastUtils.showShort(
                        activity,
                        UIUtils.getString(activity, R.string.text_token_invalid)
                    )
                    view.onTokenInvalid()
                }
            }
        }) else view.showFirstRank(firstRankModel)
        if (secondRankModel == null) rankLoader.fetchGiftRankReceive(object : PlayLandApi.RankCallback {
            override fun onSuccess(model: RankTypeModel?) {
                secondRankModel = model
                view.showSecondRank(secondRankModel)
            }

            // Errors on the second ranking are ignored.
            override fun onError(code: Int, message: String?) {}
        }) else view.showSecondRank(secondRankModel)
    }

    /**
     * Creates the listener once but adds it to PushMessageHandler on every call.
     */
    fun registerImListener() {
        if (imListener == null) {
            imListener = object : ChatMessageListener {
                override fun onSendSuccess(chatMessageModel: ChatMessageModel) {}
                override fun onReceive(message: FireBaseMessage): Boolean {
                    try {
                        // For msgType 602 the body is parsed as JSON and only gameFlag "102"
                        // reports an accepted invite; msgType 703 just triggers onChatGameUpdate.
                        if (message.msgType == 602) {
                            val data1 = JSONObject(message.body)
                            val gameFlag = data1.optString("gameFlag")
                            if ("102" == gameFlag) view.onGameInviteAccepted()
                        }
                        if (message.msgType == 703) {
                            view.onChatGameUpdate()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    return false
                }

                override fun onError(code: Int, chatMessageModel: ChatMessageModel) {}
            }
        }
        PushMessageHandler.addListener(imListener)
    }

    /**
     * imListener is kept, so a later registerImListener reuses the same object.
     */
    fun unregisterImListener() {
        if (imListener != null) PushMessageHandler.removeListener(imListener)
    }

    init {
        // Runs at construction, so gameInviteManager is non-null from the start; its callbacks
        // drive loading, errors and game launch.
        gameInviteManager = GameInviteManager(activity, object : GameInviteManager.InviteCallback {
            override fun onGameStart(gameInviteInfo: GameInviteInfo) {
                view.showInviteLoading()
                // The invite loading shows for 1000 ms before it hides and openGame runs.
                UIUtils.postDelayed({
                    view.hideInviteLoading()
                    openGame(gameInviteInfo.friendId, gameInviteInfo.roomId, gameInviteInfo.gameId)
                }, 1000)
            }

            override fun onRequestResult(success: Boolean, state: Int, code: Int) {
                // Only state 2 results are handled: loading hides, a failure shows a network
                // error, and code 1004 reports a full room.
                if (state == 2) {
                    view.hideLoading()
                    if (!success) ChatTimeUtils.showNetworkError(activity)
                    if (code == 1004) view.onGameRoomFull()
                }
            }

            override fun onInviteChanged(gameInviteInfo: GameInviteInfo?) {
                // A null invite is shown as a network error; an invite in state 1 resumes
                // listening via registerListener.
                if (gameInviteInfo == null) {
                    ChatTimeUtils.showNetworkError(activity)
                } else {
                    if (gameInviteInfo.state == 1) gameInviteManager?.registerListener()
                }
            }
        })
    }
}
