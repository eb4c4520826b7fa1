/*
 * Draws one dashed line through the middle of the view: across the width when orientation is 0,
 * down the height when it is 1, and nothing for any other value. Thickness, dash length, gap
 * length, colour and orientation come from XML attributes, and setDashColor changes the colour at
 * runtime.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.cydelor.challenge.R;

public class DividerView extends View {
    int lineColor;
    int dashThickness;
    int dashLength;
    int dashGap;
    int orientation;
    private Paint dividerPaint = new Paint();

    public DividerView(Context context) {
        this(context, null);
    }

    public DividerView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public DividerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // getting the dash specificed through xml using custom attributes
        TypedArray themedAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DividerView, 0, 0);
        try {
            // Defaults are in pixels: 5 px dashes separated by 5 px gaps, 3 px thick.
            dashGap = themedAttributes.getDimensionPixelSize(R.styleable.DividerView_dashGap, 5);
            dashLength = themedAttributes.getDimensionPixelSize(R.styleable.DividerView_dashLength, 5);
            dashThickness = themedAttributes.getDimensionPixelSize(R.styleable.DividerView_dashThickness, 3);

            lineColor = themedAttributes.getColor(R.styleable.DividerView_divider_line_color, Color.BLACK);
            // 0 selects horizontal and 1 selects vertical; see onDraw.
            orientation = themedAttributes.getInt(R.styleable.DividerView_divider_orientation, 0);

        } finally {
            themedAttributes.recycle();
        }
        initPaint();
    }

    private void initPaint() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        dividerPaint.setAntiAlias(true);
        dividerPaint.setColor(lineColor);
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setStrokeWidth(dashThickness);
        // The intervals alternate on and off lengths, and phase 0 starts the line with a full
        // dash.
        dividerPaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashGap}, 0));
    }

    /**
     * Takes a colour resource id, not a colour value, and resolves it against the view's context
     * before redrawing.
     */
    public void setDashColor(@ColorRes int dashColor) {
        lineColor = ContextCompat.getColor(getContext(), dashColor);
        dividerPaint.setColor(lineColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (orientation == 0) {
            // The stroke is centred on this line, so its thickness spreads equally above and below
            // the midpoint.
            float halfHeight = getHeight() * 0.5f;
            canvas.drawLine(0, halfHeight, getWidth(), halfHeight, dividerPaint);
        } else if (orientation == 1) {
            float halfWitdh = getWidth() * 0.5f;
            canvas.drawLine(halfWitdh, 0, halfWitdh, getHeight(), dividerPaint);
        }
    }
}
