/*
 * Retrofit declaration of the heartbeat log upload: a POST with a caller-built JSON RequestBody
 * and a sign header, parsed into LogRespone.
 */
package com.cydelor.common.eventcollector.auto.upload2;

import com.cydelor.common.eventcollector.auto.model.LogRespone;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface LogApi {

    @Headers("Content-Type: application/json")
    @POST("heartbeat/log")
    Call<LogRespone> postLog(@Body RequestBody body, @Header("sign") String sign);
}
