/*
 * Renders outlined text by keeping a second, unattached TextView that mirrors this view's text,
 * layout params, measure specs and layout bounds, with its paint set to stroke style in
 * strokeColor. onDraw paints that copy first and then the normal fill text over it, so the stroke
 * shows as an outline around each glyph. Text reaches the copy only in onMeasure, and only when it
 * differs.
 */
package com.cydelor.challenge.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydelor.challenge.R;

@SuppressLint("AppCompatCustomView")
public class StrokeTextView extends TextView {
    private TextView strokeView = null;
    /**
     * Stroke width in pixels; only the two-argument constructor reads the attributes, so the other
     * constructors keep 8 and a strokeColor of 0.
     */
    private int strokeWidth = 8;
    private int strokeColor;

    public StrokeTextView(Context context) {
        super(context);
        strokeView = new TextView(context);
        applyStroke();
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeView = new TextView(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView);
        strokeWidth = a.getInteger(R.styleable.StrokeTextView_stroke_width, 8);
        strokeColor = a.getColor(R.styleable.StrokeTextView_stroke_color, getResources().getColor(R.color.text_color_black));
        a.recycle();
        applyStroke();
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokeView = new TextView(context, attrs, defStyleAttr);
        applyStroke();
    }

    public void applyStroke() {
        TextPaint tp = strokeView.getPaint();
        tp.setStrokeWidth(strokeWidth);
        tp.setStyle(Paint.Style.STROKE);
        strokeView.setTextColor(strokeColor);
        // Gravity is copied once here, so later setGravity calls on this view do not reach the
        // copy.
        strokeView.setGravity(getGravity());

    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        strokeView.setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence cs = strokeView.getText();
        // Syncing before measuring keeps the copy's text and size in step with this view's;
        // postInvalidate asks for a redraw with the new outline.
        if (cs == null || !cs.equals(getText())) {
            strokeView.setText(getText());
            postInvalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        strokeView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        strokeView.layout(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: the stroked copy goes underneath, then the fill text is drawn on top of
        // it.
        strokeView.draw(canvas);
        super.onDraw(canvas);
    }
}
