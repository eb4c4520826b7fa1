/*
 * Lists received gifts in a RecyclerView, one row per GiftBean, each with a resized icon, the name
 * and an "x" quantity. The list passed to the constructor must be non-null, because getItemCount
 * reads its size directly.
 */
package com.cydelor.challenge.gift;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cydelor.challenge.R;
import com.cydelor.common.utils.bitmap.BitmapServerUtil;

import java.util.List;

public class ReceivedGiftAdapter extends RecyclerView.Adapter<ReceivedGiftAdapter.ReceivedGiftViewHolder> {

    private Context context;
    private List<GiftBean> gifts;

    ReceivedGiftAdapter(Context context, List<GiftBean> data) {
        this.context = context;
        this.gifts = data;
    }

    @Override
    public ReceivedGiftViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_gift_received_in_list, viewGroup, false);
        return new ReceivedGiftViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ReceivedGiftViewHolder holder, int position) {
        GiftBean gift = gifts.get(position);
        // The icon URL is rewritten through BitmapServerUtil to ask for a 100x100 WebP image, and
        // the placeholder drawable is also used when loading fails.
        String staticUrl = BitmapServerUtil.buildUrl(gift.mStaticUrl, BitmapServerUtil.Scale.C_100_100, BitmapServerUtil.Type.WEBP);
        Glide.with(context).load(staticUrl).apply(new RequestOptions().placeholder(R.drawable.sc_placeholder_gift).error(R.drawable.sc_placeholder_gift)).into(holder.iconView);
        holder.nameView.setText(gift.mGoodsName);
        if (gift.isGift()) {
            // Quantity is shown as x followed by num, for example x3.
            holder.qtyView.setText(String.format("x%s", gift.num));
        } else {
            holder.qtyView.setText(String.format("x%s", gift.num));
        }
    }

    @Override
    public int getItemCount() {
        return gifts.size();
    }

    static class ReceivedGiftViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        RelativeLayout containerView;
        TextView qtyView;

        ReceivedGiftViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.iv_gift);
            nameView = view.findViewById(R.id.tv_gift_name);
            qtyView = view.findViewById(R.id.tv_gift_qty);
            containerView = view.findViewById(R.id.rl_gift_received);
        }
    }
}
