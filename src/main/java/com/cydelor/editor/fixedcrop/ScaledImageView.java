package com.cydelor.editor.fixedcrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image the user can drag and pinch inside the view's content area (the area within the
 * padding), which is the crop frame. The image always covers that area, at most MAX_ZOOM times the
 * covering scale. getCropRect gives the covered part of the image in bitmap pixels.
 */
public class ScaledImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final ScaleGestureDetector scaleDetector;
    private final Matrix gestureMatrix = new Matrix();
    /**
     * The scale type given before the first gesture switched the view to MATRIX; a new image
     * goes back to it.
     */
    private ScaleType scaleTypeBeforeGesture;
    private float lastFocusX;
    private float lastFocusY;

    public ScaledImageView(Context context) {
        this(context, null);
    }

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                gestureMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX() - getPaddingLeft(), detector.getFocusY() - getPaddingTop());
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        restoreScaleType();
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        restoreScaleType();
        super.setImageDrawable(drawable);
    }

    private void restoreScaleType() {
        if (scaleTypeBeforeGesture != null) {
            setScaleType(scaleTypeBeforeGesture);
            scaleTypeBeforeGesture = null;
        }
    }

    private int getContentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return super.onTouchEvent(event);
        }
        if (getScaleType() != ScaleType.MATRIX) {
            // The gesture starts from the matrix the scale type has laid the image out with.
            gestureMatrix.set(getImageMatrix());
            scaleTypeBeforeGesture = getScaleType();
            setScaleType(ScaleType.MATRIX);
        }
        scaleDetector.onTouchEvent(event);

        // The drag follows the mean of the pointers still down.
        int action = event.getActionMasked();
        int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        if (count == 0) {
            return true;
        }
        float focusX = sumX / count;
        float focusY = sumY / count;
        if (action == MotionEvent.ACTION_MOVE) {
            gestureMatrix.postTranslate(focusX - lastFocusX, focusY - lastFocusY);
        }
        lastFocusX = focusX;
        lastFocusY = focusY;

        keepCovered(drawable);
        setImageMatrix(gestureMatrix);
        return true;
    }

    /**
     * Scales the image up to cover the content area (and down to MAX_ZOOM times that), then moves
     * it so no gap shows at any edge.
     */
    private void keepCovered(Drawable drawable) {
        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();
        float drawableWidth = drawable.getIntrinsicWidth();
        float drawableHeight = drawable.getIntrinsicHeight();
        if (contentWidth <= 0 || contentHeight <= 0) {
            return;
        }
        RectF bounds = new RectF(0, 0, drawableWidth, drawableHeight);
        gestureMatrix.mapRect(bounds);
        float coverScale = Math.max(contentWidth / drawableWidth, contentHeight / drawableHeight);
        float scale = bounds.width() / drawableWidth;
        float fix = 1f;
        if (scale < coverScale) {
            fix = coverScale / scale;
        } else if (scale > coverScale * MAX_ZOOM) {
            fix = coverScale * MAX_ZOOM / scale;
        }
        if (fix != 1f) {
            gestureMatrix.postScale(fix, fix, bounds.centerX(), bounds.centerY());
            bounds.set(0, 0, drawableWidth, drawableHeight);
            gestureMatrix.mapRect(bounds);
        }
        float dx = 0;
        float dy = 0;
        if (bounds.left > 0) {
            dx = -bounds.left;
        } else if (bounds.right < contentWidth) {
            dx = contentWidth - bounds.right;
        }
        if (bounds.top > 0) {
            dy = -bounds.top;
        } else if (bounds.bottom < contentHeight) {
            dy = contentHeight - bounds.bottom;
        }
        gestureMatrix.postTranslate(dx, dy);
    }

    /**
     * The part of the image shown in the content area, in pixels of the bitmap set; null without
     * an image or before layout.
     */
    public RectF getCropRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || getContentWidth() <= 0 || getContentHeight() <= 0) {
            return null;
        }
        Matrix inverse = new Matrix();
        if (!getImageMatrix().invert(inverse)) {
            return null;
        }
        RectF rect = new RectF(0, 0, getContentWidth(), getContentHeight());
        inverse.mapRect(rect);
        if (!rect.intersect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight())) {
            return null;
        }
        // Drawable units differ from bitmap pixels when the bitmap's density is not the screen's.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            float sx = bitmap.getWidth() / (float) drawable.getIntrinsicWidth();
            float sy = bitmap.getHeight() / (float) drawable.getIntrinsicHeight();
            rect.set(rect.left * sx, rect.top * sy, rect.right * sx, rect.bottom * sy);
        }
        return rect;
    }
}
