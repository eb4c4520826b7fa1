/*
 * Firebase back end for StatApi: init gets the FirebaseAnalytics instance and tags the user with
 * country, language, version, channel and device id properties, after which events and properties
 * go straight to that instance. Debug mode and lifecycle calls do nothing.
 */
package com.cydelor.common.eventcollector.stat;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cydelor.common.utils.AppUtils;

import java.util.Locale;
import java.util.Map;

public class FirebaseStat implements StatApi {

    /**
     * Set by init; the log methods use it without a null check and lean on their catch blocks,
     * while setUserProperty checks for null.
     */
    private FirebaseAnalytics analytics;

    @Override
    public boolean init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);

        // The country code comes from the app's private shared preferences; an empty or missing
        // value leaves the country property unset.
        String countryCode = context.getSharedPreferences("camera_config_pref", Context.MODE_PRIVATE).getString("country_code_220", "");

        if (!TextUtils.isEmpty(countryCode)) {
            analytics.setUserProperty("country", countryCode);
        }
        // Language is the default locale's language code, for example "en".
        analytics.setUserProperty("language", Locale.getDefault().getLanguage());
        analytics.setUserProperty("version", AppUtils.getVersionName(context));
        analytics.setUserProperty("channel", AppUtils.getMetaData(context, "UMENG_CHANNEL", null));
        analytics.setUserProperty("deviceId", AppUtils.getDeviceId(context));

        return true;
    }

    @Override
    public void setUserProperty(Context context, String key, String value) {
        if (analytics != null) {
            analytics.setUserProperty(key, value);
        }
    }

    @Override
    public void logEventWithParams(Context context, String eventName, Map<String, String> params) {
        Bundle firebaseBundle = new Bundle();
        // Each entry becomes a string extra; a null params map throws here, before the try block
        // is reached.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            firebaseBundle.putString(key, value);
        }
        try {
            // Any exception from logging, including a null analytics before init, is swallowed.
            analytics.logEvent(eventName, firebaseBundle);
        } catch (Exception e) {
        }
    }

    @Override
    public void logEvent(Context context, String eventName) {
        try {
            analytics.logEvent(eventName, new Bundle());
        } catch (Exception e) {

        }
    }

    @Override
    public void setDebugMode(Boolean debug) {
        //not support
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
