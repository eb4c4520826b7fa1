package com.cydelor.challenge.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

/**
 * File helpers for picked images, saved images and unpacked folders.
 */
public class FileUtils {

    /**
     * The file path of a picked image's content URI (AppUtils.getRealPathFromUri).
     */
    public static String getPathFromUri(Context context, Uri uri) {
        return AppUtils.getRealPathFromUri(context, uri);
    }

    /**
     * Copies the image at path or URL into the gallery; the callback runs on the main thread
     * (MediaUtils.downloadToGallery).
     */
    public static void saveImageToGallery(Context context, String path, SaveCallback callback) {
        MediaUtils.downloadToGallery(context, path, callback);
    }

    /**
     * Writes the bitmap as a JPEG into the image cache and returns its path, or null
     * (MediaUtils.saveJpegToCache).
     */
    public static String saveBitmap(Bitmap bitmap) {
        return MediaUtils.saveJpegToCache(bitmap);
    }

    /**
     * Deletes the folder with everything in it; a missing folder is left as it is.
     */
    public static boolean deleteDirectory(String dirPath) {
        return deleteRecursively(new File(dirPath));
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    public interface SaveCallback extends MediaUtils.FileCallback {
    }
}
