package com.cydelor.challenge.widget.recyclerview;

/**
 * Holder side of SwipeTouchCallback: told when its item is picked up, moved by a swipe and let go.
 */
public interface ItemTouchViewHolder {

    void onItemSelected();

    void onItemClear();

    /**
     * dx/dy are the item's current offsets; state is the ItemTouchHelper action state.
     */
    void onItemSwiping(float dx, float dy, int state, boolean isCurrentlyActive);
}
