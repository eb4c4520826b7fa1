/*
 * Shows a ranking as a RecyclerView list with one row layout for every entry. Each bind reads the
 * RankModel at that position, loads its avatar asynchronously, styles the rank number and value by
 * rankType, and sends row taps to the registered OnRankClickListener. The adapter keeps the
 * caller's list by reference and reads it on every count and bind; setRankList only swaps that
 * reference and calls no notify method, so rows change on screen only once the caller notifies the
 * adapter.
 */
package com.cydelor.challenge.rank;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.widget.CircleImageView;
import com.cydelor.common.utils.bitmap.BitmapServerUtil;
import com.cydelor.common.utils.glide.GlideBitmapLoader;

import java.util.List;

public class RankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used to inflate rows, read colours and start the avatar loader.
     */
    private Context context;
    /**
     * Read directly by getItemCount, bindItemView and getItemId; it must be non-null once the
     * adapter is attached, because getItemCount calls size on it.
     */
    private List<RankModel> rankList;
    public OnRankClickListener rankClickListener;

    public void setRankList(List<RankModel> list) {
        rankList = list;
    }

    public void setOnRankClickListener(OnRankClickListener onRankClickListener) {
        rankClickListener = onRankClickListener;
    }

    public RankAdapter(Context context, List<RankModel> rankList) {
        this.context = context;
        this.rankList = rankList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns 1 for every position, so this row layout is the one normally
        // inflated.
        if (viewType != 1) {
            return null;
        }
        // Inflating against parent without attaching gives the row the RecyclerView's layout
        // params, while RecyclerView adds the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_user_rank_in_list, parent, false);
        return new RankViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemView((RankViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return rankList.size();
    }

    private void bindItemView(RankViewHolder holder, final int position) {
        // Falls back to the default head image when the avatar fails to load. A late result for a
        // row the holder no longer shows is dropped.
        final String url = rankList.get(position).userImage;
        // The tag, keyed by the avatar view's id, records the URL this holder asked for last; both
        // load callbacks compare against it before touching the view.
        holder.avatarView.setTag(R.id.iv_user_image, url);
        GlideBitmapLoader.of(context).setUrl(url).setScale(BitmapServerUtil.Scale.C_100_100)
                .setCallback(new GlideBitmapLoader.LoadCallback() {
                    @Override
                    public void onResourceReady(Bitmap resource, String key) {
                        if (!TextUtils.equals(url, (String) holder.avatarView.getTag(R.id.iv_user_image))) {
                            return;
                        }
                        holder.avatarView.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadFailed() {
                        if (!TextUtils.equals(url, (String) holder.avatarView.getTag(R.id.iv_user_image))) {
                            return;
                        }
                        holder.avatarView.setImageResource(R.drawable.icon_default_user_head_image);
                    }
                }).load();

        // Types 4, 5, 6, 8 and 9 are pink, 1, 2, 3 and 7 yellow (as RankModel's isCharm and
        // isRich), 10 shows a "W" prefix. Each branch sets both colours, since holders are reused
        // across the tabs' types.
        if (rankList.get(position).rankType == 4 ||
                rankList.get(position).rankType == 5 ||
                rankList.get(position).rankType == 6 ||
                rankList.get(position).rankType == 8 ||
                rankList.get(position).rankType == 9) { // Type: INTEGER 9——weekly

            // Text size is reset to 14 here and in the yellow branch because a reused holder may
            // still carry the 18 used for type 10.
            holder.rankNumberView.setTextColor(context.getResources().getColor(R.color.text_pink_line));
            holder.rankNumberView.setTextSize(14);
            holder.rankValueView.setTextColor(context.getResources().getColor(R.color.text_pink_line));
            holder.rankNumberView.setText(String.valueOf(rankList.get(position).rankId));
        } else if (rankList.get(position).rankType == 1 ||
                rankList.get(position).rankType == 2 ||
                rankList.get(position).rankType == 3 ||
                rankList.get(position).rankType == 7) {
            holder.rankNumberView.setTextColor(context.getResources().getColor(R.color.text_color_yellow_vip2));
            holder.rankValueView.setTextColor(context.getResources().getColor(R.color.text_color_yellow_vip2));
            holder.rankNumberView.setTextSize(14);
            holder.rankNumberView.setText(String.valueOf(rankList.get(position).rankId));
        } else if (rankList.get(position).rankType == 10) { // Type: INTEGER 10——starWall
            holder.rankNumberView.setTextColor(context.getResources().getColor(R.color.textview_yellow_4));
            holder.rankValueView.setTextColor(context.getResources().getColor(R.color.textview_yellow_4));
            // Type 10 gets a larger size for the prefixed label: with rankId 3 the number reads
            // "W3", while the same rank with type 5 reads "3" in pink.
            holder.rankNumberView.setTextSize(18);
            holder.rankNumberView.setText("W" + rankList.get(position).rankId);
        }

        // The int cast truncates toward zero, so a rankValue of 99.7 shows as 99, and values
        // beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
        holder.rankValueView.setText(String.valueOf((int) rankList.get(position).rankValue));
        holder.userNameView.setText(rankList.get(position).userName);

        // Each bind replaces the previous listener. The listener keeps the bind-time position and
        // reads rankList at that index only when tapped.
        holder.rankContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // rankClickListener must be set before the first tap, since it is called without a
                // check.
                rankClickListener.onRankClick(rankList.get(position));
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Item id derived from the user's uid
        return EmojiUtils.toLongId(rankList.get(position).uid);
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    public interface OnRankClickListener {
        void onRankClick(RankModel rankModel);
    }

    /**
     * Looks up the row's five child views once, so each bind only sets values on cached
     * references.
     */
    public static class RankViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatarView;
        TextView userNameView;
        TextView rankValueView;
        TextView rankNumberView;
        LinearLayout rankContainer;

        public RankViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.iv_user_image);
            userNameView = itemView.findViewById(R.id.tv_user_name);
            rankValueView = itemView.findViewById(R.id.tv_rank_value);
            rankNumberView = itemView.findViewById(R.id.tv_rank_number);
            rankContainer = itemView.findViewById(R.id.ll_user_rank);
        }
    }
}
