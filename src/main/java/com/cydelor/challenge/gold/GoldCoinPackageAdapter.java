/*
 * Binds a list of gold-coin packages into RecyclerView rows. Each row shows the amount behind an
 * inline coin image, a bag icon picked by row position, the fixed price, and an optional badge
 * read from the package's JSON description. Rows are inflated with one click listener each, and
 * that listener reports the row's current adapter position to whatever listener was set through
 * setOnItemClickListener.
 */
package com.cydelor.challenge.gold;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.subscription.SubsDescription;
import com.cydelor.challenge.widget.CoinImageSpan;
import com.cydelor.challenge.widget.recyclerview.ItemClickListener;
import com.cydelor.common.utils.JsonUtils;

import java.util.List;

public class GoldCoinPackageAdapter extends RecyclerView.Adapter<GoldCoinPackageAdapter.PackageViewHolder> {

    private Context context;
    private List<GoldCoinPackage> packages;
    private ItemClickListener itemClickListener;

    /**
     * Bag drawables cycled by row position in onBindViewHolder: positions 0, 1 and 2 get them in
     * order, and position 3 starts over at the first.
     */
    private int[] bagIcons = {
            R.drawable.sc_icon_gold_bag_less,
            R.drawable.sc_icon_gold_bag_medium,
            R.drawable.sc_icon_gold_bag_much
    };

    GoldCoinPackageAdapter(Context context, List<GoldCoinPackage> packages) {
        this.context = context;
        this.packages = packages;
    }

    @NonNull
    @Override
    public PackageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.sc_item_gold_coin_package, parent, false);
        final PackageViewHolder holder = new PackageViewHolder(itemView);
        // One listener per holder, set once at creation; it reads getAdapterPosition at click
        // time, so the reported position follows the row's current binding rather than the
        // position it was created for. Clicks are dropped while no listener has been set.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull PackageViewHolder holder, int position) {
        GoldCoinPackage gcp = packages.get(position);

        // The object replacement character at index 0 is a placeholder that the span below draws
        // as the coin icon over range [0, 1); for an amount of 500 the text is the placeholder,
        // two spaces, then 500.
        SpannableString ss = new SpannableString(String.format("\uFFFC  %s", gcp.mGoldAmount));
        ss.setSpan(new CoinImageSpan(ContextCompat.getDrawable(context, R.drawable.sc_icon_gold_coin_small)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.amountText.setText(ss);

        holder.iconView.setImageResource(bagIcons[position % bagIcons.length]);

        // The price view is written only when a fixed price is present.
        if (!TextUtils.isEmpty(gcp.getFixPrice())) {
            holder.priceText.setText(gcp.getFixPrice());
        }

        // The description is parsed as JSON into SubsDescription to pick the badge; any exception
        // is printed and swallowed so one bad row does not stop binding.
        try {
            SubsDescription desc = JsonUtils.fromJson(gcp.mDescription, SubsDescription.class);
            if (desc != null) {
                int rid = badgeResource(desc.mLabel);
                if (rid != -1) {
                    holder.badgeView.setVisibility(View.VISIBLE);
                    holder.badgeView.setImageResource(rid);
                } else {
                    holder.badgeView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a description label to a badge drawable: labels 1 and 2 both give the popular badge,
     * and any other value gives -1, which the caller treats as no badge.
     */
    private int badgeResource(int label) {
        int src = -1;
        if (label == 2) {
            src = R.drawable.sc_badge_popular;
        } else if (label == 1) {
            src = R.drawable.sc_badge_popular;
        }
        return src;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return packages == null ? 0 : packages.size();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Holds the four row views, found once at creation, so binding does not search the layout
     * again.
     */
    class PackageViewHolder extends RecyclerView.ViewHolder {
        private TextView amountText;
        private ImageView iconView;
        private TextView priceText;
        private ImageView badgeView;

        PackageViewHolder(@NonNull View itemView) {
            super(itemView);
            amountText = itemView.findViewById(R.id.tv_item_gold_amount);
            iconView = itemView.findViewById(R.id.iv_item_gold_icon);
            priceText = itemView.findViewById(R.id.tv_item_gold_selling_price);
            badgeView = itemView.findViewById(R.id.iv_item_gold_badge);
        }
    }
}
