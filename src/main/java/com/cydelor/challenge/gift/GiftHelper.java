/*
 * Loads and plays gift effects and fetches gift lists from the server. showGift plays an effect at
 * once if its files already exist. Otherwise downloadEffect fetches a zip and unzipEffect extracts
 * it on a background thread, then control comes back on the main thread to play the effect and
 * notify the caller. fetchGifts is throttled through the static lastRequestTime, which every
 * caller in the process shares.
 */
package com.cydelor.challenge.gift;

import android.content.Context;
import android.text.TextUtils;

import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.StrangerUser;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.util.AppConfig;
import com.cydelor.challenge.util.ZipUtils;
import com.cydelor.challenge.widget.GiftEventBus;
import com.cydelor.common.network.download.DownloadListener;
import com.cydelor.common.network.download.DownloadManager;
import com.cydelor.common.network.download.ProgressListener;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class GiftHelper {
    private static final String TAG = "b";

    private static long lastRequestTime;

    public interface EffectLoadCallback {
        void onEffectResult(boolean success);
    }

    /**
     * When the effect is already present the callback is not invoked at all; it is only called
     * after a download attempt, with its success or failure.
     */
    public static void showGift(Context context, GiftBean gift, EffectLoadCallback callback) {
        if (gift.isEffectExist()) {
            playEffect(context, gift);
            return;
        }
        downloadEffect(gift, new EffectLoadCallback() {
            @Override
            public void onEffectResult(boolean success) {
                // playEffect checks again that the files exist, so a reported success that left no
                // usable effect plays nothing.
                if (success) playEffect(context, gift);
                if (callback != null) callback.onEffectResult(success);
            }
        });
    }

    private static void playEffect(Context context, GiftBean gift) {
        if (gift.isEffectExist()) {
            GiftEventBus.getInstance().showGift(context, gift.getEffectFile(), gift.getEffectAssetsFolder());
        }
    }

    private static void downloadEffect(GiftBean gift, EffectLoadCallback callback) {
        // These timeouts are set on the static DownloadManager before every download.
        DownloadManager.setConnectTimeout(180);
        DownloadManager.setReadTimeout(180);
        File giftDir = new File(AppConfig.StorageConfig.zipDir);
        if (!giftDir.exists()) {
            boolean mkdirs = giftDir.mkdirs();
            LogUtils.i(TAG, "DIR_GIFT_ZIP mkdirs = " + mkdirs);
        }
        // The zip is named after the goods id, and it is extracted into a folder of the same id
        // under RESOURCE_DIR.
        String zipPath = giftDir.getAbsolutePath() + File.separator + gift.mGoodsId + ".zip";
        String resourcePath =
                AppConfig.StorageConfig.RESOURCE_DIR + File.separator + gift.mGoodsId;

        LogUtils.i(TAG, "start downloadFile ");
        // An empty URL reports failure at once; the zip directory may still have been created just
        // above.
        if (TextUtils.isEmpty(gift.mEffectUrl)) {
            if (callback != null) callback.onEffectResult(false);
            return;
        }
        DownloadManager.download(gift.mEffectUrl, zipPath, new DownloadListener() {
                    @Override
                    public void onSuccess(String downloadUrl) {
                        LogUtils.d(TAG, "downloadFile, onSuccess");
                        unzipEffect(zipPath, resourcePath, callback);
                    }

                    @Override
                    public void onFail(String downloadUrl, int errorCode, String error) {
                        LogUtils.d(TAG, "downloadFile, onFail \uff1a errorCode : " + errorCode +
                                " errorMsg : " + error);
                        // Error code 101 is handled like a completed download and goes straight to
                        // extraction; every other error reports failure.
                        if (errorCode == 101) {
                            unzipEffect(zipPath, resourcePath, callback);
                            return;
                        }
                        if (callback != null) callback.onEffectResult(false);
                    }
                }, new ProgressListener() {
                    @Override
                    public void onProgress(String url, long downloaded, long length) {
                        // The percentage is computed in double, so a length of 0 gives no
                        // ArithmeticException before the int cast.
                        LogUtils.d(TAG, "downloadFile, onUpdate: progress = "
                                + (int) (downloaded * 100d / length));
                    }
                });
    }

    /**
     * The callback gets the result of ZipUtils.unzip, delivered on the main thread.
     */
    private static void unzipEffect(final String zipPath, final String unzipDir, final EffectLoadCallback callback) {
        // Extract off the main thread, then report the result back on it.
        DisplayUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final boolean extract = ZipUtils.unzip(zipPath, unzipDir);
                DisplayUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.d(TAG, "unzipFile, extract = " + extract);
                        if (callback != null) callback.onEffectResult(extract);
                    }
                });
            }
        });
    }

    public interface GiftsCallback {
        void onGiftsLoaded(boolean success, List<StrangerUser> gifts);
    }

    /**
     * The callback is not invoked when a request is skipped by the throttle, so callers must not
     * wait on it for a skipped call.
     */
    public static void fetchGifts(final String userId, final String targetId, boolean force, final GiftsCallback callback) {
        long time = System.currentTimeMillis() / 1000;
        LogUtils.i(TAG, "get gifts, interval = " + (time - lastRequestTime) + ", force = " + force);
        // Requests within 5 seconds of the previous one are skipped unless forced.
        if (time - lastRequestTime <= 5 && !force) return;
        LogUtils.i(TAG, "get gifts, start request ");
        Locale locale = Locale.ENGLISH;
        // A fixed locale keeps the formatted path independent of the device locale.
        String key = String.format(locale, "/user/%s/source/gifts", userId);
        String url = UserManager.buildApiUrl(key);
        ServerApiFactory.getApi().getSourceGifts(userId, targetId, userId, url)
                .enqueue(new ResponseCallback<BaseResponseModel<List<StrangerUser>>>() {
            @Override
            protected void onSuccess(BaseResponseModel<List<StrangerUser>> response) {
                // Both the server's other codes and transport failures report false with a null
                // list.
                if (callback != null) callback.onGiftsLoaded(true, response.data);
            }

            @Override
            protected void onOtherCode(BaseResponseModel<List<StrangerUser>> response) {
                if (callback != null) callback.onGiftsLoaded(false, null);
            }

            @Override
            protected void onFail(int errCode, String errMsg) {
                if (callback != null) callback.onGiftsLoaded(false, null);
            }
        });
        // The time is stored as soon as the request is queued, whatever its outcome, so a failed
        // request still blocks the next 5 seconds.
        lastRequestTime = time;
    }
}
