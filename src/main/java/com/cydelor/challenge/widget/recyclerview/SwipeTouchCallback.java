/*
 * Lets ItemTouchHelper swipe ItemTouchViewHolder items left or right once code calls startSwipe,
 * with the automatic drag and swipe gestures turned off. Movement flags decide which holders may
 * move. The helper then calls onSelectedChanged, onChildDraw during the swipe, onSwiped when the
 * item leaves, and clearView at the end. Each call is passed on to the holder, the adapter or the
 * SwipeListener2.
 */
package com.cydelor.challenge.widget.recyclerview;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper callback that lets ItemTouchViewHolder items be swiped left or right. Swipes are
 * not started by the helper itself: the adapter starts them (ItemTouchHelper.startSwipe). The
 * holder is told about selection, swiping and release; the adapter and the SwipeListener2 about
 * the swipe-out.
 */
public class SwipeTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchAdapter adapter;
    private final SwipeListener2 swipeListener;

    public SwipeTouchCallback(ItemTouchAdapter adapter, SwipeListener2 swipeListener) {
        this.adapter = adapter;
        this.swipeListener = swipeListener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof ItemTouchViewHolder) {
            // No drag directions, only left and right swipes; every other holder gets 0 and cannot
            // move at all.
            return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }
        return 0;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Both gestures return false, so nothing moves until code calls
        // ItemTouchHelper.startSwipe.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // Both adapter positions go to the adapter, and returning true accepts the move.
        adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read once, before the adapter removes the item, and the same value goes
        // to the listener.
        int position = viewHolder.getAdapterPosition();
        adapter.onItemDismiss(position);
        if (swipeListener != null) {
            // Any direction other than RIGHT, which here means LEFT, is reported as -1.
            swipeListener.onSwiped(viewHolder, position, direction == ItemTouchHelper.RIGHT ? 1 : -1);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only non-idle states call onItemSelected; the release is reported through clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Only swipe states are forwarded to the holder; super still moves the view by dX and dY.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemSwiping(dX, dY, actionState, isCurrentlyActive);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Super resets the view's translation before the holder is told.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemClear();
        }
    }
}
