package com.cydelor.challenge.widget.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks the owner of the ItemTouchHelper to start a swipe of the holder (ItemTouchHelper.startSwipe).
 */
public interface SwipeListener {

    void onStartSwipe(RecyclerView.ViewHolder viewHolder);
}
