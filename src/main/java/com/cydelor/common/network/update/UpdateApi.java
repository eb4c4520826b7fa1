package com.cydelor.common.network.update;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Asks the server for the newest version of the installed package.
 */
public interface UpdateApi {

    @GET("common/app/update")
    Call<UpdateInfo> getUpdateInfo(@Query("packageName") String packageName, @Query("versionCode") int versionCode);
}
