/*
 * Binds subscription banner cards in a RecyclerView that looks endless. getItemCount reports
 * Integer.MAX_VALUE for a non-empty list, and onCreateViewHolder inflates one card layout through
 * createBannerHolder. onBindViewHolder passes each position to bindBanner, which picks a model by
 * modulo and fills in the icon, texts and colours. Types 0, 2 and 3 compare an allowance from
 * UserManager's challenge init data with the remaining time of the shared CountdownTimer to choose
 * between the countdown and the placeholder. The list is kept by reference, not copied, so the
 * caller's later changes show on the next bind.
 */
package com.cydelor.challenge.subscription;

import android.content.Context;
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
import com.cydelor.challenge.util.CountdownTimer;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.widget.BaseBannerAdapter;
import com.cydelor.common.utils.CollectionUtils;

import java.util.List;

/**
 * Feeds a looping banner. Adapter positions are virtual and are mapped onto the real list by
 * modulo.
 */
public class SubscriptionBannerAdapter extends BaseBannerAdapter {

    private Context context;
    /**
     * Must hold at least one banner whenever bindBanner runs, because position % banners.size()
     * divides by zero on an empty list; getItemCount returns 0 in that case, so no bind is
     * requested.
     */
    private List<BannerModel> banners;

    SubscriptionBannerAdapter(Context context, List<BannerModel> banners) {
        this.context = context;
        this.banners = banners;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates BannerViewHolder instances.
        bindBanner((BannerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBannerHolder(parent, viewType);
    }

    public BannerViewHolder createBannerHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView attach the view itself while the
        // inflated view still gets the parent's layout params.
        View rootView = LayoutInflater.from(context).inflate(R.layout.sc_item_subscription_banner, parent, false);
        return new BannerViewHolder(rootView);
    }

    /**
     * Example: with 3 banners, position 7 binds banner 7 % 3 = 1.
     */
    public void bindBanner(BannerViewHolder holder, int position) {
        final int realPos = position % banners.size();
        // Java's % keeps the sign of the dividend, so a negative position such as -1 with 3
        // banners gives -1; this check skips binding in that case rather than calling get with a
        // bad index.
        if (realPos >= 0 && realPos < banners.size()) {
            BannerModel model = this.banners.get(realPos);
            // A recycled holder may still have an avatar load pending from an earlier bind;
            // clearing it stops that image from landing on top of the icon set next.
            Glide.with(context).clear(holder.icon);
            // The icon, title and description are reset from resources on every bind, because a
            // reused holder may still show the avatar, user name or tips of a type 2 or 3 banner.
            holder.icon.setImageResource(model.iconRes);
            holder.title.setText(model.titleRes);
            holder.description.setText(model.descriptionRes);
            // A colour of -1 means the colour from the layout is left as it is.
            if (model.titleColorRes != -1) {
                final int color = ContextCompat.getColor(context, model.titleColorRes);
                holder.title.setTextColor(color);
            }

            if (model.countdownColorRes != -1) {
                final int color = ContextCompat.getColor(context, model.countdownColorRes);
                holder.countdown.setTextColor(color);
            }

            if (model.descriptionColorRes != -1) {
                final int color = ContextCompat.getColor(context, model.descriptionColorRes);
                holder.description.setTextColor(color);
            }

            // Each counted type shows the countdown only when that allowance is used up (0) and
            // the timer still has time left. Otherwise the placeholder takes its place.
            long countTime = CountdownTimer.getInstance().getRemainingTime();
            // Type 0 only checks the like allowance; unlike types 2 and 3, it never applies an
            // avatar, user name or tips.
            if(model.type == 0){ // 点赞
                if (UserManager.getInstance().getChallengeInit().likeNum == 0 &&
                        countTime != 0) {
                    holder.countdown.setVisibility(View.VISIBLE);
                    holder.placeholder.setVisibility(View.GONE);
                    // The countdown text is only set here, so it changes only when the item is
                    // bound again.
                    final String time = EmojiUtils.formatCountdown(countTime);
                    holder.countdown.setText(time);
                } else {
                    holder.countdown.setVisibility(View.GONE);
                    holder.placeholder.setVisibility(View.VISIBLE);
                }
            }else if(model.type == 2){ // 超级赞
                int supperlikeNum = UserManager.getInstance().getChallengeInit().superLikeNum;
                // The avatar replaces the static icon only when one is given, and the icon is
                // still shown while loading or on error.
                if(!TextUtils.isEmpty(model.avatar)){
                    Glide.with(context).load(model.avatar)
                            .apply(new RequestOptions().placeholder(model.iconRes).error(model.iconRes))
                            .into(holder.icon);
                }
                // Name and tips override the resource texts set above only when they are
                // non-empty.
                if(!TextUtils.isEmpty(model.userName)){
                    holder.title.setText(model.userName);
                }
                if(!TextUtils.isEmpty(model.subsTips)){
                    holder.description.setText(model.subsTips);
                }
                if (supperlikeNum == 0 && countTime != 0){
                    holder.countdown.setVisibility(View.VISIBLE);
                    holder.placeholder.setVisibility(View.GONE);
                    final String time = EmojiUtils.formatCountdown(countTime);
                    holder.countdown.setText(time);
                }else {
                    holder.countdown.setVisibility(View.GONE);
                    holder.placeholder.setVisibility(View.VISIBLE);
                }
            }else if(model.type == 3){
                int cancelNum = UserManager.getInstance().getChallengeInit().cancelNum;
                // This uses the same rule as type 2, but here the visibility switch runs before
                // the avatar and text overrides; the order makes no difference because they touch
                // different views.
                if (cancelNum == 0 &&
                        countTime != 0){
                    holder.countdown.setVisibility(View.VISIBLE);
                    holder.placeholder.setVisibility(View.GONE);
                    final String time = EmojiUtils.formatCountdown(countTime);
                    holder.countdown.setText(time);
                }else{
                    holder.countdown.setVisibility(View.GONE);
                    holder.placeholder.setVisibility(View.VISIBLE);
                }
                if(!TextUtils.isEmpty(model.avatar)){
                    Glide.with(context).load(model.avatar)
                            .apply(new RequestOptions().placeholder(model.iconRes).error(model.iconRes))
                            .into(holder.icon);
                }
                if(!TextUtils.isEmpty(model.userName)){
                    holder.title.setText(model.userName);
                }
                if(!TextUtils.isEmpty(model.subsTips)){
                    holder.description.setText(model.subsTips);
                }
            }else {
                // Any other type never shows a countdown, whatever the allowances or remaining
                // time are.
                holder.countdown.setVisibility(View.GONE);
                holder.placeholder.setVisibility(View.VISIBLE);
            }
        }
    }

    // Effectively endless so the banner can loop
    @Override
    public int getItemCount() {
        // An empty list reports no items at all, which keeps bindBanner's modulo from running on a
        // size of zero.
        return CollectionUtils.isEmpty(banners) ? 0 : Integer.MAX_VALUE;
    }

    /**
     * This is an inner (non-static) class, so each holder keeps a reference to its adapter.
     */
    class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        TextView countdown;
        TextView description;

        TextView placeholder;

        BannerViewHolder(View itemView) {
            super(itemView);
            // Each id must exist in sc_item_subscription_banner; a missing one leaves the field
            // null, and bindBanner would then fail on first use.
            icon = itemView.findViewById(R.id.iv_item_subscription_icon);
            title = itemView.findViewById(R.id.tv_item_subscription_func);
            countdown = itemView.findViewById(R.id.tv_item_subscription_countdown);
            description = itemView.findViewById(R.id.tv_item_subscription_desc);
            placeholder = itemView.findViewById(R.id.tv_item_subscription_placeholder);
        }
    }
}
