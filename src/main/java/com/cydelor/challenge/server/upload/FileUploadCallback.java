/*
 * Result of one file upload: the server-returned string on success, or a bare failure signal.
 */
package com.cydelor.challenge.server.upload;

public interface FileUploadCallback {
    void onSuccess(String url);

    void onFailure();
}
