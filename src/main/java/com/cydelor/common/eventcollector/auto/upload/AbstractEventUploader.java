/*
 * Base uploader whose upload simply forwards the events and callback to doUpload, which each
 * concrete subclass supplies.
 */
package com.cydelor.common.eventcollector.auto.upload;

import com.cydelor.common.eventcollector.auto.model.EventInfo;

import java.util.List;

public abstract class AbstractEventUploader implements EventUploader {

    @Override
    public void upload(List<EventInfo> events, UploadCallback uploadCallback) {
        doUpload(events, uploadCallback);
    }

    protected abstract void doUpload(List<EventInfo> events, UploadCallback uploadCallback);
}
