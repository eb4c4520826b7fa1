/*
 * Feeds a list of help entries, each a title and a body text, into list rows inflated from
 * item_help_info. Counting and lookup treat a null or empty list as zero rows. getView reuses a
 * recycled row when one is passed in, then shows or hides each of its two text views by whether
 * that part of the entry is empty.
 */
package com.cydelor.challenge.help;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.List;

public class InfoAdapter extends BaseAdapter {
    /**
     * Held by reference as passed to the constructor. A null list is allowed and is reported as
     * zero rows.
     */
    private List<TextActivity.ActivityBundleInfo.InfoItem> infoItems;

    public InfoAdapter(List<TextActivity.ActivityBundleInfo.InfoItem> infoItems) {
        this.infoItems = infoItems;
    }

    @Override
    public int getCount() {
        if (CollectionUtils.isEmpty(infoItems)) {
            return 0;
        }
        return infoItems.size();
    }

    @Override
    public Object getItem(int position) {
        if (CollectionUtils.isEmpty(infoItems)) {
            return null;
        }
        return infoItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id stays tied to an entry only while the list order does
        // not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (CollectionUtils.isEmpty(infoItems) || position >= infoItems.size()
                || infoItems.get(position) == null) {
            return null;
        }

        TextActivity.ActivityBundleInfo.InfoItem infoItem = infoItems.get(position);
        // A recycled row already holds both text views, so inflation happens only for rows that
        // have no earlier view to reuse.
        if (convertView == null) {
            convertView = DisplayUtils.inflateView(parent.getContext(), R.layout.item_help_info);
        }
        TextView title = convertView.findViewById(R.id.tv_title);
        TextView content = convertView.findViewById(R.id.tv_content);

        // Each part is set to GONE or back to VISIBLE on every bind, because a recycled row may
        // still carry the visibility left by an earlier entry.
        if (StringUtils.isEmpty(infoItem.title)) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(infoItem.title);
        }

        if (StringUtils.isEmpty(infoItem.content)) {
            content.setVisibility(View.GONE);
        } else {
            content.setVisibility(View.VISIBLE);
            content.setText(infoItem.content);
        }

        return convertView;
    }

}
