/*
 * Shows a list of GameModel entries as rounded thumbnails, each with an optional play button.
 * onCreateViewHolder hands off to newViewHolder, which stores the parent's Context and sets the
 * corner radius; onBindViewHolder hands off to bindGame. bindGame sets the button from showButton,
 * loads the image with Glide once the view is laid out, and on a tap records mOffsetX before
 * passing the position to the IntPairListener. showAllButtons and hideAllButtons set showButton on
 * every model and rebind all rows. The adapter holds the caller's list itself, not a copy.
 */
package com.cydelor.challenge.push.im.emoji;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.IntPairListener;
import com.cydelor.challenge.playland.GameModel;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.widget.transformations.CropTransformation;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;

import java.util.List;

public class GameEmojiAdapter extends RecyclerView.Adapter<GameEmojiAdapter.GameViewHolder> {

    List<GameModel> mGames;
    Context mContext;
    IntPairListener mClickListener;
    /**
     * Set to 4dp in pixels only inside newViewHolder, so it stays 0 until the first view holder is
     * created.
     */
    private int mCornerRadius;

    /**
     * Written on each tap before the listener is called, so a listener can read it. Example:
     * screen width 1080, item left edge 100, item width 200 gives 540 - (100 + 100) = 340; a
     * positive value means the item sits left of centre.
     */
    public float mOffsetX = 0;

    public GameEmojiAdapter(List<GameModel> games) {
        mGames = games;
    }

    public void setClickListener(IntPairListener listener) {
        mClickListener = listener;
    }

    /**
     * Runs for every new holder and overwrites mContext and mCornerRadius each time, so both
     * follow the most recent parent.
     */
    public GameViewHolder newViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        mCornerRadius = DisplayUtils.dp2px(mContext, 4.0f);
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game_small_in_chat, parent, false);
        return new GameViewHolder(view);
    }

    /**
     * Returns the fixed string "00" for a null or empty list or an index outside it. With 3 games,
     * pos 3 or -1 both give "00".
     */
    public String getGameId(int pos) {
        if (CollectionUtils.isEmpty(mGames) || pos > (mGames.size() - 1) || pos < 0) {
            return "00";
        }
        return mGames.get(pos).gameId;
    }

    /**
     * The Runnable and the click listener both use the position captured here at bind time.
     */
    public void bindGame(GameViewHolder holder, final int position) {
        // An index outside the list leaves the holder untouched.
        if (position < 0 || position >= mGames.size()) {
            return;
        }
        if (mGames.get(position).showButton) {
            holder.mPlayButton.setVisibility(View.VISIBLE);
        } else {
            holder.mPlayButton.setVisibility(View.GONE);
        }
        // Posting defers the load until the view has been measured; before layout the measured
        // width and height are 0, and the crop below needs the real size.
        holder.mGameImage.post(new Runnable() {
            @Override
            public void run() {
                // Glide refuses loads for a destroyed Activity, so the load is skipped if the
                // context's Activity has gone.
                if (mContext instanceof Activity && AppUtils.isActivityDestroyed((Activity) mContext)) {
                    return;
                }
                Glide.with(mContext)
                        .load(GameModel.getGameImag(mGames.get(position).gameId))
                        .apply(buildRequestOptions(mGames.get(position),
                                holder.mGameImage.getMeasuredWidth(), holder.mGameImage.getMeasuredHeight()))
                        .into(holder.mGameImage);
            }
        });

        holder.mGameImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int[] locations = new int[2];
                view.getLocationOnScreen(locations);

                // horizontal distance from the item's center to the screen's center
                mOffsetX = DisplayUtils.getScreenWidth(mContext) / 2 - (locations[0] + view.getWidth() / 2);

                // The listener receives the position and a count of 1.
                if (mClickListener != null) {
                    mClickListener.onRangeChanged(position, 1);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull GameViewHolder holder, int position) {
        bindGame(holder, position);
    }

    @NonNull
    @Override
    public GameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    /**
     * Only gameId "-1" uses a centre crop; every other game is cropped to the view's measured
     * size, keeping the top of the image. Both paths round the corners by mCornerRadius.
     */
    private RequestOptions buildRequestOptions(GameModel gameModel, int width, int height) {
        if ("-1".equals(gameModel.gameId)) {
            return RequestOptions.bitmapTransform(
                    new MultiTransformation<>(
                            new CenterCrop(),
                            new RoundedCorners(mCornerRadius)));

        }
        return RequestOptions.bitmapTransform(new
                MultiTransformation<>(new
                CropTransformation(width, height, CropTransformation.CropType.TOP),
                new RoundedCorners(mCornerRadius)));

    }

    /**
     * Calling notifyDataSetChanged rebinds every row, so each row also posts a fresh image load.
     */
    public void showAllButtons() {
        for (int i = 0; i < getItemCount(); i++) {
            mGames.get(i).showButton = true;
        }
        notifyDataSetChanged();
    }

    public void hideAllButtons() {
        for (int i = 0; i < getItemCount(); i++) {
            mGames.get(i).showButton = false;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Both a null list and an empty list count as 0 items.
        if (CollectionUtils.isEmpty(mGames)) {
            return 0;
        }
        return mGames.size();
    }

    public class GameViewHolder extends RecyclerView.ViewHolder {
        TextView mPlayButton;
        ImageView mGameImage;

        public GameViewHolder(View itemView) {
            super(itemView);
            mGameImage = itemView.findViewById(R.id.rcv_game_image_in_chat);
            mPlayButton = itemView.findViewById(R.id.tv_game_button_in_chat_play);
        }
    }
}
