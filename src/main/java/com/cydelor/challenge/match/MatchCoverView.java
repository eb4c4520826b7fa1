/*
 * Draws one square tile: the view's height is forced to its width. Each draw clips the canvas to a
 * rect whose top two corners are rounded, then paints the assigned bitmap or, failing that, a
 * placeholder bitmap kept in a static field shared by every instance, and finally an optional
 * tint. Source rects are prepared ahead of time, imageRect in setImageBitmap and placeHoldRect in
 * setPlaceHoldImage and onMeasure, so onDraw only scales them into boundsRect.
 */
package com.cydelor.challenge.match;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.cydelor.challenge.util.RectUtils;
import com.cydelor.common.utils.DisplayUtils;

/**
 * A view that draws a bitmap (or a shared placeholder bitmap) clipped to a rect with rounded
 * top corners, with an optional color drawn over it.
 */
public class MatchCoverView extends View {

    private Bitmap image;
    /**
     * Static, so the first successful decode is reused by all instances; it is decoded again only
     * once it is null or recycled.
     */
    private static Bitmap placeHoldImage;

    private Rect imageRect = new Rect();
    private Rect placeHoldRect = new Rect();
    private RectF boundsRect = new RectF();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path clipPath;
    private PaintFlagsDrawFilter drawFilter;

    /**
     * Alpha, red, green and blue of the overlay in that order; alpha 0, the initial state, means
     * no overlay is drawn.
     */
    private int[] coverColors = new int[4];

    /**
     * Path radii are four (x, y) pairs for top-left, top-right, bottom-right and bottom-left, so
     * indices 0 to 3 round the top corners and 4 to 7 leave the bottom square.
     */
    private float[] cornerRadii = new float[8];

    public MatchCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float radius = DisplayUtils.dpToPx(context, 8);
        cornerRadii[0] = radius;
        cornerRadii[1] = radius;
        cornerRadii[2] = radius;
        cornerRadii[3] = radius;
        cornerRadii[4] = 0;
        cornerRadii[5] = 0;
        cornerRadii[6] = 0;
        cornerRadii[7] = 0;

        clipPath = new Path();
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square view: the height follows the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        // Bounds come from the spec size and keep left and top at 0. The placeholder rect is
        // recomputed here because setPlaceHoldImage may have run while the bounds were still 0 by
        // 0.
        boundsRect.right = MeasureSpec.getSize(widthMeasureSpec);
        boundsRect.bottom = MeasureSpec.getSize(widthMeasureSpec);
        if (placeHoldImage != null && !placeHoldImage.isRecycled()) {
            RectUtils.computeAspectRect(placeHoldImage.getWidth(), placeHoldImage.getHeight(),
                boundsRect.width(), boundsRect.height(),
                placeHoldRect);
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.image = bitmap;
        if (image != null && !image.isRecycled()) {
            imageRect.left = 0;
            imageRect.top = 0;
            imageRect.right = image.getWidth();
            imageRect.bottom = image.getHeight();
            // The ratio 1f matches the square bounds the bitmap is drawn into.
            RectUtils.cropToAspectRect(imageRect, 1f);
        }
        invalidate();
    }


    public void setPlaceHoldImage(int resId) {
        if (placeHoldImage == null || placeHoldImage.isRecycled()) {
            // A later call with a different resId has no effect while a live shared bitmap exists.
            placeHoldImage = BitmapFactory.decodeResource(getResources(), resId);
            if (placeHoldImage != null && !placeHoldImage.isRecycled()) {
                RectUtils.computeAspectRect(placeHoldImage.getWidth(), placeHoldImage.getHeight(),
                    boundsRect.width(), boundsRect.height(),
                    placeHoldRect);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipPath.reset();
        clipPath.addRoundRect(boundsRect, cornerRadii, Path.Direction.CW);
        canvas.setDrawFilter(drawFilter);
        canvas.save();
        try {
            // If clipPath throws, the exception is logged and drawing goes on without the rounded
            // clip.
            canvas.clipPath(clipPath);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
        if (image != null && !image.isRecycled()) {
            canvas.drawBitmap(image, imageRect, boundsRect, paint);
        } else {
            if (placeHoldImage != null && !placeHoldImage.isRecycled()) {
                canvas.drawBitmap(placeHoldImage, placeHoldRect, boundsRect, paint);
            }
        }
        if (coverColors[0] != 0) {
            canvas.drawColor(Color.argb(coverColors[0], coverColors[1], coverColors[2],
                coverColors[3]));
        }
        canvas.restore();
    }

    /**
     * Only stores the values; they appear on the next draw, since no invalidate is issued here.
     */
    public void setCoverColor(int a, int r, int g, int b) {
        coverColors[0] = a;
        coverColors[1] = r;
        coverColors[2] = g;
        coverColors[3] = b;
    }
}
