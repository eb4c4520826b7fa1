/*
 * Vertical GridLayoutManager whose scrolling setScrollEnabled can turn off and back on without
 * changing the layout.
 */
package com.cydelor.challenge.widget.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Vertical grid whose scrolling can be switched off.
 */
public class ScrollableGridLayoutManager extends GridLayoutManager implements ScrollableLayoutManager {

    /**
     * Starts enabled; it is ANDed with the parent's answer, so it can only remove scrolling, never
     * add an axis the grid lacks.
     */
    private boolean scrollEnabled = true;

    public ScrollableGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollEnabled && super.canScrollHorizontally();
    }
}
