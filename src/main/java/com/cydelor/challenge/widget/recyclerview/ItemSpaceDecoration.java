package com.cydelor.challenge.widget.recyclerview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even space between the items of a linear list. orientation is RecyclerView.HORIZONTAL (0) or
 * VERTICAL (1); with includeEdge the first item also gets the space before it and the last one
 * after it.
 */
public class ItemSpaceDecoration extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final int space;
    private final boolean includeEdge;

    public ItemSpaceDecoration(int orientation, int space, boolean includeEdge) {
        this.orientation = orientation;
        this.space = space;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int count = state.getItemCount();
        int before = position == 0 ? (includeEdge ? space : 0) : space;
        int after = position == count - 1 && includeEdge ? space : 0;
        if (orientation == RecyclerView.HORIZONTAL) {
            outRect.set(before, 0, after, 0);
        } else {
            outRect.set(0, before, 0, after);
        }
    }
}
