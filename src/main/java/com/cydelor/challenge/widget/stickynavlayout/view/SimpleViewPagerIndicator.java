package com.cydelor.challenge.widget.stickynavlayout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.cydelor.challenge.R;

/**
 * Row of tabs (its children) with a line under them that follows the pager as it scrolls.
 */
public class SimpleViewPagerIndicator extends LinearLayout {

    private static final int LINE_HEIGHT_DP = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int lineHeight;
    private float scrollPosition;

    public SimpleViewPagerIndicator(Context context) {
        this(context, null);
    }

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.sc_color_bg_gradient_middle));
        lineHeight = (int) (LINE_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }

    /**
     * From ViewPager.OnPageChangeListener.onPageScrolled: the line sits under tab position,
     * moved towards the next tab by offset (0..1).
     */
    public void onPageScrolled(int position, float offset) {
        scrollPosition = position + offset;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float tabWidth = getWidth() / (float) Math.max(1, getChildCount());
        float left = scrollPosition * tabWidth;
        canvas.drawRect(left, getHeight() - lineHeight, left + tabWidth, getHeight(), paint);
    }
}
