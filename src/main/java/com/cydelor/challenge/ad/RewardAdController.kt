/*
 * Plays one rewarded video and turns its outcome into a single yes/no result for the caller.
 * VideoAdItem events arrive through the listener set in init. A reward triggers a server call that
 * records the inspire task, and taskCompleted holds that outcome until the ad closes. onClosed
 * then reports it through Listener.onResult. load preloads the ad, show either plays a loaded ad
 * or loads and shows one, and destroy releases it.
 */
package com.cydelor.challenge.ad

import android.content.Context
import com.cydelor.challenge.base.ResponseCallback
import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.server.ServerApiFactory
import com.cydelor.challenge.server.response.BaseResponseModel
import java.util.Locale

/**
 * 该类用于激励广告的控制显示。
 */
class RewardAdController {
    interface Listener {
        fun onResult(result: Boolean)

        fun onFailed()
    }

    private val videoAd: VideoAdItem =
        VideoAdItem(VideoAdItem.AD_SLOT_ID_VIDEO)

    var listener: Listener? = null
    /**
     * Reset on each new load and set to true only after the server confirms the task; onClosed
     * reads it.
     */
    private var taskCompleted = false

    fun load(context: Context) {
        taskCompleted = false
        videoAd.load(context)
    }

    fun show(context: Context) {
        // A show request while the ad is playing is ignored, so the video does not restart.
        if (videoAd.isShowing) {
            return
        }

        if (videoAd.isLoaded) {
            videoAd.show()
        } else {
            // Clears any result left from an earlier ad, so a fresh load cannot report success
            // that was never earned.
            taskCompleted = false
            videoAd.loadAndShow(context)
        }
    }

    fun destroy() {
        videoAd.destroy()
    }

    private fun checkInspireTask() {
        // 判空
        val manager = UserManager.getInstance()
        // With no signed-in user, the result is reported as false and no server call is made.
        if (manager.currentUser == null) {
            listener?.onResult(false)
            return
        }

        val userId = UserManager.getInstance().currentUser!!.uid
        val year = 2019.toString()
        // For uid 42 this builds "/activity/42/inspire/" followed by the year string.
        val relativeUrl = String.format(Locale.US, "/activity/%s/inspire/%s", userId, year)
        val rest = UserManager.buildApiUrl(relativeUrl)
        ServerApiFactory.getApi().inspireActivity(userId, year, userId, rest).enqueue(
            object : ResponseCallback<BaseResponseModel<Boolean>>() {
                override fun onSuccess(responseModel: BaseResponseModel<Boolean>?) {
                    // A true data value means the server recorded the task. The local remaining
                    // count and times count are then changed to match.
                    if (responseModel != null && responseModel.data as Boolean) {
                        UserManager.getInstance().challengeInit.activity2019TaskRemain--
                        UserManager.getInstance().challengeInit.activity2019Times++

                        taskCompleted = true
                        // Reported as soon as the server confirms; onClosed will later report
                        // taskCompleted a second time.
                        listener?.onResult(true)
                    } else {
                        taskCompleted = false
                    }
                }

                override fun onOtherCode(responseModel: BaseResponseModel<Boolean>?) {
                    taskCompleted = false
                }

                override fun onFail(code: Int, tips: String?) {
                    taskCompleted = false
                }
            })
    }

    /**
     * This block follows the videoAd declaration, so videoAd is already built when its listener is
     * attached.
     */
    init {
        videoAd.listener = object : VideoAdItem.Listener {
            override fun onShown() {}

            override fun onRewarded(result: Boolean) {
                // 更新状态
                if (result) {
                    // 检查
                    checkInspireTask()
                } else {
                    taskCompleted = false
                }
            }

            override fun onClicked() {}
            override fun onClosed() {
                // The ad's close is where the final result is reported. If the server reply has
                // not arrived yet, taskCompleted is still false at this point.
                listener?.onResult(taskCompleted)
            }

            override fun onFailed() {
                listener?.onFailed()
            }
        }
    }
}
