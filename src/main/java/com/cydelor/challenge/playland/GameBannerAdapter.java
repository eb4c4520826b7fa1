/*
 * Feeds a RecyclerView with one card per GameModel and sizes every card from the screen width when
 * the adapter is built. createItemHolder inflates each card, sets its root to itemWidth by
 * itemHeight and makes its foreground a square of side itemWidth. bindItemHolder then fills only
 * rows whose model type is 1, showing the game image, the name and a scrolling player count. The
 * play button checks connectivity when tapped and reports the row through the IntPairListener as
 * (position, 1). setGames keeps the caller's list itself rather than copying it, so the adapter
 * shows that list's later contents after a notify call.
 */
package com.cydelor.challenge.playland;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.base.IntPairListener;
import com.cydelor.challenge.util.ToastUtils;
import com.cydelor.challenge.widget.AutoScrollTextView;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Card sizes are computed once in the constructor and applied to every holder, so a change in
 * screen width needs a new adapter.
 */
public class GameBannerAdapter extends RecyclerView.Adapter<GameBannerAdapter.GameViewHolder> {
    private Context context;
    private List<GameModel> games;
    private GameItemListener listener;

    /**
     * Receives play-button taps as (position, 1). While it is null, a tap still runs the network
     * check and shows the toast, but nothing else happens.
     */
    private IntPairListener itemClickListener;

    public interface GameItemListener {
    }

    /**
     * The cast to IntPairListener selects the private three-argument constructor, so the adapter
     * starts with no click listener until setItemClickListener is called.
     */
    GameBannerAdapter(Context context, List<GameModel> games) {
        this(context, games, (IntPairListener) null);
    }

    private GameBannerAdapter(Context context, List<GameModel> games, IntPairListener itemClickListener) {
        this.context = context;
        setGames(games);
        setItemClickListener(itemClickListener);

        // Fits two cards per row: 48dp of horizontal space is taken off the screen width and the
        // rest is halved. For example, a 1080px screen at 3x density gives (1080 - 144) / 2 =
        // 468px.
        itemWidth = (DisplayUtils.getScreenWidth(context) - DisplayUtils.dp2px(context, 48f)) / 2;
        // Keeps a 156:168 width-to-height ratio, so a 468px card is (int)(468 * 168 / 156) = 504px
        // tall.
        itemHeight = (int) (itemWidth * 168f / 156f);
    }

    void setListener(GameItemListener listener) {
        this.listener = listener;
    }

    /**
     * A null argument becomes an empty list, so the size() and get() calls in getItemViewType and
     * bindItemHolder never meet a null list.
     */
    void setGames(List<GameModel> games) {
         if (games != null) {
            this.games = games;
        } else {
            this.games = new ArrayList<>();
         }
    }

    private int itemWidth;
    private int itemHeight;

    @Override
    public GameViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Sizing happens at creation rather than at bind, so each view gets its dimensions once and
     * keeps them when it is recycled.
     */
    public GameViewHolder createItemHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game_banner_in_playland, parent, false);
        GameViewHolder holder = new GameViewHolder(view);

        ViewGroup.LayoutParams LayoutParams = holder.itemRoot.getLayoutParams();
        LayoutParams.width = itemWidth;
        LayoutParams.height = itemHeight;
        holder.itemRoot.setLayoutParams(LayoutParams);

        LayoutParams = holder.foreground.getLayoutParams();
        // The foreground becomes a square whose side equals the card width, for example 468 by 468
        // inside a 468 by 504 card.
        LayoutParams.height = LayoutParams.width = itemWidth;
        holder.foreground.setLayoutParams(LayoutParams);

        return holder;
    }

    /**
     * Returns an empty string when the list is empty or the position is out of range, so callers
     * can pass any index without checking it first.
     */
    String getGameIdAt(int position) {
        if (!CollectionUtils.isEmpty(games) && position >= 0 && position < games.size()) {
            return games.get(position).gameId;
        }
        return "";
    }

    @Override
    public void onBindViewHolder(GameViewHolder holder, final int position) {
        bindItemHolder(holder, position);
    }

    public void bindItemHolder(final GameViewHolder holder, final int position) {
        // Only rows of model type 1 are filled. Other types, and out-of-range positions that
        // getItemViewType reports as -1, keep whatever their inflated layout shows.
        if (getItemViewType(position) == 1) {
            final GameModel game = games.get(position);
            final GameModel g = game;
            Log.d("GameModel", g.toString());
            // Both the image resource and the name string resource are looked up from gameId
            // through GameModel's static mappings.
            int resId = GameModel.getGameImag(game.gameId);
            holder.backgroundImage.setImageResource(resId);
            holder.nameText.setText(context.getString(GameModel.getGameName(game.gameId)));

            int playerCount = game.userCount;
            final ArrayList<String> list = new ArrayList<>();

            // Connectivity is read once per bind, so the count and its labels reflect the network
            // state when the row was last bound, not later changes.
            boolean isNetworkConnected = NetworkUtils.isNetworkAvailable(context);
            // When offline, both the count view and its unit label are hidden.
            if (!isNetworkConnected) {
                list.add("0");
                holder.unitText.setVisibility(View.GONE);
                holder.desText.setVisibility(View.GONE);
            } else {
                // A count of zero or less is replaced by a random figure. The figure is drawn
                // again on every bind, so the same row can show different numbers as it scrolls
                // back into view.
                if (playerCount <= 0) {
                    list.add(String.valueOf((int) (Math.random() * 1000) + 2189));// random from 2189 to 3188
                } else {
                    list.add(String.valueOf(game.userCount));
                }
                holder.unitText.setVisibility(View.VISIBLE);
                holder.desText.setVisibility(View.VISIBLE);
                holder.desText.setTextList(list);
                holder.desText.startScroll();
            }

            // Each bind replaces the previous listener. The position is captured at bind time, so
            // the listener reports the index this row had when it was last bound.
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Connectivity is checked again at tap time because it may have dropped since
                    // the row was bound.
                    if (!NetworkUtils.isNetworkAvailable(holder.itemRoot.getContext())) {
                        ToastUtils.showShort(context, R.string.toast_network_error_and_retry);
                        return;
                    }
                    if (itemClickListener != null) {
                        itemClickListener.onRangeChanged(position, 1);
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions return -1 instead of throwing, and bindItemHolder then skips
        // them.
        if (position >= 0 && position < games.size()) {
            return games.get(position).mModelType;
        } else {
            return -1;
        }
    }

    @Override
    public int getItemCount() {
        return CollectionUtils.isEmpty(games) ? 0 : games.size();
    }

    public void setItemClickListener(IntPairListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Looks up each child view once, when the holder is created, so binding never searches the
     * view tree. itemRoot is the inflated card itself.
     */
    public static class GameViewHolder extends RecyclerView.ViewHolder {
        ImageView backgroundImage;
        TextView playButton;
        TextView nameText;
        AutoScrollTextView desText;
        TextView unitText;
        View itemRoot;
        View foreground;

        GameViewHolder(View itemView) {
            super(itemView);
            itemRoot = itemView;
            nameText = itemView.findViewById(R.id.sc_tv_game_name);
            desText = itemView.findViewById(R.id.sc_tv_game_des);
            unitText = itemView.findViewById(R.id.sc_tv_game_des_unit);
            backgroundImage = itemView.findViewById(R.id.sc_iv_game_background);
            playButton = itemView.findViewById(R.id.tv_play);
            foreground = itemView.findViewById(R.id.iv_foreground);
        }
    }

    /**
     * Maps the ids "00" to "03" to fixed English names, and any other id yields an empty string.
     * gameId must not be null, because a switch on a null String throws NullPointerException.
     */
    String mapGameName(String gameId) {
        String name = "";
        switch (gameId) {
            case "00":
                name = "KnifeHit";
                break;
            case "01":
                name = "EliminateBricks";
                break;
            case "02":
                name = "FlyingChess";
                break;
            case "03":
                name = "SnakeLadder";
                break;
        }

        return name;
    }

}
