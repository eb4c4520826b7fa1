/*
 * Keeps one scroll offset in px and derives the layout from it: the centre index is the offset
 * over the interval, rounded, and index i starts i intervals minus the offset from the centred
 * slot. Each layout pass and each scroll step scraps all children and lays out afresh around the
 * centre index. A scrollToPosition jump is only stored and is applied on the next layout.
 * Selection callbacks and the auto-play timer are driven by scroll-state changes, and the timer
 * posts to the main thread only while the manager is attached to a RecyclerView.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays items out in one row (or column) with the selected item in the centre, {@link #setItemSpace}
 * px between items. The centre item is drawn scaled by the scale factor, its neighbours shrink back
 * to 1 as they move one place away. With loop on, the items repeat endlessly both ways; with auto
 * play on, the banner moves to the next item every few seconds while nobody touches it.
 * All items are expected to have the size of the first one.
 */
public class BannerLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    /**
     * Milliseconds between auto-play steps, counted from the last attach, idle state or
     * setAutoPlay call.
     */
    private static final long AUTO_PLAY_INTERVAL = 3000;

    private final int orientation;
    private int itemSpace;
    private float scaleFactor = 1f;
    private boolean loop = true;
    private boolean autoPlay = true;

    /**
     * Scroll distance in px: 0 shows the first item in the centre, each further item adds one
     * interval (item size plus space). With loop on it may go below 0 or past the last item.
     */
    private int offset;
    private int itemWidth;
    private int itemHeight;
    /**
     * Adapter position stored by scrollToPosition, then applied and cleared by the next
     * onLayoutChildren.
     */
    private int pendingPosition = RecyclerView.NO_POSITION;
    /**
     * Adapter position listeners last heard of, or set silently by a jump or the first layout;
     * used so each change is reported only once.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    private final List<OnPageSelectedListener> listeners = new ArrayList<>();
    private RecyclerView recyclerView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable autoPlayTask = new Runnable() {
        @Override
        public void run() {
            int count = getItemCount();
            if (recyclerView != null && count > 1) {
                // Steps one index past the centre. Without loop, % wraps the last item to 0: count
                // 3 and centre 2 give 0. With loop, floorMod also maps a centre below 0: centre -2
                // gives next -1, which is position 4 with 5 items.
                int next = getCenterIndex() + 1;
                recyclerView.smoothScrollToPosition(loop ? floorMod(next, count) : next % count);
            }
            // Reschedules itself, so play goes on until a drag, a detach or setAutoPlay(false)
            // removes the queued step.
            startAutoPlay();
        }
    };

    public BannerLayoutManager(Context context, int orientation) {
        this.orientation = orientation;
    }

    public void setItemSpace(int itemSpace) {
        this.itemSpace = itemSpace;
        requestLayout();
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
        requestLayout();
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        requestLayout();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Restarts the timer; when auto play is off or the manager is detached, this only cancels
        // the pending step.
        startAutoPlay();
    }

    public void addOnPageSelectedListener(OnPageSelectedListener listener) {
        listeners.add(listener);
    }

    boolean isLoop() {
        return loop;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == RecyclerView.HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == RecyclerView.VERTICAL;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            offset = 0;
            return;
        }
        if (state.isPreLayout()) {
            return;
        }
        // The first item gives the size of all.
        detachAndScrapAttachedViews(recycler);
        // Position 0 is measured as a probe and recycled at once. Its decorated size sets
        // itemWidth and itemHeight, which then size every item and the interval.
        View probe = recycler.getViewForPosition(0);
        measureChildWithMargins(probe, 0, 0);
        itemWidth = getDecoratedMeasuredWidth(probe);
        itemHeight = getDecoratedMeasuredHeight(probe);
        recycler.recycleView(probe);

        boolean jumped = pendingPosition != RecyclerView.NO_POSITION;
        if (jumped) {
            // The jump target is capped at the last position and, with loop on, mapped to its copy
            // nearest the current centre.
            offset = getIndexFor(Math.min(pendingPosition, getItemCount() - 1)) * getInterval();
            pendingPosition = RecyclerView.NO_POSITION;
        }
        offset = clampOffset(offset);
        layoutItems(recycler);
        // A jump or the first layout selects silently; listeners hear of the pages users move to.
        if (jumped || selectedPosition == RecyclerView.NO_POSITION) {
            selectedPosition = getCurrentPosition();
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler);
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Brings the item's centre to the centre of the list.
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0) {
            return null;
        }
        // Sign of the target offset minus the current offset: interval 300, offset 600 and target
        // index 3 give 900 - 600 = 300, so +1 (forward); the result is 0 when already there.
        int direction = Integer.signum(getIndexFor(targetPosition) * getInterval() - offset);
        return orientation == RecyclerView.HORIZONTAL ? new PointF(direction, 0) : new PointF(0, direction);
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            int position = getCurrentPosition();
            if (position != selectedPosition) {
                int old = selectedPosition;
                selectedPosition = position;
                // Iterates over a copy so a listener may add listeners during the callback; each
                // listener hears the old page unselected before the new one selected.
                for (OnPageSelectedListener listener : new ArrayList<>(listeners)) {
                    if (old != RecyclerView.NO_POSITION) {
                        listener.onPageUnselected(old);
                    }
                    listener.onPageSelected(position);
                }
            }
            // Restarts the timer after any stop, so the next auto step comes a full interval after
            // the last movement.
            startAutoPlay();
        } else if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
            // A finger on the banner cancels auto play; it resumes on the next idle state.
            handler.removeCallbacks(autoPlayTask);
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
        startAutoPlay();
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        handler.removeCallbacks(autoPlayTask);
        recyclerView = null;
    }

    private void startAutoPlay() {
        handler.removeCallbacks(autoPlayTask);
        if (autoPlay && recyclerView != null) {
            handler.postDelayed(autoPlayTask, AUTO_PLAY_INTERVAL);
        }
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler) {
        if (getChildCount() == 0 || delta == 0) {
            return 0;
        }
        // The consumed distance can be smaller than delta at the ends without loop, which tells
        // RecyclerView the edge is reached. With count 3, interval 300, offset 500 and delta 200,
        // the target is 600 and 100 is consumed.
        int target = clampOffset(offset + delta);
        int consumed = target - offset;
        offset = target;
        layoutItems(recycler);
        return consumed;
    }

    private int clampOffset(int value) {
        if (loop) {
            return value;
        }
        return Math.max(0, Math.min(value, (getItemCount() - 1) * getInterval()));
    }

    private void layoutItems(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        boolean horizontal = orientation == RecyclerView.HORIZONTAL;
        int total = horizontal ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        int cross = horizontal ? getHeight() - getPaddingTop() - getPaddingBottom()
                : getWidth() - getPaddingLeft() - getPaddingRight();
        int itemSize = horizontal ? itemWidth : itemHeight;
        int crossSize = horizontal ? itemHeight : itemWidth;
        int interval = getInterval();
        int count = getItemCount();
        int centreStart = (total - itemSize) / 2;
        int centre = getCenterIndex();
        // Enough items on each side to fill the list
        int side = total / interval / 2 + 2;
        for (int i = centre - side; i <= centre + side; i++) {
            if (!loop && (i < 0 || i >= count)) {
                continue;
            }
            // Leading edge of index i: centreStart 140 (total 1080, item 800), interval 820,
            // offset 410 and i = 1 give 140 + 820 - 410 = 550.
            int start = centreStart + i * interval - offset;
            if (start >= total || start + itemSize <= 0) {
                continue;
            }
            View child = recycler.getViewForPosition(floorMod(i, count));
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int crossStart = Math.max(0, (cross - crossSize) / 2);
            if (horizontal) {
                int left = getPaddingLeft() + start;
                int top = getPaddingTop() + crossStart;
                layoutDecoratedWithMargins(child, left, top, left + itemWidth, top + itemHeight);
            } else {
                int left = getPaddingLeft() + crossStart;
                int top = getPaddingTop() + start;
                layoutDecoratedWithMargins(child, left, top, left + itemWidth, top + itemHeight);
            }
            // scaleFactor in the centre, 1 from one place away on
            float distance = Math.min(1f, Math.abs(start - centreStart) / (float) interval);
            // A scaleFactor of 1.2 at half an interval from the centre gives 1.2 - 0.2 * 0.5 =
            // 1.1.
            float scale = scaleFactor + (1f - scaleFactor) * distance;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }

    private int getInterval() {
        int interval = (orientation == RecyclerView.HORIZONTAL ? itemWidth : itemHeight) + itemSpace;
        // At least 1, so dividing by it cannot fail before the first measure or with zero-sized
        // items.
        return Math.max(1, interval);
    }

    /**
     * Index of the item nearest the centre; with loop on it counts on past the ends.
     */
    private int getCenterIndex() {
        // Math.round rounds halves up, so offset 410 with interval 820 gives 1, and -410 gives 0.
        return Math.round(offset / (float) getInterval());
    }

    private int getCurrentPosition() {
        int count = getItemCount();
        return count == 0 ? RecyclerView.NO_POSITION : floorMod(getCenterIndex(), count);
    }

    /**
     * The index to scroll to for an adapter position: with loop on, the copy of it nearest the
     * centre, going forward on a tie.
     */
    private int getIndexFor(int position) {
        if (!loop) {
            return position;
        }
        int count = getItemCount();
        int centre = getCenterIndex();
        // Steps forward from the centre's position, then takes the shorter way round. Count 5,
        // centre 12 and position 0 give floorMod(-2, 5) = 3; that is more than 2, so it becomes -2
        // and the index is 10. With count 4, a diff of 2 stays +2.
        int diff = floorMod(position - floorMod(centre, count), count);
        if (diff > count / 2) {
            diff -= count;
        }
        return centre + diff;
    }

    private static int floorMod(int value, int count) {
        // Java's % keeps the sign of value, so -1 % 5 is -1; adding count and taking % again gives
        // 4. count must be above 0.
        return ((value % count) + count) % count;
    }

    public interface OnPageSelectedListener {
        void onPageSelected(int position);

        void onPageUnselected(int position);
    }
}
