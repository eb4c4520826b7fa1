/*
 * Builds multipart form-data parts from file paths through a shared singleton. Each sequence must
 * start with getInstance, because it replaces the static MultipartBody.Builder and discards parts
 * from any earlier sequence. addFile calls then add parts, and buildParts returns them.
 */
package com.cydelor.common.network;

import android.text.TextUtils;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class MultipartRequestBuilder {
    private static MultipartRequestBuilder instance;
    private static MultipartBody.Builder builder;

    private MultipartRequestBuilder() {
    }

    public static MultipartRequestBuilder getInstance() {
        if (instance == null) {
            instance = new MultipartRequestBuilder();
        }
        builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        return instance;
    }

    public MultipartRequestBuilder addFile(String key, String path) {
        // An empty key or path is skipped silently; if nothing was added, OkHttp's build() in
        // buildParts throws IllegalStateException.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(path)) {
            return this;
        }

        File file = new File(path);
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        builder.addFormDataPart(key, file.getName(), body);

        return this;
    }

    public List<MultipartBody.Part> buildParts() {
        return builder.build().parts();
    }

}
