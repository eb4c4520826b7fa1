package com.cydelor.common.network.download;

/**
 * The end of a download, called on a background thread.
 */
public interface DownloadListener {

    void onSuccess(String url);

    /**
     * errorCode: {@link DownloadManager#ERROR_FILE_EXISTS}, {@link DownloadManager#ERROR_HTTP} or
     * {@link DownloadManager#ERROR_IO}.
     */
    void onFail(String url, int errorCode, String error);
}
