/*
 * Contract that each analytics back end fulfils so EventCollector can drive them alike: init with
 * a context, then user properties, events with or without string parameters, lifecycle callbacks
 * and a debug switch.
 */
package com.cydelor.common.eventcollector.stat;

import android.content.Context;

import java.util.Map;

public interface StatApi {

    boolean init(Context context);

    void setUserProperty(Context context, String key, String value);

    void logEvent(Context context, String eventName);

    void logEventWithParams(Context context, String eventName, Map<String, String> params);

    void onCreate(Context context);

    void onResume(Context context);

    void onPause(Context context);

    void setDebugMode(Boolean debug);
}
