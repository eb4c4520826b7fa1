/*
 * Lets the first non-spinner child be pulled down to start a refresh while it is scrolled to its
 * top. The constructor turns the dp constants into pixels and adds a hidden ProgressBar, which
 * onViewAdded keeps in front of the content that getTarget returns. onInterceptTouchEvent takes
 * the gesture once it moves down past the touch slop, and onTouchEvent then moves the content and
 * fades the spinner in. Release either enters refreshing and calls the listener, or springs back,
 * both through setRefreshing. canPull gates both handlers, so touches go to the child when the
 * layout is disabled, already refreshing, or its content can still scroll up.
 */
package com.cydelor.challenge.widget.refreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Pull-to-refresh container for one scrolling child (a list). When the child is at its top, a
 * downward drag pulls it down and shows a spinner above it; released past the trigger distance,
 * the layout enters the refreshing state and calls OnRefreshListener.onRefresh. The owner ends
 * the state with setRefreshing(false).
 */
public class MySwipeRefresh extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int SPINNER_SIZE_DP = 36;
    private static final int SPINNER_MARGIN_DP = 8;
    private static final int TRIGGER_DP = 64;

    private ProgressBar progressView;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    private float pull;
    private int touchSlop;
    private int triggerDistance;
    private int refreshingOffset;

    public MySwipeRefresh(Context context) {
        this(context, null);
    }

    public MySwipeRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = (int) (TRIGGER_DP * density);
        // The content rests below the spinner plus its margins while refreshing: at density 2 that
        // is (36 + 2 * 8) * 2 = 104 px.
        refreshingOffset = (int) ((SPINNER_SIZE_DP + 2 * SPINNER_MARGIN_DP) * density);
        progressView = new ProgressBar(context);
        LayoutParams params = new LayoutParams((int) (SPINNER_SIZE_DP * density),
                (int) (SPINNER_SIZE_DP * density), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        params.topMargin = (int) (SPINNER_MARGIN_DP * density);
        progressView.setVisibility(GONE);
        addView(progressView, params);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Also resets the spinner alpha that a short drag may have left below 1, and animates the
     * content over 200 ms to the resting offset or back to 0. With no content child, only the
     * spinner changes.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        View target = getTarget();
        progressView.setAlpha(1f);
        progressView.setVisibility(refreshing ? VISIBLE : GONE);
        if (target != null) {
            target.animate().translationY(refreshing ? refreshingOffset : 0).setDuration(200).start();
        }
    }

    /**
     * The spinner stays drawn above the content whatever order the children come in.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Bringing the spinner to the front after every added child keeps it drawn last, above the
        // list.
        if (child != progressView && progressView != null) {
            bringChildToFront(progressView);
        }
    }

    /**
     * Scans in child order and skips the spinner. Returns null while the spinner is the only
     * child.
     */
    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != progressView) {
                return child;
            }
        }
        return null;
    }

    private boolean canPull() {
        View target = getTarget();
        // canScrollVertically(-1) being false means the list is at its top, so a downward drag
        // pulls the layout instead of scrolling the list.
        return isEnabled() && !refreshing && target != null && !target.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward movement past the slop counts; upward drags stay with the child.
                // With a slop of 16 px, a move from y 100 to 120 gives 20 > 16 and starts a drag.
                if (ev.getY() - downY > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Once this returns true the child gets ACTION_CANCEL, and the rest of the gesture comes
        // to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Claiming the down event only when a pull is possible lets a touch on empty space
                // still start a drag here.
                return canPull();
            case MotionEvent.ACTION_MOVE:
                // A drag that has already started goes on even if canPull stops holding during it.
                if (!canPull() && !dragging) {
                    return false;
                }
                dragging = true;
                // the content follows the finger at half speed, up to 1.5 times the trigger
                pull = Math.max(0f, Math.min((ev.getY() - downY) / 2f, triggerDistance * 1.5f));
                View target = getTarget();
                if (target != null) {
                    target.setTranslationY(pull);
                }
                progressView.setVisibility(pull > 0 ? VISIBLE : GONE);
                // The spinner fades in over the trigger distance. At density 2 the trigger is 128
                // px, so a 64 px pull gives alpha 0.5, and the pull is capped at 192 px.
                progressView.setAlpha(Math.min(1f, pull / triggerDistance));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Release at or past the trigger enters refreshing before notifying the
                    // listener, so the listener sees the refreshing state already set. A shorter
                    // pull animates back to 0.
                    if (pull >= triggerDistance) {
                        setRefreshing(true);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setRefreshing(false);
                    }
                    pull = 0;
                    return true;
                }
                return false;
        }
        return super.onTouchEvent(ev);
    }
}
