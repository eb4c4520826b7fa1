/*
 * Keeps the tag views in step with the adapter and lays them out in rows. setAdapter registers
 * dataSetObserver, so every adapter change calls reloadTags, which drops all children and adds one
 * fresh view per position in order; child index i then stands for adapter position i.
 * checkedPositions is the shared state: onTagClick changes it, and onTagClick and reloadTags copy
 * it onto the views' selected flags. onMeasure and onLayout apply the same wrap rule, so a change
 * to one must be made in the other.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Shows the views of a {@link ListAdapter} as tags, left to right, wrapping onto a new row when a
 * tag no longer fits. Tapping a tag checks it according to the checked mode and tells the
 * {@link OnTagSelectListener}; checked tags are marked selected.
 */
public class FlowTagLayout extends ViewGroup {

    public static final int FLOW_TAG_CHECKED_NONE = 0;
    public static final int FLOW_TAG_CHECKED_SINGLE = 1;
    public static final int FLOW_TAG_CHECKED_MULTI = 2;

    private ListAdapter adapter;
    /**
     * Both callbacks rebuild every tag but keep checkedPositions, so a checked mark stays on the
     * same position even if the item there changed.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reloadTags();
        }

        @Override
        public void onInvalidated() {
            reloadTags();
        }
    };
    private int tagCheckedMode = FLOW_TAG_CHECKED_NONE;
    /**
     * Maps adapter position to checked; a position never put reads as false. Only setAdapter and a
     * tap in single mode clear it.
     */
    private final SparseBooleanArray checkedPositions = new SparseBooleanArray();
    private OnTagSelectListener onTagSelectListener;

    public FlowTagLayout(Context context) {
        super(context);
    }

    public FlowTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowTagLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The observer is taken off the old adapter before the new one is attached, so the old adapter
     * can no longer rebuild this layout; checked marks are dropped along with it.
     */
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        checkedPositions.clear();
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        reloadTags();
    }

    /**
     * One of {@link #FLOW_TAG_CHECKED_NONE}, {@link #FLOW_TAG_CHECKED_SINGLE} and
     * {@link #FLOW_TAG_CHECKED_MULTI}.
     */
    public void setTagCheckedMode(int tagCheckedMode) {
        this.tagCheckedMode = tagCheckedMode;
    }

    public void setOnTagSelectListener(OnTagSelectListener onTagSelectListener) {
        this.onTagSelectListener = onTagSelectListener;
    }

    /**
     * Passes null as convertView, so the adapter builds a new view for each position; with no
     * adapter the layout is left empty.
     */
    private void reloadTags() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            final View tag = adapter.getView(i, null, this);
            tag.setSelected(checkedPositions.get(i));
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTagClick(tag, position);
                }
            });
            // If the view's params are not MarginLayoutParams, addView converts them through
            // checkLayoutParams and generateLayoutParams, which the casts in onMeasure and
            // onLayout rely on.
            addView(tag);
        }
    }

    private void onTagClick(View tag, int position) {
        if (tagCheckedMode == FLOW_TAG_CHECKED_NONE) {
            return;
        }
        // In single mode, tapping an already checked tag leaves it checked; multi mode toggles,
        // e.g. two taps on position 3 check it and then uncheck it.
        if (tagCheckedMode == FLOW_TAG_CHECKED_SINGLE) {
            checkedPositions.clear();
            checkedPositions.put(position, true);
        } else {
            checkedPositions.put(position, !checkedPositions.get(position));
        }
        // Every child is refreshed, not only the tapped one, so in single mode the previously
        // checked tag loses its selected state.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(checkedPositions.get(i));
        }
        if (onTagSelectListener != null) {
            onTagSelectListener.onTagSelect(this, tag, position);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // With an UNSPECIFIED width the limit is Integer.MAX_VALUE, so all tags stay on one row.
        int available = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();
        int maxLineWidth = 0;
        int lineWidth = 0;
        int lineHeight = 0;
        int totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // A tag starts a new row only when the row already holds something and would overflow,
            // so a tag wider than available still gets a row of its own. Example: available 300
            // and widths 120, 120, 120 give rows of 240 and 120, a measured width of 240 plus
            // padding, and a height equal to the two row heights added.
            if (lineWidth > 0 && lineWidth + childWidth > available) {
                maxLineWidth = Math.max(maxLineWidth, lineWidth);
                totalHeight += lineHeight;
                lineWidth = childWidth;
                lineHeight = childHeight;
            } else {
                lineWidth += childWidth;
                lineHeight = Math.max(lineHeight, childHeight);
            }
        }
        // Adds in the last row, which the loop never closes.
        maxLineWidth = Math.max(maxLineWidth, lineWidth);
        totalHeight += lineHeight;
        setMeasuredDimension(
                resolveSize(maxLineWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (x > 0 && x + childWidth > available) {
                x = 0;
                y += lineHeight;
                lineHeight = 0;
            }
            int left = getPaddingLeft() + x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }

    /**
     * These four overrides give every child MarginLayoutParams, including params read from XML.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    public interface OnTagSelectListener {
        /**
         * Called only in single and multi modes, after the selected flags are updated.
         */
        void onTagSelect(FlowTagLayout parent, View view, int position);
    }

    /**
     * Implemented by adapters that tell which of their positions are enabled.
     */
    public interface PositionChecker {
        boolean isPositionEnabled(int position);
    }
}
