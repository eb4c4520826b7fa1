/*
 * Flurry back end for StatApi: init picks a manifest key by build type, reads the Flurry key
 * stored under it and builds the agent, after which events go through FlurryAgent's static
 * methods. User properties, debug mode and lifecycle calls do nothing here.
 */
package com.cydelor.common.eventcollector.stat;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.cydelor.common.utils.AppUtils;
import com.cydelor.common.utils.BuildUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.Map;

public class FlurryStat implements StatApi {

    @Override
    public boolean init(Context context) {
        // Debug builds read FLURRY_CHANNEL_DEV and release builds FLURRY_CHANNEL, so each build
        // type reports under its own key.
        String FlurryChannel = "FLURRY_CHANNEL";;
        if (BuildUtils.isDebug()) {
            FlurryChannel = "FLURRY_CHANNEL_DEV";
        }
        // An empty or missing value logs an error and returns false without building the agent.
        if (StringUtils.isEmpty(AppUtils.getMetaData(context, FlurryChannel, null))) {
            Log.e("FlurryStatApiImpl", "Flurry_channel" + FlurryChannel +" is empty !!!!!");
            return false;
        }

        // A session resumed within 10000 ms (10 seconds) continues the previous one. Flurry 12
        // takes the log switch only here, when the agent is built: on in debug builds, verbose.
        new FlurryAgent.Builder()
                .withLogEnabled(BuildUtils.isDebug())
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10000)
                .withLogLevel(Log.VERBOSE)
                .build(context, AppUtils.getMetaData(context, FlurryChannel, null));

        return true;
    }

    @Override
    public void setUserProperty(Context context, String key, String value) {
        //not support
    }

    @Override
    public void logEventWithParams(Context context, String eventName, Map<String, String> params) {
        // The params map is handed to Flurry as it is.
        FlurryAgent.logEvent(eventName, params);

        Bundle firebaseBundle = new Bundle();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            firebaseBundle.putString(key, value);
        }
    }

    @Override
    public void logEvent(Context context, String eventName) {
        FlurryAgent.logEvent(eventName);
    }

    @Override
    public void setDebugMode(Boolean debug) {
        // Logging was set from BuildUtils.isDebug() when init built the agent.
    }

    @Override
    public void onCreate(Context context) {

    }

    @Override
    public void onResume(Context context) {

    }

    @Override
    public void onPause(Context context) {

    }
}
