/*
 * Picks the login server base URL and product path, and computes request signatures. The selfie
 * and snap flags, and any explicit base URL, must be set before the first getApi call. getApi
 * caches the URL it builds in baseUrl and does not rebuild it. buildSignUrl reads the flags on
 * every call.
 */
package com.cydelor.login.server;

import com.cydelor.common.network.RetrofitFactory;
import com.cydelor.common.utils.BuildUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;

/**
 * 服务器相关的地址
 */
public class LoginServerConfig {

    /**
     * When both flags are true, selfie wins in getApi and in buildSignUrl.
     */
    private static boolean isSelfie = false;
    private static boolean isSnap = false;

    private static String baseUrl = "";

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static void setSelfie(boolean selfie) {
        isSelfie = selfie;
    }

    public static void setSnap(boolean snap) {
        isSnap = snap;
    }

    public static LoginApi getApi() {
        // An empty baseUrl gets the default: a host chosen by build type plus one product path. A
        // URL set through setBaseUrl is used as given.
        if (StringUtils.isEmpty(baseUrl)) {
            if (BuildUtils.isRelease()) {
                baseUrl = "https://api.example";
            } else {
                baseUrl = "http://api-beta.example";
            }
            if (isSelfie) {
                baseUrl += "/selfie/";
            } else if (isSnap) {
                baseUrl += "/snap/";
            } else {
                baseUrl += "/social/";
            }
        }
        // Creates a new LoginApi proxy from the factory's Retrofit on each call.
        return RetrofitFactory.getRetrofit(baseUrl).create(LoginApi.class);
    }

    /**
     * Returns null if the path or the token is empty. Otherwise the product path is prefixed. For
     * example, path /v1/user/42/logout becomes /social/v1/user/42/logout, and the result is md5 of
     * that plus ?token= and the token.
     */
    public static String buildSignUrl(String path, String token) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        if (StringUtils.isEmpty(token)) {
            return null;
        }
        String signUrl;
        if (isSelfie) {
            signUrl = "/selfie";
        } else if (isSnap) {
            signUrl = "/snap";
        } else {
            signUrl = "/social";
        }
        signUrl = signUrl + path;
        LogUtils.d("netWorkSign", signUrl);
        return RetrofitFactory.md5(signUrl + "?token=" + token);
    }

}
