/*
 * View pager whose swipe paging can be turned off from XML or through setScrollEnable. While
 * paging is disabled, both touch overrides return false without calling the base class. As a
 * result, touches neither turn pages nor get intercepted from child views.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cydelor.challenge.R;

public class ScrollableViewPager extends ViewPagerFixed {

    private boolean scrollEnabled = true;

    public ScrollableViewPager(Context context) {
        super(context);
    }

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollableViewPager);
        // Paging stays enabled when the attribute is missing.
        setScrollEnable(a.getBoolean(R.styleable.ScrollableViewPager_vp_scroll_enable, true));
        a.recycle();
    }

    public void setScrollEnable(boolean enable) {
        scrollEnabled = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // performClick runs on every finger lift, whether or not scrolling is enabled.
            performClick();
        }

        // The short-circuit skips the base class entirely while paging is disabled.
        return scrollEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
