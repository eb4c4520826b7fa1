/*
 * ListView that measures itself as if it had unlimited height, so it lays out every row and takes
 * their full height instead of scrolling on its own.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewNestedWithinScrollView extends ListView {

    public ListViewNestedWithinScrollView(Context context) {
        super(context);
    }

    public ListViewNestedWithinScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewNestedWithinScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The shift keeps the size inside the bits MeasureSpec leaves for size, because the top
        // two bits hold the mode; AT_MOST lets the list take only the height its rows need.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
