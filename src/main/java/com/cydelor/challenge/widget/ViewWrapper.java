package com.cydelor.challenge.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Gives a view a "width" property, so an ObjectAnimator can animate its layout width.
 */
public class ViewWrapper {

    private final View target;

    public ViewWrapper(View target) {
        this.target = target;
    }

    public int getWidth() {
        return target.getLayoutParams().width;
    }

    public void setWidth(int width) {
        ViewGroup.LayoutParams params = target.getLayoutParams();
        params.width = width;
        target.setLayoutParams(params);
    }
}
