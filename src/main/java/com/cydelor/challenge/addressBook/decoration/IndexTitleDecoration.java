/*
 * Works in two passes over the RecyclerView. getItemOffsets reserves titleHeight of space above
 * each group's first row, and onDraw paints the grey bar and the tag into that space for each
 * attached child. Both passes decide through hasTitle, which compares a row's tag with the
 * previous row's, so equal tags must sit next to each other, as IndexBar's sort leaves them. The
 * offsets only change at the list's next layout, so setData needs one to take effect.
 */
package com.cydelor.challenge.addressBook.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.addressBook.IndexBar.bean.SimpleFriendBean;
import com.cydelor.common.utils.DisplayUtils;

import java.util.List;

/**
 * Draws the index tag as a title bar above the first row of each tag group. The data must be in
 * the adapter's order, so that adapter position i is data item i.
 */
public class IndexTitleDecoration extends RecyclerView.ItemDecoration {

    /**
     * The list is not copied; when it is the list IndexBar sorts, the titles follow that order.
     */
    private List<? extends SimpleFriendBean> data;
    private final Paint bgPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int titleHeight;
    private final int textPaddingLeft;

    public IndexTitleDecoration(Context context, List<? extends SimpleFriendBean> data) {
        this.data = data;
        bgPaint.setColor(Color.parseColor("#F5F5F5"));
        textPaint.setColor(Color.parseColor("#999999"));
        textPaint.setTextSize(DisplayUtils.spToPx(context, 14));
        titleHeight = DisplayUtils.dpToPx(context, 28);
        textPaddingLeft = DisplayUtils.dpToPx(context, 16);
    }

    public void setData(List<? extends SimpleFriendBean> data) {
        this.data = data;
    }

    /**
     * True when the row at this position opens a new tag group.
     */
    private boolean hasTitle(int position) {
        // NO_POSITION (-1), which a child being removed reports, and any position past the data
        // get no title.
        if (data == null || position < 0 || position >= data.size()) {
            return false;
        }
        return position == 0 || !data.get(position).getIndexTag().equals(data.get(position - 1).getIndexTag());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (hasTitle(position)) {
            // Only a top inset is set, and the title bar is drawn in this gap.
            outRect.set(0, titleHeight, 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Only attached children are visited, so titles are drawn just for rows currently laid
        // out.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (!hasTitle(position)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The reserved gap lies outside the child's top margin, so the bar ends where the
            // margin begins.
            int bottom = child.getTop() - params.topMargin;
            int top = bottom - titleHeight;
            canvas.drawRect(left, top, right, bottom, bgPaint);
            // ascent is negative and descent positive, so this centres the glyphs vertically in
            // the bar.
            float baseline = top + titleHeight / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(data.get(position).getIndexTag(), left + textPaddingLeft, baseline, textPaint);
        }
    }
}
