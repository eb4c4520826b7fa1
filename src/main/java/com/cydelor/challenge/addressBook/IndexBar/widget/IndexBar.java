/*
 * Draws the index letters in equal cells, centred in the view's padded height, and maps a touch's
 * y back to a cell. The host wires it up with setPressedIndexView, setLayoutManager and
 * setSourceData. setNeedRealIndex and setSourceData both rebuild the letter list, so either order
 * gives the same bar. The indexes list is shared by drawing, touch handling and getIndexPosition.
 * sourceData is read again on each touch to find the row to scroll to, so it must still be the
 * list the adapter shows.
 */
package com.cydelor.challenge.addressBook.IndexBar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.cydelor.challenge.addressBook.IndexBar.bean.SimpleFriendBean;
import com.cydelor.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The A-Z side bar of the address book. setSourceData sorts the given list in place by index tag
 * (A to Z, then "#"), so the rows, the titles and the bar that share that list agree. Touching a
 * letter shows it in the pressed index view and scrolls the list to the first friend with that tag.
 */
public class IndexBar extends View {

    /**
     * This fixed order is used both for the bar and for the sort: a tag's position here is its
     * sort key, which is why "#" comes after Z.
     */
    private static final List<String> ALL_INDEXES = Arrays.asList(
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", SimpleFriendBean.OTHER_TAG);

    private static final int NORMAL_COLOR = Color.parseColor("#999999");
    private static final int SELECTED_COLOR = Color.parseColor("#FF4E6E");

    /**
     * These are the letters currently drawn. The list starts full, so the bar draws before any
     * setter runs.
     */
    private final List<String> indexes = new ArrayList<>(ALL_INDEXES);
    /**
     * The list is kept by reference, and setSourceData sorts this same list in place.
     */
    private List<? extends SimpleFriendBean> sourceData;
    /**
     * True: only the tags found in the data are listed. False: the whole A-Z and "#".
     */
    private boolean needRealIndex;
    private TextView pressedIndexView;
    private LinearLayoutManager layoutManager;
    /**
     * This is an index into indexes, and -1 means none. It is reset whenever indexes is rebuilt,
     * because an old position could point at a different letter.
     */
    private int selectedPosition = -1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This caps a cell's height. With few letters the cells stay this tall and the column is
     * centred instead of stretched.
     */
    private final int maxCellHeight;

    public IndexBar(Context context) {
        this(context, null);
    }

    public IndexBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Centre alignment makes the x given to drawText the middle of each letter.
        paint.setTextSize(DisplayUtils.spToPx(context, 11));
        paint.setTextAlign(Paint.Align.CENTER);
        maxCellHeight = DisplayUtils.dpToPx(context, 18);
    }

    public IndexBar setPressedIndexView(TextView pressedIndexView) {
        this.pressedIndexView = pressedIndexView;
        return this;
    }

    public IndexBar setNeedRealIndex(boolean needRealIndex) {
        this.needRealIndex = needRealIndex;
        // The bar is rebuilt at once, so switching to a real index uses data that was set earlier.
        buildIndexes();
        return this;
    }

    public IndexBar setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        return this;
    }

    public IndexBar setSourceData(List<? extends SimpleFriendBean> sourceData) {
        this.sourceData = sourceData;
        if (sourceData != null) {
            // Sorting before buildIndexes makes the real index collect tags in bar order, because
            // each tag first appears in A to Z, then "#" order.
            sortByTag(sourceData);
        }
        buildIndexes();
        return this;
    }

    /**
     * Highlights the index at this position of the bar; -1 highlights none.
     */
    public void setSelectedPosition(int position) {
        // This skips the redraw when nothing changed, which is the case for most ACTION_MOVE
        // events inside one cell.
        if (position != selectedPosition) {
            selectedPosition = position;
            invalidate();
        }
    }

    /**
     * The position of the tag in the bar, or -1 when the bar does not list it.
     */
    public int getIndexPosition(String tag) {
        return indexes.indexOf(tag);
    }

    private static <T extends SimpleFriendBean> void sortByTag(List<T> data) {
        Collections.sort(data, new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                // Both positions are within 0 to 26, so the subtraction cannot overflow. Example:
                // "Bob" (B, 1) against "alice" (A, 0) gives 1, so alice sorts first.
                int byTag = ALL_INDEXES.indexOf(a.getIndexTag()) - ALL_INDEXES.indexOf(b.getIndexTag());
                if (byTag != 0) {
                    return byTag;
                }
                // Within one tag, names compare ignoring case. A null name counts as empty, and
                // since such a name also gets the "#" tag, it leads that group.
                String nameA = a.userName == null ? "" : a.userName;
                String nameB = b.userName == null ? "" : b.userName;
                return nameA.compareToIgnoreCase(nameB);
            }
        });
    }

    private void buildIndexes() {
        indexes.clear();
        if (needRealIndex && sourceData != null) {
            for (SimpleFriendBean bean : sourceData) {
                String tag = bean.getIndexTag();
                // contains keeps each tag once. Because the data is sorted, the tags arrive
                // grouped and in bar order.
                if (!indexes.contains(tag)) {
                    indexes.add(tag);
                }
            }
        } else {
            indexes.addAll(ALL_INDEXES);
        }
        selectedPosition = -1;
        invalidate();
    }

    private int getCellHeight() {
        if (indexes.isEmpty()) {
            return 0;
        }
        // Example: a padded height of 540 with 27 letters gives 540 / 27 = 20, and maxCellHeight
        // replaces it when maxCellHeight is smaller. The result is 0 before layout, when the
        // height is 0.
        return Math.min(maxCellHeight, (getHeight() - getPaddingTop() - getPaddingBottom()) / indexes.size());
    }

    private int getListTop() {
        // Half of the height left over below the column goes above it, so the column sits
        // vertically centred.
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - getCellHeight() * indexes.size()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int cellHeight = getCellHeight();
        // There is nothing to draw before layout, with no letters, or when the height is smaller
        // than the letter count.
        if (cellHeight <= 0) {
            return;
        }
        int top = getListTop();
        Paint.FontMetrics fm = paint.getFontMetrics();
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        for (int i = 0; i < indexes.size(); i++) {
            paint.setColor(i == selectedPosition ? SELECTED_COLOR : NORMAL_COLOR);
            // ascent is negative and descent positive, so subtracting their mean puts the middle
            // of the glyph on the centre of the cell.
            float baseline = top + cellHeight * i + cellHeight / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(indexes.get(i), centerX, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int cellHeight = getCellHeight();
        if (cellHeight <= 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Example: with cellHeight 20 and a list top of 30, y = 75 gives (75 - 30) / 20 =
                // 2, which is the third letter.
                int position = (int) ((event.getY() - getListTop()) / cellHeight);
                // Clamping means a touch above or below the column, or a drag off the view, still
                // picks the first or last letter.
                position = Math.max(0, Math.min(indexes.size() - 1, position));
                String tag = indexes.get(position);
                setSelectedPosition(position);
                if (pressedIndexView != null) {
                    pressedIndexView.setText(tag);
                    pressedIndexView.setVisibility(View.VISIBLE);
                }
                scrollToTag(tag);
                // Returning true on ACTION_DOWN is what makes the view receive the MOVE and UP
                // events that follow.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedIndexView != null) {
                    // Only the pressed view is hidden here; the highlight stays on the last letter
                    // touched.
                    pressedIndexView.setVisibility(View.GONE);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void scrollToTag(String tag) {
        if (layoutManager == null || sourceData == null) {
            return;
        }
        // The first row with the tag is the head of its group, because the data was sorted. A tag
        // with no rows, which the full A to Z bar can show, scrolls nowhere.
        for (int i = 0; i < sourceData.size(); i++) {
            if (tag.equals(sourceData.get(i).getIndexTag())) {
                // An offset of 0 puts that row at the top of the list.
                layoutManager.scrollToPositionWithOffset(i, 0);
                return;
            }
        }
    }
}
