/*
 * Sets up the shared ad SDK once per process and refreshes the saved ad country code from a server
 * at most once a day. init passes the app id, the saved country code and the build channel to
 * AdSdk and AdServer, then starts the SDK. requestCountry sends an async lookup, and
 * CountryCallback writes the result back to the prefs and the SDK.
 */
package com.cydelor.challenge.ad

import android.app.Application
import android.content.Context
import com.cydelor.ad.AdSdk
import com.cydelor.ad.server.AdServer
import com.cydelor.challenge.data.ChallengePrefs
import com.cydelor.common.network.RetrofitFactory
import com.cydelor.common.utils.BuildUtils
import com.cydelor.common.utils.NetworkUtils
import com.cydelor.common.utils.VersionUtils
import java.util.Locale

object AdManager {
    /**
     * Makes init run only once; later calls return at once, even with a different context.
     */
    private var initialized = false

    fun init(context: Context) {
        if (initialized) {
            return
        }

        AdSdk.getInstance().setAppId(9, "ca-app-pub-0000000000000000~0000000000")

        // 初始化广告
        val code = ChallengePrefs.getAdCountryCode(context)
        // Uses the code saved by an earlier CountryCallback, so a fresh lookup only takes effect
        // in the SDK when its response arrives.
        AdSdk.getInstance().setCountryCode(code)

        // 广告渠道
        AdSdk.setChannel(BuildUtils.getChannel())

        AdServer.setChannel(BuildUtils.getChannel())

        AdSdk.getInstance().init(context.applicationContext as Application)
        initialized = true
    }

    fun requestCountry(context: Context) {
        // 这里获取一次国家码
        // 判断网络
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return
        }

        // 判断时间，间隔一天
        val current = System.currentTimeMillis()
        val lastRequestTime = ChallengePrefs.getAdCountryCodeRequestTime(context)
        // A saved time of zero means no request has been made, so the lookup proceeds. Otherwise
        // it waits a full 86,400,000 ms: a request 23 hours after the last one returns here.
        if (lastRequestTime != 0L && current - lastRequestTime < 86400000L) {
            return
        }

        // 请求国家码
        val retrofit = RetrofitFactory.createRetrofit("http://cpi.api.example/")
        val api = retrofit.create(CountryApi::class.java)
        val versionCode = VersionUtils.getVersionCode(context)
        val country = Locale.getDefault().country
        val call = api.requestCountryCode(versionCode, country)
        // The request time is saved right after the call is queued, not on success. A failed
        // lookup therefore also waits a day before it is tried again.
        call.enqueue(CountryCallback(context))

        // 保存请求时间
        ChallengePrefs.saveAdCountryCodeRequestTime(context, current)
    }
}
