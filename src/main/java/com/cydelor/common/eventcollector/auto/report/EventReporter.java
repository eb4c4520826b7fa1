/*
 * Builds EventInfo records for clicks, network and server errors, custom events and notification
 * shows or clicks, then hands each one to saveEvent, inherited from EventStore, which stamps the
 * session and queues the database insert. The event type goes to the constructor, eventName
 * carries the name, URL or source, and param holds string values. Each static helper creates a new
 * reporter only to reach that inherited save path.
 */
package com.cydelor.common.eventcollector.auto.report;

import android.text.TextUtils;

import com.cydelor.common.eventcollector.auto.storage.EventStore;
import com.cydelor.common.eventcollector.auto.model.EventInfo;
import com.cydelor.common.eventcollector.auto.model.LogRespone;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class EventReporter extends EventStore {
    public EventReporter() {
    }


    public void report(EventInfo info) {
        saveEvent(info);
    }

    /**
     * Params must be non-null because isEmpty is called on it directly; an empty map leaves param
     * as the constructor set it instead of storing the empty map.
     */
    public void reportViewClick(String eventName, Map<String,String>params) {
        EventInfo info = new EventInfo("view_click");
        info.eventName = eventName;

        if (!params.isEmpty()) {
            info.param = params;
        }

        saveEvent(info);
    }

    public static void reportClick(String eventName, Map<String,String> params) {
        new EventReporter().reportViewClick(eventName, params);
    }

    public static void reportNetworkFail(String url, String errorMsg) {
        EventInfo info = new EventInfo("network_fail");
        info.eventName = url;
        info.param = new HashMap<>();
        info.param.put("errorMsg", errorMsg);
        new EventReporter().report(info);
    }

    public static void reportCustomEvent(String eventType, String eventName, Map<String, String> params) {
        EventInfo info = new EventInfo(eventType);
        info.eventName = eventName;
        info.param = new HashMap<>();
        if (params != null) {
            info.param = params;
        }
        new EventReporter().report(info);
    }

    /**
     * The int code is stored as its decimal string, so 503 becomes "503" under errorCode.
     */
    public static void reportServerError(String url, int code, String errorMsg) {
        EventInfo info = new EventInfo("server_error");
        info.eventName = url;
        info.param = new HashMap<>();
        info.param.put("errorCode", "" + code);
        info.param.put("errorMsg", errorMsg);
        new EventReporter().report(info);
    }

    /**
     * A missing response or a missing body is reported as code 200 with "response is empty";
     * otherwise the body's c and m fields become the code and the message.
     */
    public static void reportResponseError(String url, Response<LogRespone> response) {
        if (response == null || response.body() == null) {
            reportServerError(url, 200, "response is empty");
        } else {
            reportServerError(url, response.body().c, response.body().m);
        }
    }

    /**
     * Null or empty user and message ids are stored as empty strings, so these two keys never map
     * to null; the time is stored as its decimal string.
     */
    public static void reportNotificationShow(String source, String userId, String messageId, long timeMills) {
        EventInfo info = new EventInfo("notification_show");
        info.eventName = source;
        info.param = new HashMap<>();
        info.param.put("userId", TextUtils.isEmpty(userId) ? "" : userId);
        info.param.put("messageId", TextUtils.isEmpty(messageId) ? "" : messageId);
        info.param.put("timeMills", String.valueOf(timeMills));
        new EventReporter().report(info);
    }

    public static void reportNotificationClick(String source, String userId, String messageId, long timeMills) {
        EventInfo info = new EventInfo("notification_click");
        info.eventName = source;
        info.param = new HashMap<>();
        info.param.put("userId", TextUtils.isEmpty(userId) ? "" : userId);
        info.param.put("messageId", TextUtils.isEmpty(messageId) ? "" : messageId);
        info.param.put("timeMills", String.valueOf(timeMills));
        new EventReporter().report(info);
    }
}
