package com.cydelor.common.network.download;

/**
 * Bytes written so far, called on a background thread; length is -1 when the server sends none.
 */
public interface ProgressListener {

    void onProgress(String url, long downloaded, long length);
}
