/*
 * Recycler adapter for a row of gift cards that draws each StrangerGift's image and text and
 * pulses the icon of one selected card. The selection lives in mSelectedPosition.
 * setSelectedPosition rebinds every card, so bindItem starts the pulse on the chosen card and
 * stops and resets it on the others. The attach and detach callbacks restart and cancel the same
 * per-holder animator as cards scroll in and out of view.
 */
package com.cydelor.challenge.gift;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cydelor.challenge.R;
import com.cydelor.challenge.server.model.StrangerGift;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;

import java.util.List;

public class GiftCardAdapter extends RecyclerView.Adapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<StrangerGift> mGifts;
	/**
	 * Starts at 0, so the first card pulses until a caller picks another position.
	 */
	private int mSelectedPosition = 0;

	GiftCardAdapter(Context context, List<StrangerGift> gifts) {
		mContext = context;
		mGifts = gifts;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
	                                                  int viewType) {
		return createItemViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		bindItem((GiftCardViewHolder) viewHolder, i);
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		// Detaching cancels the pulse, so a selected card that scrolls back into view needs it
		// restarted here.
		if (holder.getAdapterPosition() == mSelectedPosition) {
			((GiftCardViewHolder) holder).mScaleAnimator.start();
		}
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		((GiftCardViewHolder) holder).mScaleAnimator.cancel();
	}

	public GiftCardViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		GiftCardViewHolder viewHolder = new GiftCardViewHolder(mInflater
				.inflate(R.layout.sc_item_gift_card, parent, false));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			viewHolder.itemView.setElevation(DisplayUtils.dpToPx(mContext, 4.0f));
		}
		return viewHolder;
	}

	public void setSelectedPosition(int position) {
		mSelectedPosition = position;
		// This is a full rebind rather than two item updates, so the card that loses selection is
		// also reset in bindItem.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null or empty list reports zero cards.
		return CollectionUtils.isEmpty(mGifts) ? 0 : mGifts.size();
	}

	public void bindItem(final GiftCardViewHolder holder, int i) {
		StrangerGift gift = mGifts.get(i);
		Glide.with(mContext).load(gift.getStaticUrl()).apply(new RequestOptions().centerCrop()
				.placeholder(R.drawable.sc_placeholder_gift).error(R.drawable.sc_placeholder_gift))
				.into(holder.mIconView);
		if (gift.isActivityGift()) {
			// Activity gifts show a formatted prize line with the fixed amount 1000 and their
			// coupon. Others show the greeting and hide the coupon row, which has to be reset here
			// because holders are reused.
			holder.mDescView.setText(String
					.format(mContext.getString(R.string.sc_lottery_a_chance_to_win), "1000"));
			holder.mCouponView.setText(gift.coupon);
			holder.mCouponView.setVisibility(View.VISIBLE);
		} else {
			holder.mDescView.setText(gift.mGreeting);
			holder.mCouponView.setVisibility(View.GONE);
		}


		if (mSelectedPosition == i) {
			holder.mScaleAnimator.start();
		} else {
			// Cancelling can leave the icon mid-pulse, for example at 1.06, so the scale is put
			// back to 1 by hand.
			holder.mScaleAnimator.cancel();
			holder.mIconView.setScaleX(1f);
			holder.mIconView.setScaleY(1f);
		}
	}

	class GiftCardViewHolder extends RecyclerView.ViewHolder {
		ImageView mIconView;
		TextView mDescView;
		TextView mCouponView;
		ObjectAnimator mScaleAnimator;

		GiftCardViewHolder(View itemView) {
			super(itemView);
			mIconView = itemView.findViewById(R.id.iv_gift_icon);
			mDescView = itemView.findViewById(R.id.iv_gift_desc);
			mCouponView = itemView.findViewById(R.id.tv_coupon);

			// Each cycle grows the icon from 1 to 1.12 and back over 800 ms, and it restarts
			// endlessly until cancelled.
			PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.12f, 1f);
			PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.12f, 1f);
			mScaleAnimator = ObjectAnimator.ofPropertyValuesHolder(mIconView, pvhX, pvhY)
					.setDuration(800);
			mScaleAnimator.setRepeatMode(ObjectAnimator.RESTART);
			mScaleAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		}
	}
}
