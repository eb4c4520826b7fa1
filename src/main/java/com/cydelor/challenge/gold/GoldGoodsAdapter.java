/*
 * Binds a list of GoldGoods to rows inflated from the shared task-center item layout. getView
 * fills each row with a description, a price and a fixed action label. When a good has a price of
 * 0 but carries VIP variants, formatPriceRange turns their prices into a range. A tag of 1 appends
 * an inline hot icon to the description. Taps on the action label go, with the row position, to
 * whatever listener setListener last stored, because the field is read at click time.
 */
package com.cydelor.challenge.gold;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cydelor.challenge.R;
import com.cydelor.challenge.server.model.GoldGoods;
import com.cydelor.challenge.server.model.VIPGoods;
import com.cydelor.challenge.widget.CoinImageSpan;
import com.cydelor.common.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class GoldGoodsAdapter extends BaseAdapter {
    private Context context;
    private List<GoldGoods> goods;
    private OnGoldItemClickListener listener;

    GoldGoodsAdapter(Context context, List<GoldGoods> goods) {
        this.context = context;
        this.goods = goods;
    }

    public void setListener(OnGoldItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the host asks for no item views and getGood is not
        // reached.
        return null == goods ? 0 : goods.size();
    }

    @Override
    public Object getItem(int position) {
        return getGood(position);
    }

    /**
     * Expects a non-null list and a position inside it, as getCount guarantees for host calls.
     */
    public GoldGoods getGood(int position) {
        return goods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (itemView == null) {
            // Inflates only when the host offers no recycled row. Otherwise every child view below
            // is rebound, because a recycled row still holds the previous item's text and state.
            itemView = LayoutInflater.from(context).inflate(R.layout.sc_item_task_center, parent, false);
        }

        TextView descText = itemView.findViewById(R.id.tv_item_task_desc);
        TextView rewardText = itemView.findViewById(R.id.tv_item_task_reward);
        TextView todoText = itemView.findViewById(R.id.tv_item_task_todo);
        View divider = itemView.findViewById(R.id.view_item_task_center_divider);

        todoText.setText(R.string.sc_text_list_coins_spend);

        GoldGoods good = getGood(position);
        // A price of 0 with a non-empty VIP list shows the span of VIP prices, e.g. "10~30", in
        // place of mDisplayPrice. Every other case, including price 0 with no VIP goods, shows
        // mDisplayPrice as given.
        if (good.mPrice == 0 && !CollectionUtils.isEmpty(good.mVIPList)) {
            rewardText.setText(formatPriceRange(good.mVIPList));
        } else {
            rewardText.setText(good.mDisplayPrice);
        }

        SpannableStringBuilder text = new SpannableStringBuilder(good.mGoodsDesc);
        if(good.tag == 1) {
            // Object replacement character as anchor for the "hot" icon span
            text.append(" ").append("\ufffc");
            // The span covers only the last character. For a description "Gift" the builder
            // becomes "Gift " plus the replacement char, length 6, so the icon replaces index 5 to
            // 6 and the space separates it from the text.
            text.setSpan(new CoinImageSpan(ContextCompat.getDrawable(context, R.drawable.icon_hot_in_task_center)), text.length() - "\ufffc".length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        descText.setText(text);

        // A new listener is attached on each bind, so a recycled row reports its current position,
        // not the one it was first built for.
        todoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onItemClick(v, position);
                }
            }
        });

        // The divider is hidden on the last item
        boolean dividerVisible = (position != (goods.size() - 1));
        // INVISIBLE rather than GONE keeps the divider's space, so the last row keeps the same
        // height as the others.
        divider.setVisibility(dividerVisible ? View.VISIBLE : View.INVISIBLE);
        return itemView;
    }

    /**
     * Scans every VIP price once, seeding min and max from the first element. Returns "" for a
     * null or empty list. Returns a single number when all prices match, e.g. [5, 5] gives "5",
     * and "min~max" otherwise, e.g. [30, 10, 20] gives "10~30".
     */
    private static String formatPriceRange(ArrayList<VIPGoods> VIPList) {
        if (CollectionUtils.isEmpty(VIPList)) {
            return "";
        }

        int minPrice = VIPList.get(0).mPrice;
        int maxPrice = VIPList.get(0).mPrice;
        for (int i = 1; i < VIPList.size(); i++) {
            if (minPrice > VIPList.get(i).mPrice) {
                minPrice = VIPList.get(i).mPrice;
            }
            if (maxPrice < VIPList.get(i).mPrice) {
                maxPrice = VIPList.get(i).mPrice;
            }
        }

        if (minPrice == maxPrice) {
            return minPrice + "";
        }
        return minPrice + "~" + maxPrice;
    }
}
