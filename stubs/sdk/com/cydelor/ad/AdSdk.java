// Stand-in for the maker's ad SDK AdSdk: keeps the app id, country and channel; no ad network here.
package com.cydelor.ad;

import android.app.Application;
import android.util.Log;

public class AdSdk {

    private static final String TAG = "AdSdk";
    private static final AdSdk instance = new AdSdk();
    private static String channel;

    private int appType;
    private String appId;
    private String countryCode;

    public static AdSdk getInstance() {
        return instance;
    }

    public static void setChannel(String channel) {
        AdSdk.channel = channel;
    }

    public void setAppId(int appType, String appId) {
        this.appType = appType;
        this.appId = appId;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void init(Application application) {
        Log.i(TAG, "init app " + appType + "/" + appId + ", country " + countryCode + ", channel " + channel);
    }
}
