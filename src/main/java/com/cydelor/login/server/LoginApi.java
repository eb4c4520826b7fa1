/*
 * Declares the Retrofit endpoints of the login server. LoginServerConfig.getApi builds an
 * implementation of it against its base URL. Each method returns an unexecuted Call that the
 * caller must enqueue or execute. The bind, token-check and logout calls carry a uid header and a
 * sign header next to their path parameters.
 */
package com.cydelor.login.server;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface LoginApi {

    /**
     * Posts the parameter map as a JSON body and adds the uuid as a query parameter.
     */
    @Headers("Content-Type: application/json")
    @POST("v3/user/login")
    Call<UserBaseModel<LoginResultModel>> login(@Body HashMap<String, Object> param, @Query("uuid") String uuid);

    @Headers({
            "Content-Type: application/json"
    })
    @POST("v1/user/login/log")
    Call<UserBaseModel<Boolean>> reportError(@Body HashMap<String, Object> param);

    /**
     * The path uid and the header uid are separate parameters, so callers must fill both.
     */
    @GET("v1/user/{uid}/bind/{fuuid}")
    Call<UserBaseModel<Boolean>> bindAccount(@Path("uid") String m_uuid, @Path("fuuid") String user_id, @Query("t_type") int type, @Header("uid") String uid, @Header("sign") String sign);

    @GET("v1/user/{uid}/token/expire")
    Call<UserBaseModel<Boolean>> checkTokenExpire(@Path("uid") String uid, @Header("uid") String headerUid, @Header("sign") String sign);

    /**
     * The raw UserBaseModel leaves the logout payload untyped.
     */
    @GET("v1/user/{UID}/logout")
    Call<UserBaseModel> logout(@Path("UID") String uid, @Header("uid") String headerUid, @Header("sign") String sign);

}
