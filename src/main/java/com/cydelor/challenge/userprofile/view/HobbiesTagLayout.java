/*
 * Shows the selected tags of one hobby category as rounded colored chips, or a single hint line
 * when none is selected, and positions them by hand in wrapping rows. setTextList rebuilds the
 * child TextViews, translating each tag through HobbyTagHelper's map for the category, then posts
 * layoutTags so positioning runs on a later turn of the message queue and reads the chips'
 * laid-out sizes. layoutTags sets each chip's x and y, then resizes this view's height to fit the
 * rows. The reverse flag, inverted again under a right-to-left default locale, makes rows fill
 * from the right edge, and it must be set before the posted layout runs.
 */
package com.cydelor.challenge.userprofile.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.text.TextUtilsCompat;

import com.cydelor.challenge.R;
import com.cydelor.challenge.user.Hobbies;
import com.cydelor.challenge.util.HobbyTagHelper;
import com.cydelor.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class HobbiesTagLayout extends RelativeLayout {

    private boolean layoutReverse;
    /**
     * Children in display order; layoutTags positions exactly these, and getTagCount counts them,
     * including the hint placeholder.
     */
    private final List<TextView> tagViews = new ArrayList<>();
    /**
     * Chip background colors from sc_hobbies_color, indexed by category id minus one.
     */
    private int[] colors;
    /**
     * True when the default locale lays text out right to left; it is computed only on API 17 and
     * up and otherwise stays false.
     */
    private boolean isRtl;

    public HobbiesTagLayout(Context context) {
        super(context);
        init();
    }

    public HobbiesTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HobbiesTagLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        colors = getResources().getIntArray(R.array.sc_hobbies_color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int directionality = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault());
            isRtl = (directionality == LAYOUT_DIRECTION_RTL);
        }
    }

    public void setLayoutReverse(boolean layoutReverse) {
        this.layoutReverse = layoutReverse;
        // In a right-to-left locale the requested direction is inverted, so a caller asking for
        // reverse gets rows that fill from the left.
        if (isRtl) {
            this.layoutReverse = !this.layoutReverse;
        }
    }

    public void setTextList(Hobbies item, int position) {
        removeAllViews();
        tagViews.clear();
        // Maps the stored tag text to its display text for this category position.
        HashMap<String, String> tagMap = HobbyTagHelper.getInstance().getTagMap(getContext(),
                position);

        if (item != null) {
            if (item.mTagsList != null && item.mTagsList.size() > 0) {
                for (int i = 0; i < item.mTagsList.size(); i++) {
                    if (!item.mTagsList.get(i).selected) {
                        continue;
                    }
                    String tag = item.mTagsList.get(i).tag;
                    int colorPosition = item.id - 1;
                    // Tags that are absent from the map, or that map to empty text, keep their
                    // stored text.
                    if (tagMap.containsKey(tag)) {
                        String localedTag = tagMap.get(tag);
                        if (!TextUtils.isEmpty(localedTag)) {
                            tag = localedTag;
                        }
                    }
                    TextView textView = createTagView(tag, colorPosition);
                    tagViews.add(textView);
                    addView(textView);
                }
            }

            // With no selected tags, one hint placeholder takes their place, so getTagCount
            // returns 1 rather than 0; a null item leaves the layout empty.
            if (tagViews.size() == 0) {
                TextView hintTextView = createPlaceholderView(
                        HobbyTagHelper.getInstance().getCategoryHint(getContext(),
                                item.id - 1));
                tagViews.add(hintTextView);
                addView(hintTextView);
            }
        }
        // Posted rather than called directly because the new chips have no width or height until a
        // layout pass has run.
        post(new Runnable() {
            @Override
            public void run() {
                layoutTags();
            }
        });

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public int getTagCount() {
        return tagViews.size();
    }

    private TextView createTagView(String content, int position) {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Chips get 8 dp side padding and a fixed 24 dp height.
        textView.setPadding(DisplayUtils.dpToPx(getContext(), 8.0F), 0,
                DisplayUtils.dpToPx(getContext(), 8.0F), 0);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                DisplayUtils.dpToPx(getContext(), 24.0F));
        textView.setLayoutParams(layoutParams);
        // The corner radius is read as a dimension already converted to pixels.
        textView.setBackgroundDrawable(createCornerBackground(
                getResources().getDimension(R.dimen.sc_hobbies_tag_corner), colors[position]));
        textView.setTextColor(Color.parseColor("#FF333333"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setText(content);
        return textView;
    }

    private TextView createPlaceholderView(String categoryHint) {
        TextView textView = new TextView(getContext());
        textView.setTextColor(Color.parseColor("#FF999999"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setText(categoryHint);
        return textView;
    }

    public Drawable createCornerBackground(float dimension, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dimension);
        drawable.setColor(color);
        return drawable;
    }

    // Positions the tags in wrapping rows, right to left when reversed.
    private void layoutTags() {
        final int totalWidth = getMeasuredWidth();
        // Before this view has been measured its width is 0, and nothing is positioned or resized.
        if (totalWidth == 0) {
            return;
        }
        int padding = DisplayUtils.dpToPx(getContext(), 8.0F);
        int itemTop = 0;
        // Row height is taken from the first chip and later closes the last row in the height
        // calculation.
        int firstItemHeight = 0;

        int itemLeft = 0;
        if (layoutReverse) {
            // In reverse mode the cursor starts at the right edge and moves left.
            itemLeft = totalWidth;
        }

        for (int i = 0; i < tagViews.size(); i++) {
            TextView view = tagViews.get(i);
            int itemHeight = view.getHeight();
            int itemWidth = view.getWidth();
            if (i == 0) {
                firstItemHeight = itemHeight;
            }
            if (layoutReverse) {
                // A chip that would cross the left edge starts a new row. Example with width 300,
                // 120 px chips and an 8 px gap: the first chip sits at x 180 and the cursor moves
                // to 172, the second sits at 52 with the cursor at 44, and the third, since 44 -
                // 120 < 0, opens the next row at x 180.
                if (itemLeft - itemWidth < 0) {
                    itemTop = itemTop + padding + itemHeight;
                    itemLeft = totalWidth;
                }
                itemLeft = itemLeft - itemWidth;
                view.setX(itemLeft);
                view.setY(itemTop);
                itemLeft = itemLeft - padding;
            } else {
                // A chip that would pass the right edge moves to the next row at x 0.
                if (itemLeft + itemWidth > totalWidth) {
                    itemTop = itemTop + padding + itemHeight;
                    itemLeft = 0;
                }
                view.setX(itemLeft);
                view.setY(itemTop);
                itemLeft = itemLeft + itemWidth + padding;
            }
        }
        // The height is the last row's top plus one row, e.g. two rows of 24 px chips with an 8 px
        // gap give 32 + 24 = 56; requestLayout then applies it.
        getLayoutParams().height = itemTop + firstItemHeight;
        requestLayout();
    }
}
