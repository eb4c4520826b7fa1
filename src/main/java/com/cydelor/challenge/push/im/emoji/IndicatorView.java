/*
 * A horizontal row of page dots that mirrors a count and a current page. setSize adds or removes
 * dots at the end until the count matches, then resets the highlight to the first dot. setIndex
 * gives the dot at the page the pressed drawable and all others the normal one. The dots list and
 * the child views stay in the same order.
 */
package com.cydelor.challenge.push.im.emoji;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydelor.challenge.R;
import com.cydelor.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class IndicatorView extends LinearLayout {
    final List<ImageView> dots;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dots = new ArrayList<>();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Left-to-right is forced so dot 0 stays leftmost under right-to-left locales.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayoutDirection(LAYOUT_DIRECTION_LTR);
        }
    }

    public void setSize(int count) {
        if (count <= 0) {
            // clear
            dots.clear();
            removeAllViews();
            return;
        }
        // Add
        while (dots.size() < count) {
            ImageView v = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(getContext(), 8f), DisplayUtils.dpToPx(getContext(), 8f));
            params.setMargins(DisplayUtils.dpToPx(getContext(), 3f), 0, DisplayUtils.dpToPx(getContext(), 3f), 0);
            v.setLayoutParams(params);
            dots.add(v);
            addView(v);
        }
        // Remove
        while (dots.size() > count) {
            int index = dots.size() - 1;
            removeView(dots.get(index));
            dots.remove(index);
        }
        // The highlight always returns to the first dot here, so showing another page needs a
        // later setIndex.
        setIndex(0);
    }

    /**
     * A page outside 0 to size-1 leaves every dot normal.
     */
    public void setIndex(int page) {
        for (int i = 0; i < dots.size(); ++i) {
            if (i == page) {
                dots.get(i).setImageResource(R.drawable.shape_indicator_dot_press);
            } else {
                dots.get(i).setImageResource(R.drawable.shape_indicator_dot_normal);
            }
        }
    }
}
