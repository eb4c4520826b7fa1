/*
 * Builds a vertical list of hobby category rows: one inflated item_hobbies_category per Hobbies
 * entry, each with an icon, a hint or summary line, a HobbiesTagLayout of selected tags and a
 * divider. The configuration setters only store flags, which take effect on the next bindHobbies,
 * so they must be called before it. Icon resource ids are read once at construction from the
 * sc_hobbies_icon array and indexed by category id minus one. Row taps arrive at onClick, which
 * passes the row's index in the bound list to the registered OnHobbyClickListener.
 */
package com.cydelor.challenge.userprofile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.user.Hobbies;
import com.cydelor.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class HobbiesContainerLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Receives the tapped row and its index in the list given to bindHobbies; hidden rows still
     * count, so with hidden rows the reported indices can skip numbers.
     */
    public interface OnHobbyClickListener {
        void onHobbyClick(View view, int position);
    }

    private Context context;

    private float dividerHeight;
    private boolean hideInvalidTag;
    private boolean editable;
    private int lrPadding;
    private boolean reverse;
    private boolean itemClickable;
    /**
     * Icon drawable ids, where index k holds the icon for category id k+1; an entry that is not a
     * resource reads as 0.
     */
    private int[] iconResIds;

    /**
     * The last bound list, cleared and refilled on each bindHobbies; onClick indices refer to its
     * positions.
     */
    private List<Hobbies> hobbiesList;

    private OnHobbyClickListener hobbyClickListener;

    public HobbiesContainerLayout(Context context) {
        super(context);
        init(context);
    }

    public HobbiesContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HobbiesContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        this.context = context;
        hobbiesList = new ArrayList<>();
        // The TypedArray must be recycled once all ids have been copied into iconResIds.
        TypedArray ta = getResources().obtainTypedArray(R.array.sc_hobbies_icon);
        iconResIds = new int[ta.length()];
        for (int i = 0; i < ta.length(); i++) {
            iconResIds[i] = ta.getResourceId(i, 0);
        }
        ta.recycle();
    }

    public void bindHobbies(List<Hobbies> hobbiesList) {
        // A null list leaves the existing rows in place, while an empty list removes them all.
        if (hobbiesList == null) {
            return;
        }
        removeAllViews();
        this.hobbiesList.clear();
        this.hobbiesList.addAll(hobbiesList);
        for (int i = 0; i < this.hobbiesList.size(); i++) {
            // Categories without a valid tag are skipped only when hideInvalidTag is set.
            if (hideInvalidTag && !this.hobbiesList.get(i).hasValidTag()) {
                continue;
            }
            // attachToRoot is false so the row gets this parent's LayoutParams type but is added
            // only at the end, by addView, after it has been configured.
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_hobbies_category, this, false);
            View containerView = itemView.findViewById(R.id.rl_hobbies_container);
            ImageView hobbiesIconView = itemView.findViewById(R.id.iv_hobbies_category_icon);
            ImageView arrowView = itemView.findViewById(R.id.iv_hobbies_arrow);
            TextView hint = itemView.findViewById(R.id.tv_hobbies_category_hint);
            View divider = itemView.findViewById(R.id.view_item_hobby_divider);
            HobbiesTagLayout hobbiesTagLayout = itemView.findViewById(R.id.view_hobby_tag);
            containerView.setPadding(lrPadding, 0, lrPadding, 0);

            Hobbies item = hobbiesList.get(i);
            // The category name is set as the hint, which shows only while the selected-hobby text
            // below is not set.
            if (!TextUtils.isEmpty(item.categoryFullName)) {
                hint.setHint(item.categoryFullName);
            }

            String displayText = item.getSelectedHobbies();
            if (!TextUtils.isEmpty(displayText)) {
                hint.setText(displayText);
            }

            // Category ids are 1-based, so id - 1 is the 0-based position used for the tag map,
            // the chip colors and the icon, e.g. id 3 uses index 2.
            hobbiesTagLayout.setTextList(item, item.id - 1);
            hobbiesTagLayout.setLayoutReverse(reverse);

            // The arrow is only ever made visible here, so with editable false the item layout's
            // own default visibility applies.
            if (editable) {
                arrowView.setVisibility(VISIBLE);
            }
            // Ids beyond the icon array leave the icon as set in the item layout.
            if (item.id - 1 < iconResIds.length) {
                hobbiesIconView.setImageResource(iconResIds[item.id - 1]);
            }
            LayoutParams layoutParams = (LayoutParams) divider.getLayoutParams();
            // dividerHeight is in dp and converted to pixels here; ProfileDetailView passes 0,
            // which collapses the divider.
            layoutParams.height = DisplayUtils.dpToPx(context, dividerHeight);
            divider.setLayoutParams(layoutParams);

            // The tag holds the index in the full bound list and is read back in onClick.
            itemView.setTag(i);
            itemView.setOnClickListener(this);
            // A disabled row keeps its listener but delivers no clicks, so with itemClickable
            // false, the default, onHobbyClick is never reached.
            itemView.setEnabled(itemClickable);
            addView(itemView);
        }
    }

    public void setDividerHeight(float dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setHideInvalidTag(boolean hideInvalidTag) {
        this.hideInvalidTag = hideInvalidTag;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void setItemClickable(boolean clickable) {
        this.itemClickable = clickable;
    }

    public void setLRPadding(int padding) {
        this.lrPadding = padding;
    }

    public void setOnHobbyClickListener(OnHobbyClickListener listener) {
        this.hobbyClickListener = listener;
    }

    @Override
    public void onClick(View view) {
        // The cast relies on the Integer tag set in bindHobbies; the listener is optional.
        int position = (int) view.getTag();
        if (hobbyClickListener != null) {
            hobbyClickListener.onHobbyClick(view, position);
        }
    }

}
