/*
 * Fetches an image synchronously with one OkHttp client shared by all calls, with 15-second
 * connect and read timeouts, then decodes the whole response body in memory. A non-success status,
 * a missing body, an I/O failure or a malformed url is logged as a warning and gives null.
 */
package com.cydelor.common.utils.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads and decodes an image over http, blocking the calling thread.
 */
public class BitmapLoader {

    private static final String TAG = "BitmapLoader";

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * Null when the url can't be fetched or is not an image.
     */
    public static Bitmap loadBitmap(Context context, String url) {
        try {
            // A url OkHttp cannot parse throws IllegalArgumentException here, which the outer
            // catch turns into null.
            Request request = new Request.Builder().url(url).build();
            // Try-with-resources closes the response on every path, which releases its connection.
            try (Response response = client.newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    Log.w(TAG, "loadBitmap " + url + ": http " + response.code());
                    return null;
                }
                byte[] bytes = body.bytes();
                // BitmapFactory returns null when the bytes are not a decodable image.
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "loadBitmap " + url + ": " + e);
            return null;
        }
    }
}
