/*
 * Runs single-file HTTP downloads on one shared OkHttp client whose timeouts can be changed at
 * runtime. download first rejects an existing target or a url that cannot be turned into a
 * request, then enqueues the call. The callback streams the body into a temp file next to the
 * target, reporting progress per buffer read, and renames that file into place. Each failure the
 * code checks for goes through fail, which logs and notifies the listener, and the response is
 * closed in every branch of onResponse.
 */
package com.cydelor.common.network.download;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a url to a file over http. The body is written to "&lt;path&gt;.tmp" and renamed to
 * path only when complete, so a file at path is always a whole download.
 */
public class DownloadManager {

    private static final String TAG = "DownloadManager";

    /**
     * A file is already at the path; nothing was downloaded and the file is left as it is.
     */
    public static final int ERROR_FILE_EXISTS = 101;

    /**
     * The server answered with a status other than 2xx.
     */
    public static final int ERROR_HTTP = 102;

    /**
     * The connection or the file write failed.
     */
    public static final int ERROR_IO = 103;

    private static int connectTimeoutSeconds = 30;

    private static int readTimeoutSeconds = 30;

    private static OkHttpClient client;

    /**
     * Clearing the client makes the next getClient build a new one with the new timeout, while
     * calls already enqueued keep the client they started on.
     */
    public static synchronized void setConnectTimeout(int seconds) {
        connectTimeoutSeconds = seconds;
        client = null;
    }

    public static synchronized void setReadTimeout(int seconds) {
        readTimeoutSeconds = seconds;
        client = null;
    }

    /**
     * This method is synchronized together with the setters, so a rebuild reads both timeouts as a
     * consistent pair and the client is built once per change.
     */
    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                    .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    public static void download(String url, String path, DownloadListener listener) {
        download(url, path, listener, null);
    }

    /**
     * Starts the download in the background; the listeners are called on OkHttp's thread.
     */
    public static void download(final String url, final String path, final DownloadListener listener,
                                final ProgressListener progressListener) {
        final File target = new File(path);
        // Checking first means an existing file is neither touched nor re-fetched, and no request
        // is sent.
        if (target.exists()) {
            fail(listener, url, ERROR_FILE_EXISTS, "file exists: " + path);
            return;
        }
        Request request;
        try {
            // OkHttp's Request.Builder.url throws IllegalArgumentException for text that is not an
            // http or https url, and that case is reported as ERROR_IO.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            fail(listener, url, ERROR_IO, e.getMessage());
            return;
        }
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(listener, url, ERROR_IO, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body = response.body();
                    // A 404 reaches this branch and is reported as ERROR_HTTP with the message
                    // "http 404".
                    if (!response.isSuccessful() || body == null) {
                        fail(listener, url, ERROR_HTTP, "http " + response.code());
                        return;
                    }
                    // For example, the path "/sdcard/a.apk" is written as "/sdcard/a.apk.tmp", and
                    // a leftover temp file from an earlier run is truncated by FileOutputStream.
                    File temp = new File(path + ".tmp");
                    try {
                        write(url, body, temp, progressListener);
                    } catch (IOException e) {
                        // Removing the partial temp file leaves nothing behind, neither at path
                        // nor at the ".tmp" path.
                        temp.delete();
                        fail(listener, url, ERROR_IO, e.getMessage());
                        return;
                    }
                    // renameTo reports failure only through its false result, for example when the
                    // target is on another file system.
                    if (!temp.renameTo(target)) {
                        temp.delete();
                        fail(listener, url, ERROR_IO, "can't move the download to " + path);
                        return;
                    }
                    if (listener != null) {
                        listener.onSuccess(url);
                    }
                } finally {
                    // Closing releases the connection back to OkHttp, and it runs only after the
                    // listener has returned.
                    response.close();
                }
            }
        });
    }

    private static void write(String url, ResponseBody body, File file, ProgressListener progressListener) throws IOException {
        File parent = file.getParentFile();
        // Missing parent folders are created first, so a path in a new folder works, and a failure
        // to create them surfaces as ERROR_IO.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("can't create " + parent);
        }
        // This value is -1 when the server sends no Content-Length, and that value is passed to
        // the progress listener unchanged.
        long length = body.contentLength();
        long downloaded = 0;
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // The running total counts the bytes actually read, which can be fewer than 8192
                // per loop.
                downloaded += read;
                if (progressListener != null) {
                    progressListener.onProgress(url, downloaded, length);
                }
            }
        } finally {
            out.close();
            in.close();
        }
    }

    private static void fail(DownloadListener listener, String url, int code, String error) {
        // Every failure is logged with its code, even when no listener is set.
        Log.w(TAG, "download " + url + " failed, " + code + ": " + error);
        if (listener != null) {
            listener.onFail(url, code, error);
        }
    }
}
