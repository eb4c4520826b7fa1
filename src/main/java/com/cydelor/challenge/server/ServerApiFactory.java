/*
 * Creates the challenge API service against a base URL worked out on the first call and kept in a
 * static field, which is also handed to the login server configuration.
 */
package com.cydelor.challenge.server;

import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.common.network.RetrofitFactory;
import com.cydelor.common.utils.BuildUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.login.server.LoginServerConfig;

public class ServerApiFactory {
    private static String baseUrl = "";
    private static String pendingUrl = "";

    public static ChallengeApiService getApi() {
        if (StringUtils.isEmpty(baseUrl)) {
            String url = "https://cpi.vendor.example";
            if (BuildUtils.isBeta()) {
                url = "https://cpi-beta.vendor.example";
            }
            // The package picks the path suffix, with "/social/" for any package that is neither
            // the selfie nor the snap one.
            if (PackageHelper.isSelfiePackage()) {
                url = url + "/selfie/";
            } else if (PackageHelper.isSnapPackage()) {
                url = url + "/snap/";
            } else {
                url = url + "/social/";
            }
            LoginServerConfig.setBaseUrl(url);
            baseUrl = url;
        }
        return RetrofitFactory.getRetrofit(baseUrl).create(ChallengeApiService.class);
    }
}
