package com.cydelor.challenge.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A wrap-content popup with a transparent background, shown next to an anchor view: centred
 * below it ({@link #showAt}, moved above by the system when there is no room below), centred above
 * it ({@link #show}), or above it at the screen's end edge ({@link #showAtAnchor}).
 * Subclasses set the content view and read {@link #anchorView} to point at the anchor.
 */
public class BannerPopupWindow extends PopupWindow {

    protected Context context;
    /**
     * The view the popup was last shown at; null before the first show.
     */
    protected View anchorView;
    /**
     * Extra vertical distance in px, added to the position the show methods work out.
     */
    private int offset;

    public BannerPopupWindow(Context context) {
        super(context);
        this.context = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Shows the popup above the anchor, centred on it.
     */
    public void show(View anchor) {
        anchorView = anchor;
        int[] size = measureContent(anchor);
        showAsDropDown(anchor, (anchor.getWidth() - size[0]) / 2, -(anchor.getHeight() + size[1]) + offset);
    }

    /**
     * Shows the popup below the anchor, centred on it.
     */
    public void showAt(View anchor) {
        anchorView = anchor;
        int[] size = measureContent(anchor);
        showAsDropDown(anchor, (anchor.getWidth() - size[0]) / 2, offset);
    }

    /**
     * Shows the popup above the anchor, against the end edge of the screen.
     */
    public void showAtAnchor(View anchor) {
        anchorView = anchor;
        int[] size = measureContent(anchor);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        showAtLocation(anchor, Gravity.TOP | Gravity.END, 0, location[1] - size[1] + offset);
    }

    /**
     * Width and height of the content, measured against the anchor's screen width; a
     * MATCH_PARENT popup takes the whole width.
     */
    private int[] measureContent(View anchor) {
        View content = getContentView();
        int screenWidth = anchor.getResources().getDisplayMetrics().widthPixels;
        if (getWidth() == ViewGroup.LayoutParams.MATCH_PARENT) {
            content.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        } else {
            content.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        return new int[]{content.getMeasuredWidth(), content.getMeasuredHeight()};
    }
}
