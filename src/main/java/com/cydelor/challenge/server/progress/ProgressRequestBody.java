/*
 * Wraps an OkHttp request body so that each chunk written to the network reports the running byte
 * count to a TransferManager.ProgressListener, keyed by the url string given at construction.
 * Content type and length come from the wrapped body. Writing goes through a ForwardingSink that
 * counts bytes after passing them on.
 */
package com.cydelor.challenge.server.progress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * RequestBody Progress
 */
public class ProgressRequestBody extends RequestBody {
    //实际的待包装请求体
    private RequestBody requestBody;
    //进度回调接口
    private TransferManager.ProgressListener progressListener;
    /**
     * Key passed back with every progress report. TransferManager.createUploadBody sets it to the
     * local file path.
     */
    private String url;

    ProgressRequestBody(String url, RequestBody requestBody, TransferManager.ProgressListener listener) {
        this.requestBody = requestBody;
        this.progressListener = listener;
        this.url = url;
    }

    /**
     * 重写调用实际的请求体的contentType
     */
    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    /**
     * 重写进行写入
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Writes into an in-memory Buffer, such as when an interceptor copies the body, skip
        // counting. Without this branch, that copy would report progress a second time.
        if (sink instanceof Buffer) {
            requestBody.writeTo(sink);
        } else {
            BufferedSink bufferedSink = Okio.buffer(wrapSink(sink));

            requestBody.writeTo(bufferedSink);
            //必须调用flush，否则最后一部分数据可能不会被写入
            bufferedSink.flush();
        }
    }

    /**
     * 写入，回调进度接口
     */
    private Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {
            //当前写入字节数
            long bytesWritten = 0L;
            //总字节长度，避免多次调用contentLength()方法
            long totalLength = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // The length is read lazily on the first write and cached. A body whose length is
                // 0 is queried again on each write.
                if (totalLength == 0) {
                    //获得contentLength的值，后续不再调用
                    totalLength = contentLength();
                }
                bytesWritten += byteCount;
                // Reports the cumulative total after each chunk. For example, three 8192-byte
                // chunks of a 20000-byte body report 8192, 16384 and then 20000.
                progressListener.onProgress(url, bytesWritten, totalLength);
            }
        };
    }
}
