/*
 * Draws a left-to-right row of small dot views, one per page, with one dot shown in the selected
 * drawable. init builds the two oval drawables from the attributes. setSize then rebuilds the dots
 * with the first one selected, and setIndex repaints them for a new position. hideSingleDot must
 * be set before setSize to take effect.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cydelor.challenge.R;
import com.cydelor.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class TabIndicator extends LinearLayout {

    protected Drawable selectedDrawable;
    protected Drawable normalDrawable;
    /**
     * Holds the dot views in order, so a list index equals the dot's position.
     */
    private List<View> dots;
    private int dotSize;
    /**
     * Half of the margin attribute, applied on each side, so neighbouring dots are the full margin
     * apart: the 4 dp default gives 2 dp per side and 4 dp between dots.
     */
    private int dotMargin;
    private boolean hideSingleDot;
    private Context context;

    public TabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TabIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        dots = new ArrayList<>();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TabIndicator, 0, 0);
        dotSize = (int) typedArray.getDimension(R.styleable.TabIndicator_indicatorSize, DisplayUtils.dp2px(context, 8.0F));
        dotMargin = (int) typedArray.getDimension(R.styleable.TabIndicator_indicatorMargin, DisplayUtils.dp2px(context, 4.0F)) / 2;
        int colorSelect = typedArray.getColor(R.styleable.TabIndicator_indicatorColorSelect, Color.WHITE);
        int colorNormal = typedArray.getColor(R.styleable.TabIndicator_indicatorColorNormal, Color.GRAY);
        typedArray.recycle();
        setMinimumHeight(dotSize);
        setOrientation(LinearLayout.HORIZONTAL);
        // Layout direction is forced left-to-right on API 17 and up, so dot 0 stays leftmost in
        // right-to-left locales.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        if (selectedDrawable == null) {
            GradientDrawable selectDot = new GradientDrawable();
            selectDot.setShape(GradientDrawable.OVAL);
            selectDot.setColor(colorSelect);
            selectDot.setSize(dotSize, dotSize);
            // Each dot drawable is a dotSize × dotSize oval in a single-layer LayerDrawable; the
            // same instance becomes the background of every dot that uses it.
            selectedDrawable = new LayerDrawable(new Drawable[] {selectDot});
        }
        if (normalDrawable == null) {
            GradientDrawable normalDot = new GradientDrawable();
            normalDot.setShape(GradientDrawable.OVAL);
            normalDot.setColor(colorNormal);
            normalDot.setSize(dotSize, dotSize);
            normalDrawable = new LayerDrawable(new Drawable[] {normalDot});
        }
    }

    public void setHideSingleDot(boolean hide) {
        hideSingleDot = hide;
    }

    public void setIndex(int index) {
        // An index outside 0..size-1 leaves every dot in the normal drawable.
        for (int i = 0; i < dots.size(); i++) {
            dots.get(i).setBackgroundDrawable(i == index ? selectedDrawable : normalDrawable);
        }
    }

    public void setSize(int size) {
        dots.clear();
        removeAllViews();
        // Negative sizes, and a size of 1 with hideSingleDot set, end with no dots, so getSize
        // then returns 0.
        if (size < 0 || (size == 1 && hideSingleDot)) {
            return;
        }
        for (int i = 0; i < size; i++) {
            View dot = new View(context);
            dot.setBackgroundDrawable(i == 0 ? selectedDrawable : normalDrawable);
            LayoutParams params = new LayoutParams(dotSize, dotSize);
            params.setMargins(dotMargin, 0, dotMargin, 0);
            dot.setLayoutParams(params);
            dots.add(dot);
            addView(dot);
        }
    }

    public int getSize() {
        return dots.size();
    }
}
