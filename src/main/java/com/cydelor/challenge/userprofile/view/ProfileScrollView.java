/*
 * A NestedScrollView that reports each scroll position change to an optional OnScrollListener and
 * exposes how far its content can scroll. On ACTION_DOWN it still lets the parent class record the
 * start of the gesture but returns false, so a touch-down never takes events away from the
 * children; later events of the gesture follow the parent class's normal decision.
 */
package com.cydelor.challenge.userprofile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

public class ProfileScrollView extends NestedScrollView {
    private OnScrollListener scrollListener;

    public ProfileScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // Called after the base class has updated, with the new horizontal and vertical
            // offsets.
            scrollListener.onScrolled(l, t);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            super.onInterceptTouchEvent(ev);
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    public int getMaxScrollDistance() {
        View child = getChildAt(0);
        if (child != null) {
            // Content height minus viewport height, e.g. 1800 - 1200 = 600; it is negative when
            // the content is shorter than the view, and 0 when there is no child.
            return child.getHeight() - getHeight();
        } else {
            return 0;
        }
    }

    public interface OnScrollListener {
        void onScrolled(int l, int t);
    }
}
