/*
 * Sends a batch of events to the heartbeat log endpoint and reports the outcome through the
 * optional UploadCallback. doUpload checks connectivity and a non-empty uid, then appends one
 * extra EventInfo and wraps the events with client info in a LogInfoModel. It serializes that
 * model to JSON, signs it and posts it asynchronously through the static LogApi proxy built in the
 * constructor. Failures map to codes: 2 for no network or a transport error, 4 for an empty
 * message, 1 for a missing body or a c other than 200, and 3 when d is false.
 */
package com.cydelor.common.eventcollector.auto.upload2;

import com.cydelor.common.eventcollector.EventCollector;
import com.cydelor.common.eventcollector.auto.AutoEventStatistics;
import com.cydelor.common.eventcollector.auto.model.EventInfo;
import com.cydelor.common.eventcollector.auto.model.LogInfoModel;
import com.cydelor.common.eventcollector.auto.model.LogRespone;
import com.cydelor.common.eventcollector.auto.report.EventReporter;
import com.cydelor.common.eventcollector.auto.upload.AbstractEventUploader;
import com.cydelor.common.eventcollector.auto.upload.EventUploader.UploadCallback;
import com.cydelor.common.network.RetrofitFactory;
import com.cydelor.common.utils.BuildUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 心跳上传器
 */
public class HeartbeatUploader extends AbstractEventUploader {

    /**
     * Static, so constructing another HeartbeatUploader replaces the proxy that every instance
     * uses.
     */
    public static LogApi service;

    public HeartbeatUploader() {
        service = createService();
    }

    @Override
    protected void doUpload(final List<EventInfo> eventInfos, final UploadCallback callback) {
        //获取当前网络状态
        if (!NetworkUtils.isNetworkAvailable(AutoEventStatistics.getInstance().application)) {
            if (callback != null) {
                callback.onFailure(2);
            }
            EventReporter.reportNetworkFail("/heartbeat/log", "net is disconnect");
            return;
        }
        //uid 为空返回
        if (StringUtils.isEmpty(AutoEventStatistics.getInstance().getUid())) {
            AutoEventStatistics.log("uid is empty , stop report !!!");
            // The callback is not invoked on this path.
            return;
        }
        // This changes the caller's list, so it must be a modifiable List, and it still holds the
        // extra Penny event after the call.
        eventInfos.add(new EventInfo("Penny"));
        LogInfoModel logInfoModel = new LogInfoModel();
        logInfoModel.clientInfo = AutoEventStatistics.getInstance().getClientInfo();
        logInfoModel.eventInfos = eventInfos;
        String message = JsonUtils.toJson(logInfoModel);

        if (StringUtils.isEmpty(message)) {
            if (callback != null) {
                callback.onFailure(4);
            }
            EventCollector.logEvent(AutoEventStatistics.getInstance().application, "upload_log_is_empty");
            return;
        }
        AutoEventStatistics.log("upload message :  " + message);

        // The signature covers "?token=" plus the raw JSON message, not the wrapped request body
        // built below.
        String sign = RetrofitFactory.getSign("?token=" + message);

        Map<String, String> map = new HashMap<>();
        map.put("log", message);

        // The serialized model goes in as a string value, so the body is double-encoded: a message
        // {"a":1} is sent as {"log":"{\"a\":1}"}.
        JSONObject jsonObject = new JSONObject(map);
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json"), jsonObject.toString());
        // enqueue runs the request asynchronously; doUpload returns at once and the callbacks
        // below fire later.
        service.postLog(requestBody, sign).enqueue(new Callback<LogRespone>() {
            @Override
            public void onResponse(Call<LogRespone> call, Response<LogRespone> response) {
                AutoEventStatistics.logResponse(response);
                // Any result without a parsed body, including non-2xx responses where Retrofit
                // leaves body() null, counts as failure 1 before d is examined.
                if (response == null || response.body() == null || response.body().c != 200) {
                    if (callback != null) {
                        callback.onFailure(1);
                    }
                    EventReporter.reportResponseError("/heartbeat/log", response);
                    return;
                }
                LogRespone body = response.body();
                // With c already known to be 200, d alone decides between onSuccess and failure 3.
                if (body != null && body.d) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(3);
                    }
                }
            }

            @Override
            public void onFailure(Call<LogRespone> call, Throwable t) {
                // Transport errors such as timeouts share code 2 with the offline check above.
                if (callback != null) {
                    callback.onFailure(2);
                }
                EventReporter.reportNetworkFail("/heartbeat/log", t.getMessage());
            }
        });
    }

    /**
     * LogApi's relative path heartbeat/log resolves against the base URL passed to RetrofitFactory
     * here.
     */
    private LogApi createService() {
        if (BuildUtils.isDebug()) {
            return RetrofitFactory.getRetrofit("http://log.collector.example/")
                    .create(LogApi.class);
        } else {
            return RetrofitFactory.getRetrofit("http://log.collector.example/")
                    .create(LogApi.class);
        }
    }
}
