package com.cydelor.challenge.widget.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told by SwipeTouchCallback when an item was swiped out: direction 1 is right, -1 is left.
 */
public interface SwipeListener2 {

    void onSwiped(RecyclerView.ViewHolder viewHolder, int position, int direction);
}
