package com.cydelor.challenge.widget.recyclerview;

/**
 * Adapter side of SwipeTouchCallback: told when an item is dragged to another place or swiped away.
 */
public interface ItemTouchAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
