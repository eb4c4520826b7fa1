/*
 * Coordinates a header that scrolls away with a pager of lists below it. onFinishInflate looks up
 * the three children by id. onMeasure sizes the pager to the height left after the indicator and
 * the fixed height, and computes maxScrollY. scrollTo clamps every offset into 0..maxScrollY. The
 * nested-scroll and fling callbacks from the pager's lists move the header before the list when
 * scrolling up, or once the list is at its top when scrolling down. The touch handlers let a drag
 * that starts on the header scroll it directly. Both paths fling through one OverScroller, which
 * computeScroll advances each frame, and every offset change goes to the ScrollerListener.
 */
package com.cydelor.challenge.widget.stickynavlayout.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import androidx.core.view.NestedScrollingParent;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.view.ViewCompat;

import com.cydelor.challenge.R;

/**
 * Vertical layout of a top view (id_stickynavlayout_topview), an indicator
 * (id_stickynavlayout_indicator) and a pager (id_stickynavlayout_viewpager). Scrolling up first
 * moves the top view out until only the fixed height is left of it (the room a title bar takes),
 * so the indicator sticks below that bar; then the pager's list scrolls. The pager is sized to fill
 * the rest. The top view scrolls by dragging it, or by the nested scrolling of the pager's lists.
 */
public class StickyNavLayout extends LinearLayout implements NestedScrollingParent {

    public interface ScrollerListener {
        void onScroll(int currentY, int maxY);
    }

    private View topView;
    private View indicatorView;
    private View viewPager;
    private int fixedHeight;
    /**
     * The farthest the layout can scroll. It is set in onMeasure, so it stays 0 until the first
     * measure pass.
     */
    private int maxScrollY;
    private ScrollerListener scrollerListener;

    private final NestedScrollingParentHelper parentHelper = new NestedScrollingParentHelper(this);
    private OverScroller scroller;
    private VelocityTracker velocityTracker;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    /**
     * Y of the last handled touch, shared by intercept and touch handling so that a drag taken
     * over from a child continues from the point where it was detected.
     */
    private float lastY;
    private boolean dragging;

    public StickyNavLayout(Context context) {
        this(context, null);
    }

    public StickyNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        topView = findViewById(R.id.id_stickynavlayout_topview);
        indicatorView = findViewById(R.id.id_stickynavlayout_indicator);
        // A missing id leaves the field null; onMeasure and the header hit test check for that.
        viewPager = findViewById(R.id.id_stickynavlayout_viewpager);
    }

    /**
     * Height at the top that stays covered (e.g. by a title bar): the indicator sticks below it.
     */
    public void setFixedHight(int height) {
        fixedHeight = height;
        // Both the pager height and maxScrollY depend on fixedHeight and are only recomputed in
        // onMeasure, so a new layout pass is needed.
        requestLayout();
    }

    public void setScrollerListener(ScrollerListener listener) {
        scrollerListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (viewPager != null) {
            int indicatorHeight = indicatorView == null ? 0 : indicatorView.getMeasuredHeight();
            // Example: layout 1000 px, indicator 100, fixed height 150 gives a pager of 750. With
            // the header fully scrolled out, the indicator and pager then fill exactly the area
            // below the fixed height.
            int pagerHeight = Math.max(0, getMeasuredHeight() - indicatorHeight - fixedHeight);
            ViewGroup.LayoutParams params = viewPager.getLayoutParams();
            // The second measure runs only when the height changed, so LinearLayout picks up the
            // new LayoutParams without measuring twice on every pass.
            if (params.height != pagerHeight) {
                params.height = pagerHeight;
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        // Example: a 400 px top view with a fixed height of 150 gives maxScrollY 250.
        maxScrollY = topView == null ? 0 : Math.max(0, topView.getMeasuredHeight() - fixedHeight);
    }

    @Override
    public void scrollTo(int x, int y) {
        // scrollBy and the computeScroll frames also end here, so this one clamp keeps every
        // offset in 0..maxScrollY.
        super.scrollTo(x, Math.max(0, Math.min(y, maxScrollY)));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollerListener != null) {
            // t is the new vertical offset, which is always within 0..maxScrollY because of the
            // clamp in scrollTo.
            scrollerListener.onScroll(t, maxScrollY);
        }
    }

    private void fling(int velocityY) {
        // Y is bounded to 0..maxScrollY with no overscroll. Posting an animation frame starts the
        // computeScroll loop.
        scroller.fling(0, getScrollY(), 0, velocityY, 0, 0, 0, maxScrollY);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the scroller's current Y and asks for another frame until the fling
        // is over.
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    // nested scrolling of the lists inside the pager

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        // Any vertical nested scroll is accepted; onNestedPreScroll decides how much of it the
        // header takes.
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        parentHelper.onNestedScrollAccepted(child, target, axes);
    }

    @Override
    public void onStopNestedScroll(View target) {
        parentHelper.onStopNestedScroll(target);
    }

    @Override
    public int getNestedScrollAxes() {
        return parentHelper.getNestedScrollAxes();
    }

    /**
     * Up: the top view goes first until it is out. Down: it comes back once the list is at its top.
     */
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // Example: scrollY 200, maxScrollY 250, and the list scrolls up by dy 80. scrollBy clamps
        // at 250, so consumed[1] is 50 and the list scrolls the remaining 30.
        boolean hideTop = dy > 0 && getScrollY() < maxScrollY;
        boolean showTop = dy < 0 && getScrollY() > 0 && !target.canScrollVertically(-1);
        if (hideTop || showTop) {
            int before = getScrollY();
            scrollBy(0, dy);
            consumed[1] = getScrollY() - before;
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // An upward fling while part of the header still shows goes to the header, and returning
        // true keeps the list from flinging as well.
        if (velocityY > 0 && getScrollY() < maxScrollY) {
            fling((int) velocityY);
            return true;
        }
        return false;
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // A downward fling moves the header back only when the list is already at its top and the
        // header is partly hidden.
        if (velocityY < 0 && !target.canScrollVertically(-1) && getScrollY() > 0) {
            fling((int) velocityY);
            return true;
        }
        return false;
    }

    // dragging the top view itself

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                dragging = false;
                // Touching down stops a running fling, so the finger catches the header where it
                // is.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Tests whether the down point lies on the header as currently shown. With a
                // header bottom of 400 and scrollY 250, only touches above y 150 count.
                boolean onTop = topView != null && lastY < topView.getBottom() - getScrollY();
                // Movement past the slop in either direction takes over the gesture, and the child
                // then receives a cancel.
                if (onTop && Math.abs(ev.getY() - lastY) > touchSlop) {
                    dragging = true;
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker is created on demand and recycled on UP or CANCEL, so each gesture starts
        // with fresh samples.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                // Returning true on DOWN keeps the rest of the gesture coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - lastY;
                if (!dragging && Math.abs(dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // A finger moving down (dy > 0) lowers scrollY and brings the header back;
                    // scrollTo clamps the result.
                    scrollBy(0, (int) -dy);
                    lastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocityY = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocityY) > minFlingVelocity) {
                        // The velocity is negated because a finger moving up (negative velocity)
                        // has to raise scrollY.
                        fling(-velocityY);
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
