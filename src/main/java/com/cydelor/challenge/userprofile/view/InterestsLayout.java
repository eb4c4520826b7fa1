/*
 * Shows a list of interest strings as chips in wrapping left-to-right rows, or a single hint line
 * when none qualifies. setTextList filters the strings, rebuilds the children and counts the real
 * chips in tagCount, then posts layoutInterests so it runs on a later turn of the message queue
 * and reads the chips' laid-out widths. layoutInterests positions each child by x and y and sets
 * this view's height from the number of rows.
 */
package com.cydelor.challenge.userprofile.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class InterestsLayout extends RelativeLayout {

    private final List<TextView> interestViews = new ArrayList<>();
    /**
     * The number of real interest chips; unlike interestViews.size() it excludes the hint, so 0
     * means there is nothing to show.
     */
    private int tagCount = 0;

    public InterestsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextList(List<String> textList, List<Integer> tagStatus) {
        removeAllViews();
        interestViews.clear();
        tagCount = 0;
        if (textList != null) {
            for (int i = 0; i < textList.size(); i++) {
                // Empty or null strings are never shown.
                if (TextUtils.isEmpty(textList.get(i))) {
                    continue;
                }
                // A non-null status list must match textList in size, or every entry is skipped;
                // when the sizes match, only entries with status 0 are shown, e.g. texts [a, b, c]
                // with status [0, 1, 0] show a and c. A null status list shows every non-empty
                // text.
                if (tagStatus != null && (textList.size() != tagStatus.size() || tagStatus.get(i)
                        != 0)) {
                    continue;
                }
                TextView interestView = createInterestView(textList.get(i));
                interestViews.add(interestView);
                addView(interestView);
                tagCount++;
            }
        }

        // With no chips, the hint is added but tagCount stays 0.
        if (interestViews.size() == 0) {
            TextView textView = createHintView();
            interestViews.add(textView);
            addView(textView);
        }

        post(new Runnable() {
            @Override
            public void run() {
                layoutInterests();
            }
        });
    }

    public int getTagCount() {
        return tagCount;
    }

    private TextView createInterestView(String text) {
        TextView textView = new TextView(getContext());
        textView.setPadding(DisplayUtils.dpToPx(getContext(), 10.0F),
                DisplayUtils.dpToPx(getContext(), 8.0F),
                DisplayUtils.dpToPx(getContext(), 10.0F),
                DisplayUtils.dpToPx(getContext(), 8.0F));
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setBackgroundResource(R.drawable.shape_interests_bg);
        textView.setTextColor(Color.parseColor("#FFFF3A6F"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setText(text);
        return textView;
    }

    private TextView createHintView() {
        TextView textView = new TextView(getContext());
        textView.setPadding(DisplayUtils.dpToPx(getContext(), 0.0F),
                DisplayUtils.dpToPx(getContext(), 6.0F),
                DisplayUtils.dpToPx(getContext(), 0.0F),
                DisplayUtils.dpToPx(getContext(), 6.0F));
        textView.setTextColor(getResources().getColor(R.color.profile_text_color_hint));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        textView.setText(R.string.profile_interest_hint);
        return textView;
    }

    // Positions the interest tags in wrapping rows of fixed height.
    private void layoutInterests() {
        final int totalWidth = getMeasuredWidth();
        if (totalWidth == 0) {
            return;
        }
        int padding = DisplayUtils.dpToPx(getContext(), 8.0F);
        int itemTop = 0;
        // Rows are spaced by a fixed 32 dp rather than by the chips' measured heights.
        int itemHeight = DisplayUtils.dpToPx(getContext(), 32.0F);
        int itemLeft = 0;

        for (TextView view : interestViews) {
            // Example at density 1 with width 300 and 140 px chips: they sit at x 0 and 148, and
            // the cursor reaches 296; since 296 + 140 > 300, the third chip starts row two at top
            // 8 + 32 = 40.
            if (itemLeft + view.getWidth() > totalWidth) {
                itemTop = itemTop + padding + itemHeight;
                itemLeft = 0;
            }
            view.setX(itemLeft);
            view.setY(itemTop);
            itemLeft = itemLeft + view.getWidth() + padding;
        }
        // The height is the last row's top plus 40 dp, e.g. two rows at density 1 give 40 + 40 =
        // 80 px.
        getLayoutParams().height = itemTop + DisplayUtils.dpToPx(getContext(), 40.0F);
        requestLayout();
    }
}
