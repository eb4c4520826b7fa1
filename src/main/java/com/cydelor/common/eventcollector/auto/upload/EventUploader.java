/*
 * Contract for sending a batch of events; the result comes back through onSuccess, or through
 * onFailure with an integer code.
 */
package com.cydelor.common.eventcollector.auto.upload;

import com.cydelor.common.eventcollector.auto.model.EventInfo;

import java.util.List;

public interface EventUploader {
    interface UploadCallback {
        void onSuccess();

        void onFailure(int error);
    }

    void upload(List<EventInfo> events, UploadCallback uploadCallback);
}
