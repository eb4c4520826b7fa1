/*
 * Handles the async country lookup. A valid code is saved to prefs and applied to the ad SDK at
 * once. A failure or a rejected body is only logged or dropped, so the code saved earlier stays in
 * use.
 */
package com.cydelor.challenge.ad

import android.content.Context
import android.text.TextUtils
import com.cydelor.ad.AdSdk
import com.cydelor.challenge.data.ChallengePrefs
import com.cydelor.common.utils.LogUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CountryCallback(private val context: Context) : Callback<CountryResponse> {
    override fun onResponse(call: Call<CountryResponse>, response: Response<CountryResponse>?) {
        val countryResponse = response?.body()
        if (countryResponse == null) {
            return
        }

        // 成功并且 body 中有返回国家码
        val country = countryResponse.d
        // Only status 200 with a non-empty d is accepted. For example, c=200 with d="" is ignored,
        // and so is c=500 with any d.
        if (countryResponse.c != 200 || TextUtils.isEmpty(country)) {
            return
        }

        // 保存国家码
        country?.let {
            ChallengePrefs.saveAdCountryCode(context, it)
            AdSdk.getInstance().setCountryCode(it)
        }
    }

    override fun onFailure(call: Call<CountryResponse>, t: Throwable) {
        LogUtils.log("country", t.message)
    }
}
