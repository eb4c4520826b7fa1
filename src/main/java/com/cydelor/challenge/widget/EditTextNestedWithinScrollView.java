package com.cydelor.challenge.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.cydelor.common.utils.ClickUtils;

/**
 * A subclass of EditText that ensures that any scrolling within
 * the view will not trigger any ancestor touch handling.
 */
public class EditTextNestedWithinScrollView extends AppCompatEditText {

    public EditTextNestedWithinScrollView(final Context context) {
        super(context);
    }

    public EditTextNestedWithinScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextNestedWithinScrollView(final Context context, final AttributeSet attrs,
                                          final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // The view claims the gesture from scrolling ancestors only when the text overflows; the
        // claim is released on ACTION_UP.
        if (isScrollable()) {

            /**
             * This tells the parent view to not intercept the touch event.
             */
            getParent().requestDisallowInterceptTouchEvent(true);

            /**
             * If the touch is an UP event, reset the flag.
             */
            if (event.getAction() == MotionEvent.ACTION_UP) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_CANCEL:
                break;

            // Falls through to default. The superclass clicks on all other taps.
            case MotionEvent.ACTION_UP:
                if (ClickUtils.isFocusTakingTap(this)) {
                    performClick();
                }

            default:
                break;

        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // A NullPointerException from the click path is reported as not handled instead of
        // propagating.
        try {
            return super.performClick();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Check if the view can be scrolled.
     *
     * @return true if view can be scrolled, false otherwise.
     */
    private boolean isScrollable() {

        final int offset = getScrollY();

        // Needs a laid-out view, since getLayout() is used. For example, a 300 px text layout in a
        // 200 px view with 10 px paddings top and bottom gives a range of 120.
        final int range =
                getLayout().getHeight() - (getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom());

        if (range == 0) {
            return false;
        }

        // With a negative range (text shorter than the view) and an offset of 0, this yields
        // false.
        return (offset > 0 || offset < range - 1);
    }
}
