/*
 * Uploads one local file as a multipart request on the calling thread and reports the
 * server-returned string through FileUploadCallback. It counts down the shared latch exactly once,
 * whichever way the task ends, so a waiter on that latch can proceed. The request carries the
 * current user's id and a signed path built from that id.
 */
package com.cydelor.challenge.server.upload;

import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.common.network.MultipartRequestBuilder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import retrofit2.Call;
import retrofit2.Response;

public class FileUploadTask implements Runnable {
    private Call<BaseResponseModel<String>> call;
    private String filePath;
    private FileUploadCallback callback;

    private CountDownLatch latch;

    FileUploadTask(CountDownLatch latch, String filePath, FileUploadCallback callback) {
        this.latch = latch;
        this.filePath = filePath;
        this.callback = callback;
    }

    @Override
    public void run() {
        final String userId = UserManager.getInstance().getCurrentUser().uid;
        File file = new File(filePath);
        // A missing file counts down the latch and ends without calling either callback. Skipping
        // the countdown would leave the waiter blocked.
        if (!file.exists()) {
            latch.countDown();
            return;
        }
        // The path is built with a fixed "v1" segment and the user id, then passed through
        // UserManager.signUrl for the request.
        String signPath = String.format("/v-upload/%s/%s/file", "v1", userId);
        try {
            MultipartRequestBuilder builder = MultipartRequestBuilder.getInstance();
            builder.addFile("file", filePath);
            call = ServerApiFactory.getApi().uploadFile(userId, 0, null, builder.buildParts(), userId, UserManager.signUrl(signPath));
            Response<BaseResponseModel<String>> resp = call.execute();
            // When the HTTP call fails or the body is null, neither callback fires. Only a code of
            // 200 with non-null data counts as success.
            if (resp.isSuccessful() && resp.body() != null) {
                BaseResponseModel<String> model = resp.body();
                if (model.code == 200 && model.data != null) {
                    if (callback != null) {
                        callback.onSuccess(model.data);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure();
            }
        } finally {
            // This is the only countdown once the file exists, and it runs after success, failure
            // or an IOException alike.
            latch.countDown();
        }
    }

}
