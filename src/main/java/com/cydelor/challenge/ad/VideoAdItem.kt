/*
 * Wraps a single VideoAd for one slot, tracks its lifecycle in state and forwards SDK events to
 * one Listener. loadInternal builds a new VideoAd for each load unless one is still loading, and
 * arms a one-minute timeout. When onVideoAdLoaded arrives, it either waits or shows the ad at
 * once, depending on showAfterLoad. Callers read isLoaded and isShowing to choose between show and
 * loadAndShow.
 */
package com.cydelor.challenge.ad

import android.content.Context
import android.os.Handler
import com.cydelor.ad.AdError
import com.cydelor.ad.video.VideoAd
import com.cydelor.ad.video.VideoAdListener
import com.cydelor.common.utils.LogUtils

/**
 * 具体的外层封装为某个广告位做判断。（如果需要外层调用状态，根据清楚判断是不是已经加载或者显示。。。由外层调用）
 * 每个广告位只有一个video。
 */
class VideoAdItem(
    /**
     * 广告位。
     */
    private var slotId: Int
) {
    companion object {
        const val AD_SLOT_ID_VIDEO = 636
    }

    interface Listener {
        /**
         * video ad显示。
         */
        fun onShown()

        /**
         * video奖励。
         * @param rewarded 是否获取奖励。
         */
        fun onRewarded(rewarded: Boolean)

        /**
         * 点击。
         */
        fun onClicked()

        /**
         * 关闭。
         */
        fun onClosed()

        /**
         * 失败。
         */
        fun onFailed()
    }

    private var adLoader: VideoAd? = null
    var listener: Listener? = null

    /**
     * 加载成功后直接显示。
     */
    private var showAfterLoad = false

    /**
     * -1 未初始化或者销毁，0 加载失败,  1 加载中， 2 加载成功, 3 显示中
     */
    private var state = -1

    private val isLoading: Boolean
        private get() = state == 1
    val isLoaded: Boolean
        get() = state == 2

    val isShowing: Boolean
        get() = state == 3

    fun load(context: Context) {
        loadInternal(context, false)
    }

    fun loadAndShow(context: Context) {
        loadInternal(context, true)
    }

    /**
     * Does not check state itself; callers check isLoaded first, as RewardAdController does. State
     * becomes 3 before showAd is called.
     */
    fun show() {
        LogUtils.log("VideoAdItem", "show videoAd ")
        state = 3
        adLoader?.showAd()

        listener?.onShown()
    }

    /**
     * Cancels the pending timeout, so it cannot report a failure for an ad that has been released.
     */
    fun destroy() {
        LogUtils.log("VideoAdItem", "onDestroy videoAd ")
        state = -1
        adLoader?.destroy()
        adLoader = null

        // 超时
        handler.removeCallbacks(timeoutRunnable)
    }

    private fun loadInternal(context: Context, showAfterLoad: Boolean) {
        // A slot id of -1 fails at once with onFailed, whether or not a show was requested.
        if (slotId == -1) {
            LogUtils.log("VideoAdItem", "......onSlotIdError")
            state = 0
            listener?.onFailed()
            return
        }

        // Set before the loading check, so a call during a load changes how that load ends. For
        // example, load() followed by loadAndShow() keeps the running load, and the ad is shown
        // when it arrives.
        this.showAfterLoad = showAfterLoad
        // Any finished or failed loader is destroyed and replaced, since each load builds a new
        // VideoAd.
        if (adLoader != null) {
            // 正在加载中
            if (isLoading) {
                LogUtils.log("VideoAdItem", "mIsLoading....please wait")
                return
            }

            // 重新加载需要先销毁掉之前的。
            destroy()
        }
        adLoader = VideoAd(context, slotId)
        adLoader?.setAdListener(object : VideoAdListener {
            override fun onPreLoadError(error: AdError) {
                LogUtils.log("VideoAdItem", "......onPreLoadError: $error")
                state = 0
                handler.removeCallbacks(timeoutRunnable)
                // Errors during a plain preload are silent; only a caller that asked to show hears
                // onFailed.
                if (this@VideoAdItem.showAfterLoad) {
                    listener?.onFailed()
                }
            }

            override fun onVideoAdLoaded() {
                LogUtils.log("VideoAdItem", "......onVideoAdLoaded ")
                state = 2
                handler.removeCallbacks(timeoutRunnable)
                if (this@VideoAdItem.showAfterLoad) {
                    show()
                }
            }

            override fun onVideoAdFailedToLoad(msg: String) {
                LogUtils.log("VideoAdItem", "......onVideoAdFailedToLoad: $msg")
                state = 0
                handler.removeCallbacks(timeoutRunnable)
                if (this@VideoAdItem.showAfterLoad) {
                    listener?.onFailed()
                }
            }

            // A failure to show is always reported, unlike load errors.
            override fun onVideoAdFailedToShow(s: String) {
                LogUtils.log("VideoAdItem", "......onVideoAdFailedToShow: $s")
                state = 0
                listener?.onFailed()
            }

            override fun onRewarded(rewarded: Boolean) {
                LogUtils.log("VideoAdItem", "......onRewarded: $rewarded")
                listener?.onRewarded(rewarded)
            }

            override fun onVideoAdClicked() {
                LogUtils.log("VideoAdItem", "......onVideoAdClicked")
                listener?.onClicked()
            }

            // Setting the state to 0 makes isLoaded false, so the next show loads a new ad.
            override fun onVideoAdClosed() {
                LogUtils.log("VideoAdItem", "......onVideoAdClosed")
                state = 0
                listener?.onClosed()
            }
        })
        LogUtils.log("VideoAdItem", "......loadAd, withShow = $showAfterLoad")
        state = 1
        adLoader?.loadAd()

        // 加载最多不超过1分钟
        handler.postDelayed(timeoutRunnable, 60000L)
    }

    /**
     * Handler() binds to the looper of the thread that builds this object, so the timeout runs on
     * that thread.
     */
    private val handler = Handler()
    private val timeoutRunnable = object : Runnable {
        override fun run() {
            LogUtils.log("VideoAdItem", "......onVideoAd Timeout")
            // The timeout reports onFailed even for a plain preload, unlike the load error
            // callbacks.
            state = 0
            listener?.onFailed()
            adLoader?.destroy()
        }
    }
}
