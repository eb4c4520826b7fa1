/*
 * One pixel offset is the wheel's whole scroll state: the middle row's index and every drawn row
 * follow from offset and itemHeight. Dragging changes offset directly, and a fling runs through
 * the OverScroller. computeScroll chains the end of a fling into settle, and the end of a settle
 * into onSelected, which snaps the offset and calls the listener only when the index changed.
 * setTextSize ties itemHeight to the text size while keeping the current item. setCurrentItem
 * jumps without any callback.
 */
package com.cydelor.challenge.widget.wheelview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.core.view.ViewCompat;

import com.cydelor.challenge.widget.wheelview.adapter.WheelAdapter;

/**
 * A vertical wheel that shows the items of its WheelAdapter, the selected one in the middle row.
 * Dragging or flinging scrolls it; when it comes to rest on an item, that index is reported to
 * the OnItemSelectedListener. Cyclic wheels wrap around from the last item to the first.
 */
public class WheelView extends View {

    public enum DividerType {
        FILL, NONE
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    /**
     * Rows the default height holds. onDraw covers one extra row beyond each edge, so rows that
     * are only partly visible still appear.
     */
    private static final int VISIBLE_ITEMS = 5;
    /**
     * itemHeight is the text size times this factor. For example, 18 sp at density 2 is 36 px,
     * which gives (int) 79.2 = 79 px per row.
     */
    private static final float LINE_SPACING = 2.2f;

    private WheelAdapter adapter;
    private OnItemSelectedListener listener;
    private boolean cyclic;
    private String label;
    private boolean centerLabel = true;
    private DividerType dividerType = DividerType.FILL;

    private final Paint paintCenter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintDivider = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int itemHeight;

    /**
     * scroll offset in pixels: offset / itemHeight is the index in the middle row
     */
    private int offset;
    /**
     * Index last set or reported. onSelected compares against it, so settling back onto the same
     * item does not call the listener again.
     */
    private int selectedIndex = -1;
    private final OverScroller scroller;
    /**
     * Tells computeScroll that the scroller is running a fling, whose end must start a settle.
     */
    private boolean flinging;
    /**
     * Tells computeScroll that the scroller is running a settle, whose end reports the selection.
     */
    private boolean settling;
    private VelocityTracker velocityTracker;
    private float lastY;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        paintCenter.setTextAlign(Paint.Align.CENTER);
        paintOuter.setTextAlign(Paint.Align.CENTER);
        paintCenter.setColor(0xFF2A2A2A);
        paintOuter.setColor(0xFFA8A8A8);
        paintDivider.setColor(0xFFD5D5D5);
        setTextSize(18);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Resets the wheel to the first item without calling the listener.
        setCurrentItem(0);
        requestLayout();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    /**
     * true: the label is drawn once, beside the middle row; false: after every item
     */
    public void isCenterLabel(boolean centerLabel) {
        this.centerLabel = centerLabel;
        invalidate();
    }

    /**
     * size in sp
     */
    public void setTextSize(float size) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        paintCenter.setTextSize(px);
        paintOuter.setTextSize(px);
        // The index is read with the old itemHeight and the offset rebuilt with the new one, so
        // the same item stays in the middle. In the constructor, with no adapter, this gives 0.
        int index = getCurrentItem();
        itemHeight = (int) (px * LINE_SPACING);
        offset = index * itemHeight;
        requestLayout();
    }

    public void setTextColorCenter(int color) {
        paintCenter.setColor(color);
        invalidate();
    }

    public void setTextColorOut(int color) {
        paintOuter.setColor(color);
        invalidate();
    }

    public void setDividerColor(int color) {
        paintDivider.setColor(color);
        invalidate();
    }

    public void setDividerType(DividerType dividerType) {
        this.dividerType = dividerType;
        invalidate();
    }

    private int getCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    public void setCurrentItem(int index) {
        // Stops any animation and clears both flags, so an interrupted fling or settle never
        // reports a selection afterwards.
        scroller.forceFinished(true);
        flinging = false;
        settling = false;
        int count = getCount();
        // Clamped to 0..count-1 even for cyclic wheels. An empty adapter gives 0.
        index = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
        offset = index * itemHeight;
        selectedIndex = index;
        invalidate();
    }

    public int getCurrentItem() {
        int count = getCount();
        if (count == 0 || itemHeight == 0) {
            return 0;
        }
        // Rounds to the nearest row. Cyclic wheels wrap: with offset -79, itemHeight 79 and 10
        // items, the index is -1, which becomes 9. Other wheels clamp instead.
        int index = Math.round((float) offset / itemHeight);
        return cyclic ? Math.floorMod(index, count) : Math.max(0, Math.min(index, count - 1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The default height fits five rows; resolveSize respects exact and at-most constraints
        // from the parent.
        int height = resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count == 0 || itemHeight == 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        if (dividerType != DividerType.NONE) {
            canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paintDivider);
            canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paintDivider);
        }
        boolean hasLabel = label != null && !label.isEmpty();
        // Example: offset 237 and itemHeight 79 put row 3 in the middle, so first = 3 - 2 - 1 = 0,
        // last = 7, and rows 0..7 are drawn.
        int first = (int) Math.floor((float) offset / itemHeight) - VISIBLE_ITEMS / 2 - 1;
        int last = first + VISIBLE_ITEMS + 2;
        for (int i = first; i <= last; i++) {
            // Cyclic wheels map any row number into the adapter's range. Other wheels skip rows
            // before the first or after the last item.
            int index = cyclic ? Math.floorMod(i, count) : i;
            if (index < 0 || index >= count) {
                continue;
            }
            // Row i sits i rows below the top of the list, shifted up by offset, so the row at
            // offset / itemHeight lands on centerY.
            float itemCenterY = centerY + i * itemHeight - offset;
            boolean center = Math.abs(itemCenterY - centerY) < itemHeight / 2f;
            Paint paint = center ? paintCenter : paintOuter;
            String text = String.valueOf(adapter.getItem(index));
            if (hasLabel && !centerLabel) {
                text = text + label;
            }
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // ascent is negative, so this baseline centres the glyphs vertically on the row.
            float baseline = itemCenterY - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(text, centerX, baseline, paint);
        }
        if (hasLabel && centerLabel) {
            Paint.FontMetrics metrics = paintCenter.getFontMetrics();
            float baseline = centerY - (metrics.ascent + metrics.descent) / 2f;
            String text = String.valueOf(adapter.getItem(getCurrentItem()));
            // The paint centres text on x, so placing the label's centre half the item's width
            // plus half its own width right of centre puts it just after the current item.
            float x = centerX + paintCenter.measureText(text) / 2f + paintCenter.measureText(label) / 2f;
            canvas.drawText(label, x, baseline, paintCenter);
        }
    }

    private int minOffset() {
        // Cyclic offsets may run to half the int range either way, so offset plus a drag step
        // cannot overflow.
        return cyclic ? Integer.MIN_VALUE / 2 : 0;
    }

    private int maxOffset() {
        // Non-cyclic range ends at the last item's offset: 10 items of 79 px give 711.
        return cyclic ? Integer.MAX_VALUE / 2 : Math.max(0, getCount() - 1) * itemHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                flinging = false;
                settling = false;
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up (lastY greater than the new y) raises offset and brings
                // later items to the middle.
                offset = Math.max(minOffset(), Math.min(maxOffset(), offset + (int) (lastY - event.getY())));
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocityY = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocityY) > minFlingVelocity) {
                    flinging = true;
                    // The velocity is negated because a finger moving up has to raise offset. The
                    // fling is bounded by the same range as dragging.
                    scroller.fling(0, offset, 0, -velocityY, 0, 0, minOffset(), maxOffset());
                    ViewCompat.postInvalidateOnAnimation(this);
                } else {
                    settle();
                }
                break;
        }
        return true;
    }

    /**
     * scrolls to the nearest item; reaching it reports the selection
     */
    private void settle() {
        // Example: offset 250 with itemHeight 79 gives round(3.16) = 3, a target of 237, and a
        // scroll of -13 px over 200 ms.
        int target = Math.round((float) offset / itemHeight) * itemHeight;
        settling = true;
        scroller.startScroll(0, offset, 0, target - offset, 200);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrY();
            ViewCompat.postInvalidateOnAnimation(this);
        } else if (flinging) {
            // a fling comes to rest anywhere, then settles on the nearest item
            flinging = false;
            settle();
        } else if (settling) {
            settling = false;
            // Uses the exact settle target, so the snapped offset is a whole multiple of
            // itemHeight.
            offset = scroller.getFinalY();
            onSelected();
        }
    }

    private void onSelected() {
        int index = getCurrentItem();
        // a cyclic wheel's offset goes back into the first lap, so it stays far from its bounds
        offset = index * itemHeight;
        invalidate();
        if (index != selectedIndex) {
            selectedIndex = index;
            if (listener != null) {
                listener.onItemSelected(index);
            }
        }
    }
}
