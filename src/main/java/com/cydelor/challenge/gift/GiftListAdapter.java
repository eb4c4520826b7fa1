/*
 * Feeds a RecyclerView with a header row at position 0 and one row per user after it, so adapter
 * position p maps to users index p - 1. The header shows the adapter's countdown value and pulses
 * its number when the value changes between binds. It switches between a shimmer and an empty icon
 * by VIP state. Each user row's progress is driven by the shared KeyedCountdownTimer singleton:
 * binding sets the user's duration under its unique id, and one tick listener per view holder
 * follows whichever user was bound last. Listeners added to the timer are collected so
 * onDetachedFromRecyclerView can remove them all.
 */
package com.cydelor.challenge.gift;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.base.IntPairListener;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.server.model.StrangerUser;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.util.KeyedCountdownTimer;
import com.cydelor.challenge.widget.SectorProgressView;
import com.cydelor.common.utils.CollectionUtils;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.ArrayList;
import java.util.List;

public class GiftListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private IntPairListener clickListener;
    private OnCountdownFinishListener countdownListener;

    private List<StrangerUser> users;
    /** The rows' listeners on the app-wide timer, removed when the adapter leaves its list. */
    private final List<KeyedCountdownTimer.KeyTickListener> tickListeners = new ArrayList<>();
    /**
     * Value shown in the header; it changes only through setCountdown, which rejects negatives.
     */
    private long countdown;
    private LayoutInflater inflater;

    public GiftListAdapter(Context context, List<StrangerUser> users) {
        this.users = users;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new LikeTipViewHolder(inflater.inflate(R.layout.item_user_in_match_like_tip, parent, false));
        }
        return new GiftViewHolder(inflater.inflate(R.layout.item_user_in_match_gift, parent, false));
    }

    @Override
    public int getItemCount() {
        // The header row is always counted, so a null or empty user list still yields 1.
        int count = 1;
        if (!CollectionUtils.isEmpty(users)) {
            count += users.size();
        }
        return count;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GiftViewHolder) {
            GiftViewHolder holderXY = (GiftViewHolder) holder;
            holderXY.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // Reports the users index (adapter position minus the header) with 1 as
                        // the second value; the header sends 0, 0, so the second value tells a
                        // user row from the header.
                        clickListener.onRangeChanged(holder.getAdapterPosition() - 1, 1);
                    }
                }
            });
            // Position 1 is users index 0; a null entry returns early and the row keeps whatever
            // it showed before.
            final StrangerUser user = users.get(position - 1);
            if (user == null) {
                return;
            }
            holderXY.user = user;
            holderXY.progressView.setProgress(user.getProgress());
            // Gives the timer this user's remaining time under the user's unique id, so ticks for
            // this key can be matched in the listener.
            KeyedCountdownTimer.getInstance().setDuration(user.getUniqueId(), user.mRemainTime);
            // The listener is made once per holder, not per bind; a recycled holder keeps its
            // listener and only its user field changes, so rebinding adds no further listeners to
            // the singleton.
            if (holderXY.countdownListener == null) {
                holderXY.countdownListener = new KeyedCountdownTimer.KeyTickListener() {
                    @Override
                    public void onTick(String key, long remainTime) {
                        // Ticks for other keys are ignored. The user is the one bound last.
                        StrangerUser bound = holderXY.user;
                        if (key.equals(bound.getUniqueId())) {
                            bound.mRemainTime = remainTime;
                            holderXY.progressView.setProgress(bound.getProgress());
                            // At zero the finish listener gets the row's users index, read at tick
                            // time so it reflects moves since binding.
                            if (remainTime == 0 && countdownListener != null) {
                                countdownListener.onCountdownFinished(holder.getAdapterPosition() - 1);
                            }
                        }
                    }
                };
                KeyedCountdownTimer.getInstance().addListener(holderXY.countdownListener);
                tickListeners.add(holderXY.countdownListener);
            }
        } else if (holder instanceof LikeTipViewHolder) {
            LikeTipViewHolder likeHolder = (LikeTipViewHolder) holder;
            likeHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onRangeChanged(0, 0);
                    }
                }
            });
            // Both axes scale from 1 to 2 and back over 600 ms together, giving one pulse on the
            // number; the set is built once per holder.
            if (likeHolder.animatorSet == null) {
                ObjectAnimator xAnimator = ObjectAnimator.ofFloat(likeHolder.numberText, "scaleX", 1f, 2f, 1f).setDuration(600);
                ObjectAnimator yAnimator = ObjectAnimator.ofFloat(likeHolder.numberText, "scaleY", 1f, 2f, 1f).setDuration(600);
                likeHolder.animatorSet = new AnimatorSet();
                likeHolder.animatorSet.playTogether(xAnimator, yAnimator);
            }

            // The text view's tag keeps the countdown shown at the last bind. On the first bind
            // there is no tag, so old equals new and no pulse plays; after setCountdown(30)
            // replaces 31, old is 31 and the pulse starts.
            long oldCountdown = likeHolder.numberText.getTag() == null ? countdown : (long) likeHolder.numberText.getTag();
            likeHolder.numberText.setText(EmojiUtils.formatTime(countdown));
            likeHolder.numberText.setTag(countdown);
            boolean isVip = UserManager.getInstance().getCurrentUser() != null &&
                    UserManager.getInstance().getCurrentUser().isVipUser();
            // Non-VIP users at zero see the empty icon; VIP users keep the shimmer even at zero.
            if (countdown <= 0 && !isVip) {
                likeHolder.shimmerLayout.setVisibility(View.GONE);
                likeHolder.noneIcon.setVisibility(View.VISIBLE);
            } else {
                likeHolder.shimmerLayout.setVisibility(View.VISIBLE);
                likeHolder.noneIcon.setVisibility(View.GONE);
            }

            if (isVip) {
                likeHolder.shimmerLayout.startShimmerAnimation();
            } else {
                likeHolder.shimmerLayout.stopShimmerAnimation();
            }

            if (oldCountdown != countdown) {
                likeHolder.animatorSet.start();
            } else {
                // For an unchanged value a running pulse is ended and then cancelled, so a rebind
                // without change leaves the number at normal scale.
                if (likeHolder.animatorSet.isStarted()) {
                    try {
                        likeHolder.animatorSet.end();
                        likeHolder.animatorSet.cancel();
                    } catch (NullPointerException e) {

                    }
                }
            }
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The timer is a singleton that outlives the adapter; clearing the list after removal
        // keeps a later detach from removing the same listeners again.
        for (KeyedCountdownTimer.KeyTickListener listener : tickListeners) {
            KeyedCountdownTimer.getInstance().removeListener(listener);
        }
        tickListeners.clear();
    }

    public long getCountdown() {
        return countdown;
    }

    /**
     * Takes an int and stores it in the long field; negative or unchanged values are ignored,
     * otherwise only the header row at position 0 is rebound.
     */
    public void setCountdown(int countdown) {
        if (countdown >= 0 && this.countdown != countdown) {
            this.countdown = countdown;
            notifyItemChanged(0);
        }
    }

    public void setOnGiftClickListener(IntPairListener listener) {
        clickListener = listener;
    }

    public void setOnCountdownFinishListener(OnCountdownFinishListener listener) {
        countdownListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 selects the header layout in onCreateViewHolder; every other position is a user row.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    public class GiftViewHolder extends RecyclerView.ViewHolder {
        public SectorProgressView progressView;
        KeyedCountdownTimer.KeyTickListener countdownListener;
        /**
         * User bound last; the tick listener reads it at each tick instead of capturing one user.
         */
        StrangerUser user;

        GiftViewHolder(View view) {
            super(view);
            progressView = view.findViewById(R.id.view_item_progress);
        }
    }

    public class LikeTipViewHolder extends RecyclerView.ViewHolder {
        public View view;
        ImageView noneIcon;
        ShimmerLayout shimmerLayout;
        TextView numberText;
        AnimatorSet animatorSet;

        LikeTipViewHolder(View view) {
            super(view);
            this.view = view;
            noneIcon = view.findViewById(R.id.iv_match_like_number_none);
            shimmerLayout = view.findViewById(R.id.fl_match_like_number);
            numberText = view.findViewById(R.id.tv_match_list_like_number);
        }
    }

    public interface OnCountdownFinishListener {
        void onCountdownFinished(int position);
    }
}
