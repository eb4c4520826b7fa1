package com.cydelor.challenge.widget.recyclerview;

/**
 * A layout manager whose scrolling can be switched off, e.g. while an item is being swiped.
 */
public interface ScrollableLayoutManager {

    void setScrollEnabled(boolean enabled);
}
