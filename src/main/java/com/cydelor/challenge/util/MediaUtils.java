/*
 * Handles image files: cropping bitmaps, writing them to two different caches, and fetching remote
 * images through Glide into its own cache or into a DCIM subfolder. Each of the three Glide
 * methods starts a new thread and posts its callback to the main looper once the Glide call
 * returns. The two download methods report an empty url on the caller's thread before any thread
 * starts. saveJpegToCache prunes week-old files from cacheDir before writing a new one.
 */
package com.cydelor.challenge.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.common.utils.UriUtils;
import com.cydelor.common.utils.bitmap.BitmapDiskCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class MediaUtils {
    /**
     * Paths are built by appending a file name straight to this value, so it is expected to end
     * with a separator.
     */
    private static final String cacheDir = AppConfig.StorageConfig.imageDir;

    public static Bitmap cropBitmap(Bitmap bitmap, RectF targetRect) {
        // The rect is truncated to ints; e.g. left 10.7 and width 50.9 become 10 and 50. If the
        // rect runs past the right or bottom edge, the input bitmap itself is returned uncropped;
        // otherwise a new bitmap of the truncated size is returned.
        if ((int) targetRect.left + (int) targetRect.width() > bitmap.getWidth()
                || (int) targetRect.top + (int) targetRect.height() > bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, (int) targetRect.left, (int) targetRect.top, (int) targetRect.width(), (int) targetRect.height());
    }

    /**
     * Returns only the generated file name, not a path. Returns null when the input is unusable or
     * the cache cannot be opened.
     */
    public static String saveBitmapToCache(Context context, Bitmap bitmap, String ext, int quality) {
        if (context == null || bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        BitmapDiskCache cache;
        String path = context.getCacheDir().getAbsolutePath() + "/ufoto/";
        cache = BitmapDiskCache.open(context, new File(path), 5 * 1024 * 1024);
        if (cache == null) {
            return null;
        }
        String name = System.currentTimeMillis() + "." + ext;
        Bitmap.CompressFormat format;
        if ("jpg".equals(ext)) {
            format = Bitmap.CompressFormat.JPEG;
        } else if ("png".equals(ext)) {
            format = Bitmap.CompressFormat.PNG;
        } else {
            // Any extension other than jpg or png falls back to WebP, and the name's extension is
            // rewritten to match.
            format = Bitmap.CompressFormat.WEBP;
            name = System.currentTimeMillis() + ".webp";
        }
        cache.setCompressParams(format, quality);
        cache.put(name, bitmap);
        return name;
    }


    public static String saveJpegToCache(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // Pruning before each save keeps the directory from accumulating old images.
        clearExpiredCache();
        UriUtils.ensureDirectory(cacheDir);
        String outPath = cacheDir + System.currentTimeMillis() + ".jpg";
        // Writes JPEG at quality 100 and returns the full path, or null when writing fails.
        if (writeJpegFile(bitmap, outPath)) {
            return outPath;
        }
        return null;
    }

    private static boolean writeJpegFile(Bitmap bitmap, String savePath) {
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(savePath), 4096);
            // The compress result is returned. Only an unopenable path is caught, and the stream
            // is closed either way.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    private static void clearExpiredCache() {
        File cacheDirectory = new File(cacheDir);
        if (cacheDirectory.exists()) {
            File[] files = cacheDirectory.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    long modifiedTime = f.lastModified();
                    // Deletes any entry last modified more than 7 days (604,800,000 ms) ago.
                    if (System.currentTimeMillis() - modifiedTime > (long) 7 * 24 * 60 * 60 * 1000) {
                        f.delete();
                    }
                }
            }
        }
    }

    public static void preloadImage(Context context, String url, BooleanCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                try {
                    // onlyRetrieveFromCache makes this succeed only if Glide already holds the
                    // image. Nothing is fetched, and a cache miss surfaces as ExecutionException,
                    // so the callback gets false.
                    Glide.with(context).downloadOnly().load(url)
                            .apply(new RequestOptions().onlyRetrieveFromCache(true))
                            .submit().get();
                    result = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    final boolean finalResult = result;
                    // The result is posted to the main thread; a null callback skips the post
                    // entirely.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(finalResult);
                        }
                    });
                }
            }
        }).start();
    }

    public static void downloadToGallery(final Context context, final String url, FileCallback callback) {
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onResult(false, url);
            }
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File copyFile = createGalleryFile(url);
                if (copyFile == null) {
                    if (callback != null) {
                        callback.onResult(false, url);
                    }
                    return;
                }
                boolean result = false;
                File cacheFile = null;
                try {
                    // Glide downloads into its own cache and blocks this worker thread. The result
                    // is then copied to the DCIM file; any exception leaves result false.
                    cacheFile = Glide.with(context.getApplicationContext()).download(url).submit().get();
                    if (cacheFile != null) {
                        result = UriUtils.copyFile(cacheFile.getAbsolutePath(), copyFile.getAbsolutePath());
                    }
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean finalResult = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            // Success reports the gallery file's name, not its path, and only then
                            // asks the media scanner to index it. With a null callback no scan
                            // happens.
                            callback.onResult(finalResult, copyFile.getName());
                            if (finalResult) {
                                scanMediaFile(context, copyFile.getAbsolutePath());
                            }
                        }
                    }
                });
            }
        }).start();
    }

    public static void downloadImageFile(final Context context, final String url, FileCallback callback) {
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onResult(false, url);
            }
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File cacheFile = null;
                try {
                    // Blocking download into Glide's cache. On success the callback receives that
                    // cache file's absolute path, on failure the original url.
                    cacheFile = Glide.with(context.getApplicationContext()).download(url).submit().get();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final File file = cacheFile;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            if (file != null) {
                                callback.onResult(true, file.getAbsolutePath());
                            } else {
                                callback.onResult(false, url);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    private static void scanMediaFile(Context context, String path) {
        File mediaFile = new File(path);
        Uri uri = Uri.fromFile(mediaFile);
        // The broadcast asks the media scanner to index the file so gallery apps list it.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(intent);
    }

    private static File createGalleryFile(String url) {
        String fileName = null;
        if (StringUtils.isEmpty(url)) {
            fileName = System.currentTimeMillis() + "_unnamed";
        } else {
            // The millisecond timestamp and the url's last path segment are joined with no
            // separator, so a url ending in b.jpg gives a name like <millis>b.jpg.
            fileName = System.currentTimeMillis() + Uri.parse(url).getLastPathSegment();
        }
        File dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The file sits in a fixed subfolder of the public DCIM directory; the folder is not
        // created here.
        return new File(dcimPath, "ufoto" + File.separator + fileName);
    }

    /**
     * Receives preloadImage's outcome on the main thread.
     */
    public interface BooleanCallback {
        public void onResult(boolean result);
    }

    /**
     * fileName depends on the caller: the gallery file name, the Glide cache path, or the url on
     * failure.
     */
    public interface FileCallback {
        public void onResult(boolean result, String fileName);
    }
}
