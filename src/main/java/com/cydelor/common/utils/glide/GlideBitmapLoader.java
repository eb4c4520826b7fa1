/*
 * Loads an image from a URL or a local path into a Bitmap and hands it to a LoadCallback. A caller
 * builds an instance with of, sets url, scale and callback, then calls load or
 * loadWithSmallScreenWebp. For http URLs these pick a resized server variant and pass it, with the
 * plain URL, to loadFromUrls, which tries them in order. Downloads go through Glide as files in
 * its disk cache, are decoded off the main thread by decodeCacheBitmap and are reported back on
 * the UI thread. Decoded bitmaps, the URL-to-file map and a SharedPreferences flag per URL are
 * static, so all instances share them.
 */
package com.cydelor.common.utils.glide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cydelor.common.utils.bitmap.BitmapServerUtil;
import com.cydelor.common.utils.bitmap.BitmapUtils;
import com.cydelor.common.utils.DisplayUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * {@code GlideBitmapLoader} 是一个从网络加载bitmap到内存的Loader
 * <br/>它使用内存和硬盘缓存来加载资源
 */

public final class GlideBitmapLoader {

    /**
     * Decode bound shared by every instance; the first construction on a screen 480px wide or less
     * lowers both dimensions to 640 for the rest of the process.
     */
    private static int targetWidth = 1024;

    private static int targetHeight = 1024;

    private final String TAG = "Glide";

    /**
     * Holds one boolean per cacheKey, set once the plain URL itself has been downloaded; opened by
     * the first constructor that finds it null.
     */
    private static SharedPreferences prefs;

    /**
     * Maps a requested URL to the absolute path of the file Glide downloaded for it, filled only
     * after that file decoded.
     */
    private static final Map<String, String> pathCache = new HashMap<>();

    /**
     * Bounded at 5,000,000 bytes as counted by sizeOfBitmap: a 1024x1024 ARGB_8888 bitmap is 4096
     * row bytes times 1024 rows, 4,194,304 bytes, so only one of that size fits and putting a
     * second evicts the least recently used.
     */
    private static final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(5 * 1000 * 1000) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return sizeOfBitmap(key, value);
        }

        protected int sizeOfBitmap(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    };

    private Context context;

    private BitmapServerUtil.Scale scale;

    private BitmapServerUtil.Type type;

    private String url;

    private GlideBitmapLoader.LoadCallback callback;

    /**
     * Glide's memory cache is skipped because decoded bitmaps are kept in bitmapCache instead,
     * while the downloaded file stays in Glide's disk cache. Built from the static targetWidth and
     * targetHeight as they stand when the instance is created.
     */
    private final RequestOptions requestOptions =
            new RequestOptions()
                    .priority(Priority.HIGH)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(true)
                    .disallowHardwareConfig()
                    .dontAnimate().override(targetWidth, targetHeight);

    /**
     * Current download, kept so cancelLoad can clear it; replaced on every step of loadFromUrls.
     */
    private CustomTarget<File> downloadTarget;

    public static GlideBitmapLoader of(Context context) {
        return new GlideBitmapLoader(context);
    }

    public GlideBitmapLoader setScale(BitmapServerUtil.Scale scale) {
        this.scale = scale;
        return this;
    }

    public GlideBitmapLoader setUrl(String url) {
        this.url = url;
        return this;
    }

    public GlideBitmapLoader setCallback(LoadCallback callback) {
        this.callback = callback;
        return this;
    }

    private GlideBitmapLoader(Context context) {
        this.scale = null;
        this.type = BitmapServerUtil.Type.WEBP;
        this.context = context;
        //这里处理一下低分辨率的手机
        if (targetWidth == 1024 && targetHeight == 1024 && DisplayUtils.getScreenWidth(context) <= 480) {
            targetWidth = 640;
            targetHeight = 640;
            requestOptions.override(targetWidth, targetHeight);
        }
        if (GlideBitmapLoader.prefs == null) {
            GlideBitmapLoader.prefs = context.getSharedPreferences("ufoto_glide", Context.MODE_PRIVATE);
        }
    }

    /**
     * Same as load, except that with no scale set, screens 480px wide or less always ask for
     * the 640x640 WEBP variant.
     */
    public void loadWithSmallScreenWebp() {
        if (!TextUtils.isEmpty(this.url)) {
            cancelLoad();
            if (url.toLowerCase().startsWith("http")) {
                String newUrl;
                //1：根据传入的参数来进行下载
                if (scale != null) {
                    newUrl = BitmapServerUtil.getScaledUrl(this.url, this.scale, this.type);
                } else {
                    //2: 再根据分辨率来选择下载的图片
                    if (DisplayUtils.getScreenWidth(context) <= 480) {
                        newUrl = BitmapServerUtil.getScaledUrl(this.url, BitmapServerUtil.Scale.C_640_640, BitmapServerUtil.Type.WEBP);
                    } else {
                        newUrl = BitmapServerUtil.getScreenFitUrl(this.url, context);
                    }
                }
                // Falls back to the plain URL when no variant could be built, the variant equals
                // the URL, or the plain URL has been downloaded before, as recorded in prefs. The
                // URL is passed twice, so a failed download is tried once more before
                // onLoadFailed.
                if (TextUtils.isEmpty(newUrl) || newUrl.equals(this.url) || prefs.getBoolean(cacheKey(), false)) {
                    loadFromUrls(0, this.url, this.url);
                    return;
                }
                //将新的链接下载下来
                loadFromUrls(0, newUrl, this.url);
            } else {
                // Anything not starting with http, in any letter case, goes through Glide's bitmap
                // path without disk caching.
                loadFromUri(this.url);
            }
        } else {
            // An empty url reports failure at once without touching Glide.
            if (callback != null) {
                callback.onLoadFailed();
            }
        }
    }

    /**
     * 自动逻辑：
     * 1、如果有指定的scale参数，则直接请求指定的图
     * 2、否则根据当前设备选择要请求的图
     */
    public void load() {
        if (!TextUtils.isEmpty(this.url)) {
            // Clears the previous download target of this instance before a new one is started.
            cancelLoad();
            if (url.toLowerCase().startsWith("http")) {
                String newUrl;
                //1：根据传入的参数来进行下载
                if (scale != null) {
                    newUrl = BitmapServerUtil.getScaledUrl(this.url, this.scale, this.type);
                } else {
                    newUrl = BitmapServerUtil.getScreenFitUrl(this.url, context);
                }
                // Same fallback rule as in loadWithSmallScreenWebp.
                if (TextUtils.isEmpty(newUrl) || newUrl.equals(this.url) || prefs.getBoolean(cacheKey(), false)) {
                    loadFromUrls(0, this.url, this.url);
                    return;
                }
                //将新的链接下载下来
                loadFromUrls(0, newUrl, this.url);
            } else {
                loadFromUri(this.url);
            }
        } else {
            if (callback != null) {
                callback.onLoadFailed();
            }
        }
    }

    /**
     * 加载来自非http协议的资源
     *
     * @param uri 可以是本地文件路径，或assets中的资源
     */
    private void loadFromUri(final String uri) {
        // Cloned so that turning off disk caching for local sources leaves this instance's shared
        // options unchanged.
        RequestOptions uriRequestOptions = this.requestOptions.clone();
        uriRequestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);

        CustomTarget<Bitmap> target = new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@androidx.annotation.NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                Log.d(TAG, String.format("onResourceReady:%s", uri));
                // A recycled bitmap is reported as a failure instead of being passed on.
                if (!resource.isRecycled()) {
                    if (callback != null) {
                        callback.onResourceReady(resource, url);
                    }
                } else {
                    if (callback != null) {
                        callback.onLoadFailed();
                    }
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                Log.d(TAG, String.format("onLoadFailed:%s", uri));
                if (callback != null) {
                    callback.onLoadFailed();
                }
            }
        };

        // With a finishing or destroyed Activity the load is not started and the callback is not
        // called.
        if (isContextDestroyed(context)) {
            return;
        }

        Glide.with(context)
                .asBitmap()
                .load(url)
                .apply(uriRequestOptions)
                .into(target);
    }

    /**
     * Returns the bitmap for a downloaded file path from bitmapCache when present and not
     * recycled, otherwise decodes the file within targetWidth by targetHeight and caches it. Any
     * exception or OutOfMemoryError yields null, which loadFromUrls treats as a failed step and
     * moves to the next URL.
     */
    private Bitmap decodeCacheBitmap(String path) {
        Log.d(TAG, String.format("decodeCacheBitmap:%s", path));
        long start = System.currentTimeMillis();
        try {
            Bitmap bitmap = bitmapCache.get(path);
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            } else {
                bitmap = BitmapUtils.decodeFile(path, targetWidth, targetHeight);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmapCache.put(path, bitmap);
                    return bitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
			Log.d("BitmapUtils", String.format("decodeCacheBitmap:%d", System.currentTimeMillis() - start));
        }
        return null;
    }

    /**
     * 顺序加载url列表中的地址
     *
     * @param index 最开始传入为0
     * @param urls  最开始传入为所有的地址列表
     */
    private void loadFromUrls(final int index, final String... urls) {
        // 先试试bitmap中有没有
        for (String url : urls) {
            // Any URL in the list already mapped to a file short-circuits the download, even one
            // before or after index; the callback always receives the loader's own url, not the
            // matched entry.
            if (pathCache.containsKey(url)) {
                Bitmap bitmap = decodeCacheBitmap(pathCache.get(url));
                if (bitmap != null && !bitmap.isRecycled()) {
                    Log.d(TAG, String.format("Bitmap from cache:%s", url));
                    if (callback != null) {
                        callback.onResourceReady(bitmap, GlideBitmapLoader.this.url);
                    }
                    return;
                }
            }
        }
        // bitmap中没有就继续下载
        if (urls.length > index) {
            Log.d(TAG, String.format("downloadBitmap:%s", urls[index]));
            this.downloadTarget = new CustomTarget<File>() {
                @Override
                public void onResourceReady(@androidx.annotation.NonNull final File resource, @Nullable Transition<? super File> transition) {
                    Log.d(TAG, String.format("onResourceReady:%s", urls[index]));
                    //标记图像为已缓存
                    if (urls[index].equals(GlideBitmapLoader.this.url)) {
                        prefs.edit().putBoolean(cacheKey(), true).apply();
                    }
                    if (resource.exists()) {
                        final String absolutePath = resource.getAbsolutePath();
                        // Decoding runs on a new thread so file reading stays off the main thread;
                        // the result is posted to the UI thread before pathCache or the callback
                        // is touched.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final Bitmap bitmap = decodeCacheBitmap(absolutePath);
                                DisplayUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (bitmap != null && !bitmap.isRecycled()) {
                                            // Recorded only after a successful decode, so a file
                                            // that failed to decode is never found in the map.
                                            pathCache.put(urls[index], absolutePath);
                                            if (callback != null) {
                                                callback.onResourceReady(bitmap, GlideBitmapLoader.this.url);
                                            }
                                        } else {
                                            // A file that would not decode counts as a failure of
                                            // this URL.
                                            loadFromUrls(index + 1, urls);
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else {
                        loadFromUrls(index + 1, urls);
                    }
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    Log.d(TAG, String.format("onLoadFailed:%s", urls[index]));
                    final CustomTarget<File> failedTarget = this;
                    // Glide does not allow clearing a target from inside its own callback, so the
                    // clear is posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            //出错时清除当前的下载请求
                            if (!isContextDestroyed(context)) {
                                Glide.with(context).clear(failedTarget);
                            }
                        }
                    });
                    // Moves straight on to the next URL; the clear above runs later.
                    loadFromUrls(index + 1, urls);
                }
            };
            if (isContextDestroyed(context)) {
                return;
            }
            Glide.with(context)
                    .asFile()
                    .load(urls[index])
                    .apply(this.requestOptions)
                    .into(downloadTarget);
        } else {
            if (callback != null) {
                callback.onLoadFailed();
            }
        }
    }

    /**
     * Only the file download target is cleared; a load started by loadFromUri or a decode already
     * on its thread still reaches the callback.
     */
    public void cancelLoad() {
        if (this.downloadTarget != null && !isContextDestroyed(context)) {
            Glide.with(context).clear(this.downloadTarget);
        }
    }

    /**
     * Uses at most the last 100 characters of url: a 130-character URL keys on characters 30 to
     * 129, so URLs ending in the same 100 characters share one flag.
     */
    private String cacheKey() {
        if (TextUtils.isEmpty(this.url)) return null;
        String key = this.url;
        if (key.length() > 100) {
            key = key.substring(key.length() - 100, key.length());
        }
        return key;
    }

    public interface LoadCallback {

        void onResourceReady(Bitmap bitmap, String url);

        void onLoadFailed();

    }

    /**
     * Non-Activity contexts count as destroyed only when null.
     */
    public boolean isContextDestroyed(Context context) {
        if (context instanceof Activity) {
            return isActivityDestroyed(((Activity) context));
        } else {
            return context == null;
        }
    }

    /**
     * isDestroyed exists from API 17 on; below that only isFinishing is checked.
     */
    public boolean isActivityDestroyed(Activity activity) {
        return activity == null
                || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

}
