package com.cydelor.editor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Crop and save helpers of the crop screens.
 */
public class ImageUtil {

    private static final String CROP_DIR = "crop";

    /**
     * The part of the bitmap inside rect, given in bitmap pixels and clipped to the bitmap. Null
     * when there is no bitmap or the rect lies outside it.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, RectF rect) {
        if (bitmap == null || bitmap.isRecycled() || rect == null) {
            return null;
        }
        Rect area = new Rect();
        rect.round(area);
        if (!area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || area.isEmpty()) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
    }

    /**
     * Writes the bitmap to a new file in the app's cache and returns its path, or null when it
     * could not be written. format "png" and "webp" pick those encodings; anything else, null
     * included, gives JPEG. quality runs from 0 to 100.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String format, int quality) {
        if (context == null || bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Bitmap.CompressFormat compressFormat;
        String ext;
        if ("png".equalsIgnoreCase(format)) {
            compressFormat = Bitmap.CompressFormat.PNG;
            ext = "png";
        } else if ("webp".equalsIgnoreCase(format)) {
            compressFormat = Bitmap.CompressFormat.WEBP;
            ext = "webp";
        } else {
            compressFormat = Bitmap.CompressFormat.JPEG;
            ext = "jpg";
        }
        File dir = new File(context.getCacheDir(), CROP_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, System.currentTimeMillis() + "." + ext);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(compressFormat, quality, out)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
