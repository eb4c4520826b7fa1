/*
 * Retrofit GET that sends the app version as "ver" and the locale's country as "code".
 */
package com.cydelor.challenge.ad

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface CountryApi {
    @GET("common/country/getCountryCode")
    fun requestCountryCode(
        @Query("ver") versionCode: Int,
        @Query("code") code: String
    ): Call<CountryResponse>
}
