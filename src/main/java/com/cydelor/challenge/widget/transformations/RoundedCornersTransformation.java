/*
 * Glide bitmap transformation that keeps the source's size and draws it as a rounded rectangle,
 * inset by the margin, into a pooled ARGB_8888 bitmap. The image is painted through a
 * BitmapShader, so the round rect shows the source pixels at their own coordinates. equals,
 * hashCode and updateDiskCacheKey use radius, margin and corner type as the cache identity.
 */
package com.cydelor.challenge.widget.transformations;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Rounds the corners the corner type names with the given radius, leaving margin pixels
 * transparent around the image.
 */
public class RoundedCornersTransformation extends BitmapTransformation {

    private static final String ID = "com.cydelor.challenge.widget.transformations.RoundedCornersTransformation";

    public enum CornerType {
        ALL
    }

    private final int radius;
    private final int margin;
    private final CornerType cornerType;

    public RoundedCornersTransformation(int radius, int margin, CornerType cornerType) {
        this.radius = radius;
        this.margin = margin;
        this.cornerType = cornerType;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // ARGB_8888 is used whatever the source config is, because the cut corners and the margin
        // have to be transparent.
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(true);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader maps pixels one to one, so the margin crops the image edge instead of
        // shrinking it. For a 100x100 source with margin 5, pixels 5..95 are drawn.
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Every corner type takes this branch, which rounds all four corners.
        switch (cornerType) {
            case ALL:
            default:
                // The same radius is used for x and y, which gives circular corners.
                canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin),
                        radius, radius, paint);
                break;
        }
        canvas.setBitmap(null);
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RoundedCornersTransformation)) {
            return false;
        }
        RoundedCornersTransformation other = (RoundedCornersTransformation) o;
        return other.radius == radius && other.margin == margin && other.cornerType == cornerType;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal instances hash alike.
        return ID.hashCode() + radius * 10000 + margin * 100 + cornerType.ordinal() * 10;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key string joins ID, radius, margin and the enum name, encoded as UTF-8.
        messageDigest.update((ID + radius + margin + cornerType).getBytes(Charset.forName("UTF-8")));
    }
}
