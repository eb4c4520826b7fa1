/*
 * Feeds the menu banner's RecyclerView an endless list: getItemCount reports Integer.MAX_VALUE
 * whenever banners exist, and each adapter position maps to a banner by position modulo the list
 * size, so scrolling wraps around. Each item shows the model's icon, title and description
 * resources, and a tap reports the wrapped index to the listener inherited from BannerAdapter.
 */
package com.cydelor.challenge.vote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.subscription.BannerModel;
import com.cydelor.challenge.widget.BannerAdapter;
import com.cydelor.common.utils.CollectionUtils;

import java.util.List;

/**
 * 会员订阅菜单的Banner列表，循环展示
 */
public class MenuSubscriptionAdapter extends BannerAdapter {
    private Context context;
    private List<BannerModel> banners;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BannerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBannerHolder(parent, viewType);
    }

    MenuSubscriptionAdapter(Context context, List<BannerModel> banners) {
        this.context = context;
        this.banners = banners;
    }

    public BannerViewHolder createBannerHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.sn_item_menu_subscription_banner, parent, false);
        return new BannerViewHolder(itemView);
    }

    public void bindItem(BannerViewHolder holder, final int position) {
        // Wraps the adapter position onto the list, so with 3 banners position 7 becomes index 1.
        // getItemCount is 0 for an empty list, so this runs only when there is at least one
        // banner.
        final int index = position % banners.size();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The listener receives the wrapped banner index, not the raw adapter
                    // position.
                    listener.onItemClick(index);
                }

            }
        });
        if (index >= 0 && index < banners.size()) {
            BannerModel model = banners.get(index);
            holder.icon.setImageResource(model.iconRes);
            holder.title.setText(model.titleRes);
            holder.description.setText(model.descriptionRes);
        }

    }

    @Override
    public int getItemCount() {
        // 2147483647 is Integer.MAX_VALUE, which makes the list effectively endless for looping;
        // an empty list reports 0 items.
        return CollectionUtils.isEmpty(banners) ? 0 : 2147483647;
    }

    class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        TextView description;

        BannerViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.tv_item_menu_subscription_icon);
            title = itemView.findViewById(R.id.tv_item_menu_subscription_func);
            description = itemView.findViewById(R.id.tv_item_menu_subscription_desc);
        }
    }
}
