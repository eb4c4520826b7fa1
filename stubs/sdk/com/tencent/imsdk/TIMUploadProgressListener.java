// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk;

/** Called with progress 100 when an element's file of a message being sent has been uploaded. */
public interface TIMUploadProgressListener {
    void onMessagesUpdate(TIMMessage msg, int elemIndex, int taskType, int progress);
}
