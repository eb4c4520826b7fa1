/*
 * Shows subscription goods as a horizontal row of inflated price cards, one per SubsGoods entry,
 * and keeps one card highlighted. setPriceList rebuilds every card and applies the first
 * selection. A card click runs setPriceSelected, which restyles the existing children in place,
 * and then notifies the ItemClickListener. Each card carries state in view tags: the card's tag is
 * its index, and the popular label's tag records whether the goods are of type goldCoin, so
 * reselection needs no goods list.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cydelor.challenge.R;
import com.cydelor.challenge.subscription.SubsGoods;
import com.cydelor.common.utils.DisplayUtils;

import java.util.List;

public class SubscribePriceLayout extends LinearLayout {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Optional; while it is null, clicks only change the highlight.
     */
    private ItemClickListener itemClickListener;

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public SubscribePriceLayout(Context context) {
        super(context);
        init(context);
    }

    public SubscribePriceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SubscribePriceLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    public void setPriceList(List<SubsGoods> goodList, int selectIndex) {
        // A null or empty list returns before removeAllViews, so the previous cards stay on
        // screen.
        if (null == goodList || goodList.isEmpty()) {
            return;
        }

        removeAllViews();
        for (int i = 0; i < goodList.size(); ++i) {
            View itemView = inflater.inflate(R.layout.sc_item_subscribe_price, this, false);
            SubsGoods good = goodList.get(i);

            TextView tvItemCount = itemView.findViewById(R.id.tv_item_price_count);
            ImageView ivHotIcon = itemView.findViewById(R.id.iv_hot_icon);
            // The hot icon appears only when the goods' tag is 1.
            ivHotIcon.setVisibility(good.tag == 1 ? VISIBLE : GONE);
            tvItemCount.setText(String.valueOf(good.mTotalPeriod));

            TextView tvItemUnit = itemView.findViewById(R.id.tv_item_price_unit);
            tvItemUnit.setText(good.mUnit);
            TextView tvItemUnitPrice = itemView.findViewById(R.id.tv_item_price_unit_price);
            tvItemUnitPrice.setText(good.mUnitPrice);
            TextView tvPopular = itemView.findViewById(R.id.tv_item_price_popular);
            View llRectangle = itemView.findViewById(R.id.ll_item_price_rectangle);
            DiscountView tvSave = itemView.findViewById(R.id.view_item_price_save);

            boolean isSelect = false;
            if (i == selectIndex) {
                llRectangle.setBackgroundResource(R.drawable.sc_layer_subscribe_price_bg_golden);
                isSelect = true;
            } else {
                // The selected card is golden, the card just before it and the last card use
                // gray_tb, and the rest use gray_trb. E.g. four cards with selectIndex 1 give
                // gray_tb, golden, gray_trb, gray_tb. If selectIndex matches no position, no card
                // is golden.
                if (i - selectIndex == -1 || i == goodList.size() - 1) {
                    llRectangle.setBackgroundResource(R.drawable.sc_layer_subscribe_price_bg_gray_tb);
                } else {
                    llRectangle.setBackgroundResource(R.drawable.sc_layer_subscribe_price_bg_gray_trb);
                }
            }
            tvItemCount.setSelected(isSelect);
            tvItemUnit.setSelected(isSelect);
            // Gold-coin goods show a coin icon with 4 dp padding in a fixed text color, and their
            // unit price gets no selected state here.
            boolean isGoldCoinPayNotice = "goldCoin".equals(good.mType);
            if (isGoldCoinPayNotice) {
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.sc_icon_gold_coin_small);
                tvItemUnitPrice.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                tvItemUnitPrice.setCompoundDrawablePadding(DisplayUtils.dp2px(context, 4.0F));
                tvItemUnitPrice.setTextColor(ContextCompat.getColor(context, R.color.background_deep_gray));
            } else {
                tvItemUnitPrice.setSelected(isSelect);
            }

            // Without save text, gold-coin cards drop the discount view entirely (GONE), while
            // other cards keep its space (INVISIBLE).
            if (!TextUtils.isEmpty(good.mSave)) {
                tvSave.setText(good.mSave);
                tvSave.setVisibility(VISIBLE);
            } else if (isGoldCoinPayNotice){
                tvSave.setVisibility(GONE);
            } else {
                tvSave.setVisibility(INVISIBLE);
            }
            // Here visibility does not depend on the label having text; setPriceSelected also
            // requires text.
            tvPopular.setVisibility((isSelect && !isGoldCoinPayNotice) ? VISIBLE : GONE);
            // Read back in setPriceSelected with Boolean.TRUE.equals, so the label knows its card
            // is gold-coin.
            tvPopular.setTag(isGoldCoinPayNotice);

            if (!TextUtils.isEmpty(good.mSaleLabel)) {
                tvPopular.setText(good.mSaleLabel);
            }
            // The click handler reads this index back, so it must match the child's position in
            // the row.
            itemView.setTag(i);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    // The highlight changes before the listener runs, so the listener sees the new
                    // selection.
                    setPriceSelected(pos);
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, pos);
                    }
                }
            });
            addView(itemView);
        }
    }

    /**
     * Repeats the background and selected-state rules of setPriceList over the current children,
     * using the child count in place of the list size.
     */
    private void setPriceSelected(int selectIndex) {
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View itemContainer = getChildAt(i);
            boolean isSelect = false;
            if (i == selectIndex) {
                itemContainer.findViewById(R.id.ll_item_price_rectangle)
                        .setBackgroundResource(R.drawable.sc_layer_subscribe_price_bg_golden);
                isSelect = true;
            } else {
                if (i - selectIndex == -1 || i == count - 1) {
                    itemContainer.findViewById(R.id.ll_item_price_rectangle)
                            .setBackgroundResource(R.drawable.sc_layer_subscribe_price_bg_gray_tb);
                } else {
                    itemContainer.findViewById(R.id.ll_item_price_rectangle)
                            .setBackgroundResource(R.drawable.sc_layer_subscribe_price_bg_gray_trb);
                }
            }

            itemContainer.findViewById(R.id.tv_item_price_count).setSelected(isSelect);
            itemContainer.findViewById(R.id.tv_item_price_unit).setSelected(isSelect);
            // Unlike setPriceList, this also sets the unit price's selected state on gold-coin
            // cards.
            itemContainer.findViewById(R.id.tv_item_price_unit_price).setSelected(isSelect);
            TextView tvPopular = itemContainer.findViewById(R.id.tv_item_price_popular);
            // The popular label shows only on the selected non-gold-coin card and only when it has text.
            if (isSelect && !Boolean.TRUE.equals(tvPopular.getTag()) && !TextUtils.isEmpty(tvPopular.getText())) {
                tvPopular.setVisibility(VISIBLE);
            } else {
                tvPopular.setVisibility(GONE);
            }
        }
    }

    /**
     * Receives the clicked card view and its index in the row.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
