/*
 * Facebook back end for StatApi: init builds an AppEventsLogger only when the manifest holds an
 * application id, and the two log methods send events through that logger. Event logging and the
 * SDK debug switch are the only working parts; user properties and lifecycle calls are empty.
 */
package com.cydelor.common.eventcollector.stat;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.cydelor.common.utils.AppUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.Map;

public class FacebookStat implements StatApi {

    /**
     * Null until init succeeds, and it stays null while the manifest id is empty.
     */
    AppEventsLogger logger;

    @Override
    public boolean init(Context context) {
        String appID = AppUtils.getMetaData(context, "com.facebook.sdk.ApplicationId", "");
        // Without an id no logger is made and init returns false.
        if (StringUtils.isEmpty(appID)) {
            LogUtils.w("FacebookStatImpl", "ApplicationId : com.facebook.sdk.ApplicationId is empty !!!!!");
            return false;
        }

        logger = AppEventsLogger.newLogger(context);
        return true;
    }

    @Override
    public void setUserProperty(Context context, String key, String value) {
        //not support
    }

    @Override
    public void logEventWithParams(Context context, String eventName, Map<String, String> params) {
        Bundle facebookBundle = new Bundle();
        // Every map entry is copied as a string extra; params must not be null, since keySet is
        // called on it.
        for (String key : params.keySet()) {
            String value = params.get(key);
            facebookBundle.putString(key, value);
        }

        // When the logger is missing, init is retried in place of logging, so this particular
        // event is not sent.
        if (logger == null) {
            init(context);
        } else {
            logger.logEvent(eventName, facebookBundle);
        }
    }

    @Override
    public void setDebugMode(Boolean debug) {
        FacebookSdk.setIsDebugEnabled(debug);
        // Verbose app-event logging is added only when debug is on.
        if (debug) {
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }
    }

    @Override
    public void logEvent(Context context, String eventName) {
        if (logger == null) {
            init(context);
        } else {
            logger.logEvent(eventName);
        }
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
