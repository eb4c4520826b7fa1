/*
 * Draws by clipping the canvas to a triangle path that is rebuilt from the current size on each
 * onDraw, then filling the clip with the drawable or the default colour. setTriangleDrawable
 * invalidates, so a new drawable shows on the next draw.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.cydelor.challenge.R;

/**
 * An upward-pointing triangle filling the view, the arrow of a guide bubble. It is painted with
 * the triangle drawable when one is set (e.g. the bubble's gradient), else in the gift colour.
 * Wrap-content size is 16 x 8 dp.
 */
public class TriangleView extends View {

    private final Path path = new Path();
    private Drawable triangleDrawable;
    private final int defaultColor;

    public TriangleView(Context context) {
        this(context, null);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        defaultColor = ContextCompat.getColor(context, R.color.sc_gift_start_color);
    }

    public void setTriangleDrawable(Drawable drawable) {
        triangleDrawable = drawable;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The 16 x 8 dp size is rounded to pixels; e.g. density 3 gives 48 x 24 px, which
        // resolveSize may shrink or replace under the parent's spec.
        setMeasuredDimension(resolveSize((int) (16 * density + 0.5f), widthMeasureSpec),
                resolveSize((int) (8 * density + 0.5f), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Reset because the same path object is reused on every draw.
        path.reset();
        path.moveTo(width / 2f, 0);
        path.lineTo(width, height);
        path.lineTo(0, height);
        path.close();
        canvas.save();
        // Only the clip shapes the fill: the drawable's bounds cover the whole view and drawColor
        // floods the whole canvas.
        canvas.clipPath(path);
        if (triangleDrawable != null) {
            triangleDrawable.setBounds(0, 0, width, height);
            triangleDrawable.draw(canvas);
        } else {
            canvas.drawColor(defaultColor);
        }
        canvas.restore();
    }
}
