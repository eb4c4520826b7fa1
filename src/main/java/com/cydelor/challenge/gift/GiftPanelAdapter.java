/*
 * Shows the gift panel as a three-column grid of square cells. Each cell shows an icon, name,
 * price label and badge, and the selected cell pulses. A click notifies the ItemClickListener and
 * then selects the cell; because the selection change rebinds every cell, onBindViewHolder must
 * fully reset each recycled holder's visuals and price click listener. An activity gift whose two
 * counters from UserManager's getChallengeInit() are both zero is drawn disabled: gray icon and
 * badge, and no selection effect. A special goods id shows those counters instead of a coin price.
 */
package com.cydelor.challenge.gift;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cydelor.challenge.R;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.widget.CoinImageSpan;
import com.cydelor.challenge.widget.recyclerview.ItemClickListener;
import com.cydelor.common.utils.DisplayUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class GiftPanelAdapter extends RecyclerView.Adapter<GiftPanelAdapter.GiftPanelViewHolder> {

    private Context context;
    /**
     * The adapter keeps the caller's list itself, so later changes to it show up at the next bind.
     */
    private CopyOnWriteArrayList<GiftBean> gifts;

    /**
     * -1 means no cell is selected.
     */
    private int selectedPosition = -1;
    private ItemClickListener itemClickListener;

    private int itemWidth;

    public interface GiftActionListener {
        void onPlayVideoClick();
    }

    private GiftActionListener actionListener;

    GiftPanelAdapter(Context context, CopyOnWriteArrayList<GiftBean> data) {
        this.context = context;
        this.gifts = data;
        // Screen width minus 60 dp of margins, split into three equal columns; if dp2px(60) is 180
        // px on a 1080 px screen, each cell is (1080 - 180) / 3 = 300 px.
        this.itemWidth = (DisplayUtils.getScreenWidth(context) - DisplayUtils.dp2px(context, 32 + 28)) / 3;
    }

    @Override
    public GiftPanelViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.sc_item_gift_pannel, viewGroup, false);
        final GiftPanelViewHolder holder = new GiftPanelViewHolder(itemView);
        ViewGroup.LayoutParams params = holder.containerView.getLayoutParams();
        params.width = itemWidth;
        params.height = itemWidth;
        holder.containerView.setLayoutParams(params);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) during layout
                    // changes, which then clears the selection.
                    itemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
                setSelectedPosition(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    /**
     * notifyDataSetChanged rebinds every cell, so the old selection loses its mask and pulse and
     * the new one gains them.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(GiftPanelViewHolder holder, int position) {
        GiftBean gift = gifts.get(position);
        // Disabled state: an activity gift with both challenge counters at zero gets the disabled
        // icon instead of a Glide load.
        if (gift.isActivityGift() &&
                UserManager.getInstance().getChallengeInit().activity2019Times == 0 &&
                UserManager.getInstance().getChallengeInit().activity2019TaskRemain == 0){
            holder.iconView.setImageResource(R.drawable.icon_lottery_disable);
        }else{
            Glide.with(context).load(gift.getStaticUrl()).apply(new RequestOptions().placeholder(R.drawable.sc_placeholder_gift).error(R.drawable.sc_placeholder_gift)).into(holder.iconView);
        }

        if (!TextUtils.isEmpty(gift.mGoodsName)) {
            holder.nameView.setText(gift.mGoodsName);
        } else {
            holder.nameView.setText("");
        }
        // The price label for this goods id shows the available times, else the remaining tasks
        // with a play-video button, else x0. Its click listener is set or cleared on every branch
        // because holders are recycled.
        if (gift.mGoodsId != null && gift.mGoodsId.equals("story_activity_2019")) {
            if (UserManager.getInstance().getChallengeInit().activity2019Times > 0) {
                holder.priceView.setText("X" + String.valueOf(UserManager.getInstance().getChallengeInit().activity2019Times));
                holder.priceView.setBackgroundResource(R.drawable.sc_shape_solid_gray_corner_12);
                holder.priceView.setOnClickListener(null);
            } else if (UserManager.getInstance().getChallengeInit().activity2019TaskRemain > 0) {
                SpannableString spannableString = new SpannableString(String.format("\uFFFC %s", "x" + String.valueOf(UserManager.getInstance().getChallengeInit().activity2019TaskRemain)));
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.icon_activity_play_video);
                CoinImageSpan imageSpan = new CoinImageSpan(drawable);
                spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.priceView.setText(spannableString);
                holder.priceView.setBackgroundResource(R.drawable.sc_shape_solid_yellow_corner_12);
                holder.priceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            actionListener.onPlayVideoClick();
                        }
                    }
                });

            } else {
                holder.priceView.setText("x0");
                holder.priceView.setBackgroundResource(R.drawable.sc_shape_solid_gray_corner_12);
                holder.priceView.setOnClickListener(null);
            }
        } else {
            // Ordinary gifts show a coin icon span followed by the price.
            SpannableString spannableString = new SpannableString(String.format("\uFFFC %s", gift.mPrice));
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.sc_icon_gold_coin_small);
            CoinImageSpan imageSpan = new CoinImageSpan(drawable);
            spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.priceView.setText(spannableString);
            holder.priceView.setBackgroundResource(R.drawable.sc_shape_solid_gray_corner_12);
            holder.priceView.setOnClickListener(null);
        }
        if (selectedPosition == position) {
            // A disabled gift shows no selection effect even when selected; the pulse is cancelled
            // and the scale reset, because cancelling can leave the icon mid-shrink.
            if (gift.isActivityGift() &&
                    UserManager.getInstance().getChallengeInit().activity2019Times == 0 &&
                    UserManager.getInstance().getChallengeInit().activity2019TaskRemain == 0){
                holder.iconView.setImageResource(R.drawable.icon_lottery_disable);
                holder.selectedMask.setVisibility(View.GONE);
                holder.pulseAnimator.cancel();
                holder.iconView.setScaleX(1);
                holder.iconView.setScaleY(1);
            }else{
                holder.selectedMask.setVisibility(View.VISIBLE);
                holder.pulseAnimator.start();
            }
        } else {
            holder.selectedMask.setVisibility(View.GONE);
            // A cancelled pulse keeps its current scale, so the icon is set back to full size for
            // recycled holders.
            holder.pulseAnimator.cancel();
            holder.iconView.setScaleX(1);
            holder.iconView.setScaleY(1);
        }
        if (gift.isActivityGift() &&
                UserManager.getInstance().getChallengeInit().activity2019Times == 0 &&
                UserManager.getInstance().getChallengeInit().activity2019TaskRemain == 0){
            holder.badgeView.setImageResource(R.drawable.icon_new_disable);
        }else{
            holder.badgeView.setImageResource(getBadgeResource(gift.mBadgeType));
        }
    }

    /**
     * Badge type 1 maps to hot, 2 to new, and anything else to 0, which leaves the badge with no
     * image.
     */
    private int getBadgeResource(int type) {
        if (type == 1) return R.drawable.sc_badge_gift_hot;
        if (type == 2) return R.drawable.sc_badge_gift_new;
        return 0;
    }

    @Override
    public int getItemCount() {
        return gifts == null ? 0 : gifts.size();
    }

    class GiftPanelViewHolder extends RecyclerView.ViewHolder {
        private View containerView;
        private View selectedMask;
        private ImageView iconView;
        private ImageView badgeView;
        private TextView nameView;
        private TextView priceView;

        /**
         * Shrinks the icon to 88% and back over 800 ms, restarting forever until bind cancels it.
         */
        private ObjectAnimator pulseAnimator;

        GiftPanelViewHolder(View itemView) {
            super(itemView);
            containerView = itemView.findViewById(R.id.fl_item_gift_container);
            selectedMask = itemView.findViewById(R.id.view_item_selected_mask);
            iconView = itemView.findViewById(R.id.iv_item_gift_icon);
            badgeView = itemView.findViewById(R.id.iv_item_gift_badge);
            nameView = itemView.findViewById(R.id.tv_item_gift_name);
            priceView = itemView.findViewById(R.id.tv_item_gift_price);

            PropertyValuesHolder scaleXValuesHolder =
                    PropertyValuesHolder.ofFloat("scaleX", 1f, 0.88f, 1f);
            PropertyValuesHolder scaleYValuesHolder =
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 0.88f, 1f);
            pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    iconView, scaleXValuesHolder, scaleYValuesHolder).setDuration(800);
            pulseAnimator.setRepeatMode(ObjectAnimator.RESTART);
            pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        }
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setActionListener(GiftActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
