/*
 * Tracks upload and download progress for OkHttp traffic and routes it to per-key ProgressCallback
 * listeners. A shared client wraps every response body in a ProgressResponseBody, and
 * createUploadBody wraps a file in a ProgressRequestBody. Both report raw byte counts to the two
 * static ProgressListener instances, which turn them into a percentage floored at 1, look up the
 * callback registered under the key and unregister it once complete. Downloads are keyed by the
 * full request URL and uploads by the local file path, so a listener must be registered under that
 * exact string before the transfer.
 */
package com.cydelor.challenge.server.progress;

import android.text.TextUtils;

import com.cydelor.common.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TransferManager {
    private static OkHttpClient httpClient;
    /**
     * Synchronized maps, because downloads report from the main thread while uploads report from
     * whichever thread writes the body.
     */
    private static Map<String, ProgressCallback> downloadListeners = Collections.synchronizedMap(new HashMap<>());
    private static Map<String, ProgressCallback> uploadListeners = Collections.synchronizedMap(new HashMap<>());

    private static final ProgressListener uploadProgressListener = new ProgressListener() {
        @Override
        public void onProgress(String url, long current, long total) {
            onUploadProgress(url, current, total);
        }
    };

    private static final ProgressListener downloadProgressListener = new ProgressListener() {
        @Override
        public void onProgress(String url, long current, long total) {
            ProgressCallback listener = getDownloadListener(url);
            LogUtils.log("ProgressManager", "download onProgress: current = " + current + ", total = " + total + ", url = " + url);
            if (listener != null) {
                // Example: current 512 of total 2048 gives 0.25 * 100 = 25. With total -1 for an
                // unknown length, the result is negative and then lifted to 1 below.
                int progress = (int) ((current * 1.0f) / total * 100);
                // Completion is judged before the floor of 1 is applied, so the floor never marks
                // a transfer done.
                boolean isComplete = progress >= 100;
                progress = Math.max(1, progress);
                listener.onProgress(isComplete, progress, current, total);
                if(isComplete) {
                    // Removing the callback at completion means later reads for the same URL find
                    // no listener.
                    unregisterDownloadListener(url);
                }
            }
        }
    };

    /**
     * Synchronized lazy creation yields one client per process. A network interceptor wraps every
     * response body, so every download through this client is tracked, and the callback fires only
     * if its URL is registered.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            httpClient = builder.addNetworkInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    Response response = chain.proceed(request);
                    String url = request.url().toString();
                    ResponseBody progressResponseBody = new ProgressResponseBody(url, response.body(), downloadProgressListener);
                    return response.newBuilder().body(progressResponseBody).build();
                }
            }).build();
        }
        return httpClient;
    }

    public static RequestBody createUploadBody(String filePath) {
        MediaType mediaType = MediaType.parse("multipart/form-data");
        RequestBody requestBody = RequestBody.create(mediaType, new File(filePath));
        // The file path, not a server URL, becomes the key, so registerUploadListener must use the
        // same path.
        return new ProgressRequestBody(filePath, requestBody, uploadProgressListener);
    }

    /**
     * Same percentage, floor and removal rules as the download listener above, but it runs on the
     * thread that writes the request body.
     */
    public static void onUploadProgress(String url, long current, long total) {
        ProgressCallback listener = getUploadListener(url);
        LogUtils.log("ProgressManager", "upload onProgress: current = " + current + ", total = " + total + ", url = " + url);
        if (listener != null) {
            int progress = (int) ((current * 1.0f) / total * 100);
            boolean isComplete = progress >= 100;
            progress = Math.max(1, progress);
            listener.onProgress(isComplete, progress, current, total);
            if(isComplete) {
                unregisterUploadListener(url);
            }
        }
    }

    public static void registerUploadListener(String url, ProgressCallback listener) {
        if (!TextUtils.isEmpty(url) && listener != null) {
            uploadListeners.put(url, listener);
            // Reports 1% straight away with zero byte counts, so the UI shows a started state
            // before any bytes move.
            listener.onProgress(false, 1, 0, 0);
        }
    }

    public static void registerDownloadListener(String url, ProgressCallback listener) {
        if (!TextUtils.isEmpty(url) && listener != null) {
            downloadListeners.put(url, listener);
            listener.onProgress(false, 1, 0, 0);
        }
    }

    public static void unregisterDownloadListener(String url) {
        if (!TextUtils.isEmpty(url)) {
            downloadListeners.remove(url);
        }
    }

    public static void unregisterUploadListener(String url) {
        if (!TextUtils.isEmpty(url)) {
            uploadListeners.remove(url);
        }
    }

    public static ProgressCallback getDownloadListener(String url) {
        // Empty keys and empty maps return null early, and callers treat null as no listener.
        if (TextUtils.isEmpty(url) || downloadListeners == null || downloadListeners.size() == 0) {
            return null;
        }
        return downloadListeners.get(url);
    }

    public static ProgressCallback getUploadListener(String url) {
        if (TextUtils.isEmpty(url) || uploadListeners == null || uploadListeners.size() == 0) {
            return null;
        }
        return uploadListeners.get(url);
    }

    interface ProgressListener {
        void onProgress(String url, long current, long total);
    }
}
