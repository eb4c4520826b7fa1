package com.cydelor.challenge.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cydelor.challenge.R;

/**
 * A novice-guide bubble: a text in a rounded gradient box with an arrow on top pointing at the
 * anchor. A tap on it dismisses it. Set up by chained calls, then shown with one of the showAt
 * methods.
 */
public class GuidePopup extends PopupWindow {

    private final TriangleView arrowView;
    private final TextView textView;
    private int offsetX;
    private int offsetY;
    private int arrowOffsetX;
    private int arrowOffsetY;

    public GuidePopup(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        arrowView = new TriangleView(context);
        content.addView(arrowView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        textView = new TextView(context);
        int padding = (int) (12 * density + 0.5f);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(ContextCompat.getColor(context, R.color.text_color_white));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                ContextCompat.getColor(context, R.color.sc_gift_start_color),
                ContextCompat.getColor(context, R.color.sc_gift_end_color)});
        background.setCornerRadius(8 * density);
        textView.setBackground(background);
        content.addView(textView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    public GuidePopup setTextRes(int resId) {
        textView.setText(resId);
        return this;
    }

    /**
     * The popup's top-left corner on screen, used by {@link #showAt(View)}; with
     * {@link #showAt(View, int)} only y applies, as the distance below the anchor.
     */
    public GuidePopup setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        return this;
    }

    /**
     * Where the arrow's left edge lies, measured from the anchor's left edge (x), and its distance
     * above the text (y).
     */
    public GuidePopup setArrowOffset(int x, int y) {
        arrowOffsetX = x;
        arrowOffsetY = y;
        return this;
    }

    public GuidePopup withDismissListener(PopupWindow.OnDismissListener listener) {
        setOnDismissListener(listener);
        return this;
    }

    /**
     * Shows the popup at the screen position given by {@link #setOffset}.
     */
    public void showAt(View anchor) {
        placeArrow(anchor, offsetX);
        showAtLocation(anchor, Gravity.TOP | Gravity.START, offsetX, offsetY);
    }

    /**
     * Shows the popup below the anchor, aligned with it by the horizontal gravity: START,
     * CENTER_HORIZONTAL or END.
     */
    public void showAt(View anchor, int gravity) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int width = measureContent(anchor);
        int x;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                x = (anchor.getWidth() - width) / 2;
                break;
            case Gravity.RIGHT: // END masks to RIGHT
                x = anchor.getWidth() - width;
                break;
            default:
                x = 0;
                break;
        }
        placeArrow(anchor, location[0] + x);
        showAsDropDown(anchor, x, offsetY);
    }

    /**
     * Puts the arrow at the arrow offset from the anchor's left edge, for a popup whose left edge
     * is at popupLeft on screen, keeping it inside the popup.
     */
    private void placeArrow(View anchor, int popupLeft) {
        int width = measureContent(anchor);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) arrowView.getLayoutParams();
        int margin = location[0] + arrowOffsetX - popupLeft;
        params.leftMargin = Math.max(0, Math.min(margin, width - arrowView.getMeasuredWidth()));
        params.bottomMargin = arrowOffsetY;
        arrowView.setLayoutParams(params);
    }

    private int measureContent(View anchor) {
        int screenWidth = anchor.getResources().getDisplayMetrics().widthPixels;
        getContentView().measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return getContentView().getMeasuredWidth();
    }
}
