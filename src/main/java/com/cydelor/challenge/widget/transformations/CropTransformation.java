/*
 * Glide bitmap transformation that draws the source, scaled to cover the target size, into a
 * pooled bitmap of that size. transform chooses the output size, computes the cover scale and
 * where the image is placed, then draws it. equals, hashCode and updateDiskCacheKey all use width,
 * height and crop type, so Glide's memory and disk caches keep differently configured instances
 * apart.
 */
package com.cydelor.challenge.widget.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Scales the image to cover width x height and crops the part the crop type names. A width or
 * height of 0 takes the target's size.
 */
public class CropTransformation extends BitmapTransformation {

    private static final String ID = "com.cydelor.challenge.widget.transformations.CropTransformation";

    public enum CropType {
        TOP
    }

    private final int width;
    private final int height;
    private final CropType cropType;

    public CropTransformation(int width, int height, CropType cropType) {
        this.width = width;
        this.height = height;
        this.cropType = cropType;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int targetWidth = width == 0 ? outWidth : width;
        int targetHeight = height == 0 ? outHeight : height;
        // getConfig() can return null, and ARGB_8888 is used in that case.
        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap bitmap = pool.get(targetWidth, targetHeight, config);
        bitmap.setHasAlpha(true);

        // Taking the larger ratio makes the scaled image cover both dimensions. Example: a 200x100
        // source into 100x100 gives scale max(0.5, 1) = 1, a 200x100 image, and left = (100 - 200)
        // / 2 = -50, so 50 px are cut off on each side.
        float scale = Math.max((float) targetWidth / toTransform.getWidth(),
                (float) targetHeight / toTransform.getHeight());
        float scaledWidth = scale * toTransform.getWidth();
        float scaledHeight = scale * toTransform.getHeight();
        float left = (targetWidth - scaledWidth) / 2;
        // TOP keeps the upper edge: the scaled image starts at 0 and its lower part is cut off
        float top = 0;
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(toTransform, null, targetRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        // Detaching the bitmap from the canvas leaves Glide the only holder of the returned
        // bitmap.
        canvas.setBitmap(null);
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CropTransformation)) {
            return false;
        }
        CropTransformation other = (CropTransformation) o;
        return other.width == width && other.height == height && other.cropType == cropType;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal instances hash alike.
        return ID.hashCode() + width * 100000 + height * 1000 + cropType.ordinal() * 10;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key string joins ID, width, height and the enum name, encoded as UTF-8.
        messageDigest.update((ID + width + height + cropType).getBytes(Charset.forName("UTF-8")));
    }
}
