/*
 * Supplies tag chips to a FlowTagLayout from an internal list of TagFilterItem. getView builds
 * each chip's text and look from the item's enable and selected flags, and isPositionEnabled lets
 * the layout ask whether a position may be used. addItems appends and refreshes. replaceItems
 * clears first and then goes through addItems, so the view is refreshed once.
 */
package com.cydelor.challenge.chat;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.bean.TagFilterItem;
import com.cydelor.challenge.widget.FlowTagLayout;

import java.util.ArrayList;
import java.util.List;

public class TagFilterAdapter extends BaseAdapter implements FlowTagLayout.PositionChecker {

    private final Context context;

    /**
     * The adapter owns this list, and callers change it only through addItems and replaceItems,
     * which copy the given elements in.
     */
    private final List<TagFilterItem> items;

    public TagFilterAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is ignored, so no state carries
        // over between chips.
        View view = LayoutInflater.from(context).inflate(R.layout.sc_item_flow_tag, null);
        TextView tv = view.findViewById(R.id.tv_flow_tag);

        TagFilterItem item = items.get(position);
        tv.setText(context.getText(item.getNameID()));
        // Disabled items get gray text and the disabled background whatever their selection.
        // Enabled items get white text on the gradient when selected, and black on white
        // otherwise. Backgrounds are set only on API 16 and above.
        if (item.getEnable()) {
            if (item.getSelected()) {
                tv.setTextColor(tv.getResources().getColor(R.color.text_color_white));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    tv.setBackground(tv.getResources().getDrawable(R.drawable.sc_shape_gradient_with_corner_16));
                }
            } else {
                tv.setTextColor(tv.getResources().getColor(R.color.text_color_black_full));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    tv.setBackground(tv.getResources().getDrawable(R.drawable.sc_shape_white_bg_corner_16));
                }
            }
        } else {
            tv.setTextColor(tv.getResources().getColor(R.color.text_color_gray_unable));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                tv.setBackground(tv.getResources().getDrawable(R.drawable.sc_shape_white_bg_gray_corner_16));
            }
        }

        return view;
    }

    public void addItems(List<? extends TagFilterItem> items) {
        this.items.addAll(items);

        notifyDataSetChanged();
    }

    public void replaceItems(List<? extends TagFilterItem> items) {
        this.items.clear();

        addItems(items);
    }

    @Override
    public boolean isPositionEnabled(int position) {
        // Follows the item's enable flag.
        return items.get(position).getEnable();
    }
}
