/*
 * Wraps an OkHttp response body so that reading it reports cumulative bytes read, together with
 * the body length, to a TransferManager.ProgressListener on the Android main thread. The counting
 * source is built once, on the first source() call. Each read that changes the total posts one
 * report.
 */
package com.cydelor.challenge.server.progress;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {
    /**
     * One main-thread handler shared by every instance, so listener calls never run on the OkHttp
     * reading thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ResponseBody delegate;
    private TransferManager.ProgressListener listener;
    private BufferedSource bufferedSource;
    private String url;


    ProgressResponseBody(String url, ResponseBody responseBody, TransferManager.ProgressListener listener) {
        this.url = url;
        this.listener = listener;
        this.delegate = responseBody;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        return delegate.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Built once and reused, so repeated source() calls share one counter and do not wrap the
        // delegate twice.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(delegate.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead;
            long lastNotifiedBytes;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // At end of stream, read returns -1, which adds 0 to the total.
                totalBytesRead += bytesRead == -1 ? 0 : bytesRead;
                // Skips a post when the total has not moved, for example on the final -1 read, so
                // each report carries new progress.
                if (listener != null && lastNotifiedBytes != totalBytesRead) {
                    lastNotifiedBytes = totalBytesRead;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs later on the main thread and reads totalBytesRead at that
                            // moment, so it may report a larger value than existed when the
                            // runnable was posted. contentLength() is -1 when the length is
                            // unknown.
                            listener.onProgress(url, totalBytesRead, contentLength());
                        }
                    });
                }
                return bytesRead;
            }
        };
    }
}
