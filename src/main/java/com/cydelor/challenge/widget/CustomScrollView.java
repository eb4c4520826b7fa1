/*
 * Tracks whether a finger is down from touch events and sets the scroll state from scroll changes:
 * touch scrolling while a finger is down, fling when the view moves without one. After a release,
 * or when code moves the view, a runnable polls the scroll Y every 100 ms and reports idle once
 * two checks match. setScrollState reports only changes, while every scroll change also reports
 * the Y and any top or bottom reached.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll position, reaching the top or bottom, and its scroll state:
 * {@link #SCROLL_STATE_IDLE}, {@link #SCROLL_STATE_TOUCH_SCROLL} while a finger moves it, and
 * {@link #SCROLL_STATE_FLING} while it coasts on. The values match RecyclerView's states.
 */
public class CustomScrollView extends ScrollView {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_TOUCH_SCROLL = 1;
    public static final int SCROLL_STATE_FLING = 2;

    /**
     * How long the position must stay still after the finger lifts to count as idle.
     */
    private static final long IDLE_CHECK_DELAY = 100;

    private OnScrollListener scrollListener;
    private int scrollState = SCROLL_STATE_IDLE;
    private boolean touching;
    /**
     * Scroll Y at the previous poll.
     */
    private int lastCheckedY;

    private final Runnable idleCheck = new Runnable() {
        @Override
        public void run() {
            // A new touch ends the polling chain; the next release starts it again.
            if (touching) {
                return;
            }
            // A Y of 500 at one check and 500 again 100 ms later gives idle; 480 then 500 polls
            // once more.
            if (getScrollY() == lastCheckedY) {
                setScrollState(SCROLL_STATE_IDLE);
            } else {
                lastCheckedY = getScrollY();
                postDelayed(this, IDLE_CHECK_DELAY);
            }
        }
    };

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touching = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                // A tap that did not scroll leaves the state idle.
                if (scrollState != SCROLL_STATE_IDLE) {
                    setScrollState(SCROLL_STATE_FLING);
                    lastCheckedY = getScrollY();
                    // Removing first keeps only one poll chain running.
                    removeCallbacks(idleCheck);
                    postDelayed(idleCheck, IDLE_CHECK_DELAY);
                }
                break;
            default:
                break;
        }
        // State tracking never consumes events; ScrollView still handles them.
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (touching) {
            setScrollState(SCROLL_STATE_TOUCH_SCROLL);
        } else if (scrollState == SCROLL_STATE_IDLE) {
            // Moved by code, e.g. smoothScrollTo: wait until it stops.
            setScrollState(SCROLL_STATE_FLING);
            lastCheckedY = t;
            removeCallbacks(idleCheck);
            postDelayed(idleCheck, IDLE_CHECK_DELAY);
        }
        if (scrollListener == null) {
            return;
        }
        scrollListener.onScrollChanged(this, t);
        // Reported on every scroll change that lands at an end, not just once per arrival.
        if (t == 0) {
            scrollListener.onScrollToTop();
        } else {
            View child = getChildAt(0);
            // Bottom when the scroll Y plus the padded height reaches the child's height, e.g.
            // child 2000, view 800, no padding and Y 1200.
            if (child != null && t + getHeight() - getPaddingTop() - getPaddingBottom() >= child.getHeight()) {
                scrollListener.onScrollToBottom();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a pending poll before the view detaches.
        removeCallbacks(idleCheck);
        super.onDetachedFromWindow();
    }

    private void setScrollState(int state) {
        // Setting the same state again sends no callback.
        if (scrollState == state) {
            return;
        }
        scrollState = state;
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(this, state);
        }
    }

    public interface OnScrollListener {
        void onScrollStateChanged(CustomScrollView scrollView, int scrollState);

        void onScrollToTop();

        void onScrollToBottom();

        void onScrollChanged(CustomScrollView scrollView, int scrollY);
    }
}
