/*
 * Binds a RecyclerView of game rows and draws the single current game invite on the row whose game
 * id matches it. The shared inviteInfo is replaced by refreshInvite, clearInvite and the cancel,
 * accept and refuse buttons, which then redraw every row. onBindViewHolder picks each row's
 * display from that invite, its expiry time in seconds and whether the row is the selected one. A
 * play click sends a partial rebind with payload 0, which shrinks the play button into a spinner.
 * notifyInviteChanged sends payload 1, which grows it back and starts the countdown ring;
 * GameViewHolder.applyState maps states -1 to 3 onto which child views show.
 */
package com.cydelor.challenge.push.im.emoji;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.cydelor.challenge.R;
import com.cydelor.challenge.push.im.ChatActionCallback;
import com.cydelor.challenge.playland.GameModel;
import com.cydelor.challenge.server.model.GameInviteInfo;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.util.ToastUtils;
import com.cydelor.challenge.util.ViewAnimations;
import com.cydelor.challenge.widget.CircleProgressBarView;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.ClickUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.List;

/**
 * Shows the list of games together with the state of the current game invite.
 */
public class GameAdapter extends RecyclerView.Adapter<GameAdapter.GameViewHolder>
{
    /**
     * Full length of the countdown ring and the default countdown used by setState; a countdown of
     * c seconds starts the bar at MAX_PROGRESS - c, so 45 seconds left with 60 starts at 15.
     */
    public static int MAX_PROGRESS = 60;

    /**
     * Row whose full foreground overlay is hidden; every other row gets the overlay at full alpha.
     * setSelectedIndex changes it and redraws all rows.
     */
    public int selectedIndex = 1;
    /**
     * Set during a full bind to the holder bound at selectedIndex; nothing else in this class
     * assigns it.
     */
    public GameViewHolder currentHolder;

    /**
     * Corner radius in pixels for the game image, recomputed as 4dp on every onCreateViewHolder,
     * which always runs before the first bind that uses it.
     */
    private int cornerRadius;
    List<GameModel> gameList;
    public ChatActionCallback actionListener;
    /**
     * The one invite shown across all rows, held as the copy made in refreshInvite; null means no
     * invite row.
     */
    private GameInviteInfo inviteInfo;

    /**
     * The list is kept by reference, so changes made to it by the caller appear on the next
     * notify.
     */
    public GameAdapter(List<GameModel> list) {
        this.gameList = list;
    }

    /**
     * 刷新游戏消息
     * 刷新显示计时器
     * 刷新状态
     */
    public void refreshInvite(@Nullable GameInviteInfo inviteInfo) {
        // Stores inviteInfo.copy() rather than the caller's object; for my own invite in state 1
        // the invite's row first gets payload 1 (countdown animation) before the full redraw
        // below.
        if (inviteInfo != null) {
            LogUtils.debug("UfotoGame", "refresh game ：" + inviteInfo.toString());
            this.inviteInfo = inviteInfo.copy();
            // Re-checks for null because the stored value comes from copy(); if it is null no
            // partial update is sent.
            if (this.inviteInfo != null && this.inviteInfo.state == 1 && this.inviteInfo.isMyInvite) {
                notifyInviteChanged();
            }
        } else {
            LogUtils.debug("UfotoGame", "refresh game ： null");
            this.inviteInfo = null;
        }
        // Runs on both branches, so passing null also removes any invite display from every row.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public GameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sc_layout_game_view, parent, false);
        cornerRadius = DisplayUtils.dp2px(parent.getContext(), 4.0f);
        return new GameViewHolder(view);
    }

    /**
     * Partial rebinds: with no payloads this falls back to the full bind; otherwise only the first
     * payload is read, as an int parsed from its string form. 0 comes from a play click and starts
     * animateToLoading, 1 comes from notifyInviteChanged and starts animateToCountdown, and any
     * other value changes nothing.
     */
    @Override
    public void onBindViewHolder(@NonNull GameViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            if (EmojiUtils.parseInt(String.valueOf(payloads.get(0))) == 0) {
                LogUtils.info("onBindViewHolder", "beginLoadingAnimation:" + position);
                holder.animateToLoading();
            } else if (EmojiUtils.parseInt(String.valueOf(payloads.get(0))) == 1) {
                LogUtils.info("onBindViewHolder", "overLoadingAnimation");
                holder.animateToCountdown();
            }
        }
    }

    /**
     * Full bind, in this order: image or unsupported state, foreground overlay, invite state, the
     * four button listeners, and finally updateGameState, which overrides the play and cancel
     * visibility.
     */
    @Override
    public void onBindViewHolder(@NonNull GameAdapter.GameViewHolder holder, int position) {
        GameModel gameModel = gameList.get(position);
        holder.gameId = gameModel.gameId;
        // A row counts as unsupported when its game id is empty or its background resource is
        // negative; no image is loaded for it and it shows the coming-soon view.
        if (StringUtils.isEmpty(gameModel.gameId) || gameModel.backgroundImageRes< 0) {
            holder.setState(-1);    // 暂不支持的游戏
        } else {
            Glide.with(holder.itemView.getContext())
                    .load(GameModel.getGameImag(gameModel.gameId))
                    .apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(cornerRadius))))
                    .into(holder.gameImage);
        }

        // The listener is copied onto the holder only here, so a later setActionListener reaches a
        // row's buttons only after that row is bound again.
        holder.setListener(actionListener);

        // The selected row gets its overlay hidden and alpha reset to 0; other rows get it shown
        // at alpha 1, so a recycled holder never keeps the previous row's look.
        if (selectedIndex == position) {
            currentHolder = holder;
            holder.fullForeground.setVisibility(View.GONE);
            holder.fullForeground.setAlpha(0);
        } else {
            holder.fullForeground.setVisibility(View.VISIBLE);
            holder.fullForeground.setAlpha(1);
        }

        // The invite is drawn on this row only while now (in seconds) is before expiredTime.
        // Outside that window the row falls back to play or unsupported.
        if (inviteInfo != null && inviteInfo.gameId.equals(gameList.get(position).gameId)
                      && TimeUtils.currentTimeMillis() / 1000L < inviteInfo.expiredTime) {
            // The remaining seconds become the countdown: expiredTime 1000 with now at 955 gives
            // 45, so the ring starts at 15 of 60. The sender gets state 2 (cancel shown), the
            // receiver state 3 (accept and refuse); any invite state other than 1 shows plain
            // play.
            if (inviteInfo.isMyInvite) {
                if (inviteInfo.state == 1) {
                    holder.applyState(2, (int) (inviteInfo.expiredTime - TimeUtils.currentTimeMillis()/1000));
                } else {
                    holder.setState(0);
                }
            } else {
                if (inviteInfo.state== 1) {
                    holder.applyState(3, (int) (inviteInfo.expiredTime - TimeUtils.currentTimeMillis()/1000));
                } else {
                    holder.setState(0);
                }
            }
        } else {
            // Repeats the unsupported test because this branch also covers rows whose supported
            // state was not yet set by the invite logic above.
            if (StringUtils.isEmpty(gameModel.gameId) || gameModel.backgroundImageRes < 0) {
                holder.setState(-1);
            } else {
                holder.setState(0);
            }
        }

        // Each click listener uses the position captured when it was set and reads gameList at
        // that index on click.
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated quick clicks are dropped by ClickUtils.isFastClick before any other
                // check.
                if (ClickUtils.isFastClick()) {
                    return;
                }

                // Without a network only a toast is shown; the listener is not called and no
                // animation starts.
                if (!NetworkUtils.isNetworkAvailable(holder.itemView.getContext())) {
                    ToastUtils.showShort(holder.itemView.getContext(), R.string.toast_network_error_and_retry);
                    return;
                }

                if (holder.listener != null) {
                    holder.listener.onPlayClick(gameList.get(position).gameId);
                }

                // Payload 0 makes only this row rebind through the partial path, which runs
                // animateToLoading instead of a full bind.
                notifyItemChanged(position, 0);
            }
        });

        // Cancel, accept and refuse follow one order: the invite is dropped and all rows redrawn
        // first, and only then is the listener told, so the listener sees an adapter with no
        // invite.
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }

                inviteInfo = null;
                LogUtils.debug("UfotoGame", "refresh game ： null");
                notifyDataSetChanged();
                if (holder.listener != null) {
                    holder.listener.onCancelClick(gameList.get(position).gameId);
                }
            }
        });

        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }

                inviteInfo = null;
                LogUtils.debug("UfotoGame", "refresh game ： null");
                notifyDataSetChanged();
                if (holder.listener != null) {
                    holder.listener.onAcceptClick(gameList.get(position).gameId);
                }
            }
        });

        holder.refuseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }

                inviteInfo = null;
                LogUtils.debug("UfotoGame", "refresh game ： null");
                notifyDataSetChanged();
                if (holder.listener != null) {
                    holder.listener.onRefuseClick(gameList.get(position).gameId);
                }
            }
        });

        // Runs last so its play and cancel visibility wins over what applyState set; it also
        // requires an unexpired invite in state 1 on this game.
        updateGameState(gameModel.gameId, holder);
    }

    /**
     * Returns 0 when there is no invite; otherwise the stored state, even once the invite has
     * expired.
     */
    public int getInviteState() {
        return inviteInfo== null ? 0 : inviteInfo.state;
    }

    /**
     * Redraws all rows so both the old and the new selected row get their overlay updated.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull GameAdapter.GameViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public int getItemCount() {
        if (CollectionUtils.isEmpty(gameList)) {
            return 0;
        }
        return gameList.size();
    }

    /**
     * Linear search by game id; an id not in the list gives 0, the first row, not -1.
     */
    public int indexOfGame(String gameId) {
        for (int i = 0; i < gameList.size(); i++) {
            if (gameList.get(i).gameId.equals(gameId)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns 0 both when there is no invite and when the invite's game is not in the list, so the
     * result alone cannot tell these from row 0.
     */
    public int indexOfInvite() {
        if (inviteInfo == null ) {
            return 0;
        }

        for (int i= 0; i< gameList.size(); i++) {
            if (gameList.get(i).gameId.equals(inviteInfo.gameId)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Skips the redraw when there is no invite to clear.
     */
    public void clearInvite() {
        if (inviteInfo == null) {
            return;
        }
        inviteInfo = null;
        notifyDataSetChanged();
    }

    /**
     * Active while expiredTime, in seconds, is later than now truncated to seconds: with
     * expiredTime 1000 it is true at 999999 ms and false from 1000000 ms.
     */
    public boolean hasActiveInvite() {
        return inviteInfo != null && inviteInfo.expiredTime > TimeUtils.currentTimeMillis() / 1000L;
    }

    /**
     * True only for an unexpired invite in state 1.
     */
    public boolean isInviteInProgress() {
        if (hasActiveInvite()) {
            return inviteInfo.state == 1;
        } else {
            return false;
        }
    }

    /**
     * Inner class, so its countdown callback reads the adapter's current inviteInfo and
     * actionListener rather than copies.
     */
    public class GameViewHolder extends RecyclerView.ViewHolder {

        FrameLayout loadingBackground;
        FrameLayout bottomContainer;
        TextView playButton;
        TextView cancelButton;
        TextView refuseButton;
        TextView acceptButton;

        FrameLayout countdownContainer;
        CircleProgressBarView progressBar;
        View buttonContainer;
        View comingSoonView;
        ImageView gameImage;
        View fullForeground;
        public ChatActionCallback listener;

        View loadingView;
        ImageView loadingImage;
        /**
         * Set on each full bind and used in the debug log lines.
         */
        String gameId = "";
        /**
         * Seconds left on the ring; applyState keeps the old value when given zero or less, so
         * states 2 and 3 then restart from it.
         */
        int countdown = 60;
        /**
         * One of -1 to 3 as handled in applyState; animateToLoading reads it to avoid overwriting
         * the countdown state.
         */
        private int state = 0;//显示状态

        GameViewHolder(View itemView) {
            super(itemView);
            gameImage = itemView.findViewById(R.id.iv_game_image);
            countdownContainer = itemView.findViewById(R.id.fl_game_time_count_down);
            loadingBackground = itemView.findViewById(R.id.fl_loading_background);
            buttonContainer =itemView.findViewById(R.id.ll_game_button_container);

            loadingView= itemView.findViewById(R.id.view_fl_loading);
            loadingImage = itemView.findViewById(R.id.iv_game_card_loading);
            progressBar = countdownContainer.findViewById(R.id.circle_progress_bar);

            bottomContainer = itemView.findViewById(R.id.fl_bottom);
            playButton = itemView.findViewById(R.id.tv_game_button_play);
            cancelButton = itemView.findViewById(R.id.tv_game_button_cancel);
            refuseButton = itemView.findViewById(R.id.tv_game_button_refuse);
            acceptButton = itemView.findViewById(R.id.tv_game_button_accept);
            comingSoonView = itemView.findViewById(R.id.ll_game_coming_soon);
            fullForeground = itemView.findViewById(R.id.view_full_fore_ground);
            // Starts each new holder in play state with a full countdown of MAX_PROGRESS.
            setState(0);    // 设置为游戏状态
        }

        void setListener(ChatActionCallback listener) {
            this.listener = listener;
        }

        /**
         * Passes MAX_PROGRESS as the countdown, so any call here also resets the stored countdown
         * to that value.
         */
        public void setState(int state) {
            applyState(state, MAX_PROGRESS);
        }
        /**
         * States -1, 0 and 1 cancel the ring animation; 2 and 3 restart it from this.countdown.
         * Any other value only records the state and countdown without changing views.
         */
        public void applyState(int state, int countdown) {

            LogUtils.debug("refreshView", "gameID:" + gameId + ",state:" + state);
            if (countdown> 0) {
                this.countdown = countdown;
            }

            this.state = state;
            switch (this.state) {
                // Only the bottom container is hidden; play, cancel, loading background and button
                // container keep their previous visibility.
                case -1:    //暂不支持的游戏
                    comingSoonView.setVisibility(View.VISIBLE);
                    gameImage.setVisibility(View.GONE);
                    countdownContainer.setVisibility(View.GONE);

                    bottomContainer.setVisibility(View.GONE);
                    progressBar.cancelAnimation();
                    break;
                case 0:     //游戏状态
                    comingSoonView.setVisibility(View.GONE);
                    gameImage.setVisibility(View.VISIBLE);
                    countdownContainer.setVisibility(View.GONE);

                    bottomContainer.setVisibility(View.VISIBLE);

                    playButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);

                    loadingBackground.setVisibility(View.GONE);
                    buttonContainer.setVisibility(View.GONE);
                    progressBar.cancelAnimation();
                    break;
                // Loading state: play and cancel hidden, loading background shown, set at the end
                // of animateToLoading.
                case 1:
                    comingSoonView.setVisibility(View.GONE);
                    gameImage.setVisibility(View.VISIBLE);
                    countdownContainer.setVisibility(View.GONE);

                    bottomContainer.setVisibility(View.VISIBLE);

                    playButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);

                    loadingBackground.setVisibility(View.VISIBLE);
                    buttonContainer.setVisibility(View.GONE);
                    progressBar.cancelAnimation();
                    break;
                case 2:     //主动游戏状态
                    comingSoonView.setVisibility(View.GONE);
                    gameImage.setVisibility(View.VISIBLE);
                    countdownContainer.setVisibility(View.VISIBLE);

                    bottomContainer.setVisibility(View.VISIBLE);

                    playButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    loadingBackground.setVisibility(View.GONE);
                    buttonContainer.setVisibility(View.GONE);
                    startCountdown(this.countdown);
                    break;
                case 3:     //被动游戏状态
                    comingSoonView.setVisibility(View.GONE);
                    gameImage.setVisibility(View.VISIBLE);
                    countdownContainer.setVisibility(View.VISIBLE);

                    bottomContainer.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    loadingBackground.setVisibility(View.GONE);
                    buttonContainer.setVisibility(View.VISIBLE);
                    startCountdown(this.countdown);
                    break;
            }
        }

        /**
         * A countdown of zero or less is replaced by MAX_PROGRESS, which gives a starting progress
         * of 0.
         */
        private void startCountdown(int countdown) {

            if (countdown > 0) {
                this.countdown = countdown;
            } else {
                this.countdown = MAX_PROGRESS;
            }

            progressBar.setMaxProgress(MAX_PROGRESS);
            // A new listener is set on every start. When the ring ends, onRetry is sent if both an
            // action listener and an invite exist, and the row returns to play state only if
            // progress reached MAX_PROGRESS.
            progressBar.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { }

                @Override
                public void onAnimationEnd(Animator animation) {

                    if (actionListener != null && inviteInfo != null) {
                        actionListener.onRetry();
                    }

                    if (progressBar.getProgress() == MAX_PROGRESS) {
                        setState(0);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) { }
                @Override
                public void onAnimationRepeat(Animator animation) { }
            });
            // Starts at the elapsed part: a countdown of 45 with MAX_PROGRESS 60 gives progress
            // 15.
            progressBar.setProgress(MAX_PROGRESS- this.countdown);
        }

        /**
         * Over 300 ms linearly shrinks loadingView from the play button's width to its height:
         * with width 200 and height 40, widthDecrease is 160 and the width runs 200 to 40. At the
         * end the loading image spins and the row moves to state 1.
         */
        public void animateToLoading() {

            ValueAnimator widthAnimator = ValueAnimator.ofFloat(0,1).setDuration(300);

            int widthDecrease = playButton.getWidth() - playButton.getHeight();
            widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    FrameLayout.LayoutParams layoutParams =(FrameLayout.LayoutParams) loadingView.getLayoutParams();
                    layoutParams.width = playButton.getWidth() - (int) ((float) animation.getAnimatedValue() * widthDecrease);
                    loadingView.setLayoutParams(layoutParams);
                }
            });

            widthAnimator.setInterpolator(new LinearInterpolator());
            widthAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                    // At the start the play button is hidden and loadingView is set to the full
                    // button width so it covers the gap.
                    loadingImage.clearAnimation();
                    playButton.setVisibility(View.GONE);

                    FrameLayout.LayoutParams layoutParams =(FrameLayout.LayoutParams) loadingView.getLayoutParams();
                    layoutParams.width = playButton.getWidth();
                    loadingView.setLayoutParams(layoutParams);
                    loadingView.setBackgroundResource(R.drawable.sc_shape_gradient_with_corner_20);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    FrameLayout.LayoutParams layoutParams =(FrameLayout.LayoutParams) loadingView.getLayoutParams();
                    layoutParams.width = playButton.getHeight();
                    layoutParams.height = playButton.getHeight();

                    loadingView.setLayoutParams(layoutParams);
                    loadingView.setBackgroundResource(R.drawable.sc_shape_gradient_with_corner_20);
                    ViewAnimations.startSpin(loadingImage);

                    // Unless the row has already moved to the countdown state, it is put into
                    // loading.
                    if (state !=2) {
                        setState(1);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            // The loading background is shown before the first frame, while the holder's state is
            // still its previous one.
            loadingBackground.setVisibility(View.VISIBLE);
            widthAnimator.start();
        }

        /**
         * Reverse of animateToLoading over 300 ms: loadingView starts as a square of the button
         * height, then grows linearly from 30dp by widthDecrease; with 30dp as 90px, width 200 and
         * height 40, it runs 90 to 250. At the end the spinner stops, the loading background hides
         * and the row always moves to state 2.
         */
        public void animateToCountdown() {
            ValueAnimator widthAnimator = ValueAnimator.ofFloat(0,1).setDuration(300);

            int widthDecrease = playButton.getWidth() - playButton.getHeight();
            int widthMin = DisplayUtils.dp2px(loadingView.getContext(), 30.0f);
            widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    FrameLayout.LayoutParams layoutParams =(FrameLayout.LayoutParams) loadingView.getLayoutParams();
                    layoutParams.width = widthMin+ (int) ((float) animation.getAnimatedValue() * widthDecrease);
                    loadingView.setLayoutParams(layoutParams);
                }
            });

            widthAnimator.setInterpolator(new LinearInterpolator());
            widthAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                    FrameLayout.LayoutParams layoutParams =(FrameLayout.LayoutParams) loadingView.getLayoutParams();
                    layoutParams.width = playButton.getHeight();
                    layoutParams.height = playButton.getHeight();

                    loadingView.setLayoutParams(layoutParams);
                    loadingView.setBackgroundResource(R.drawable.sc_shape_emotion_keyboard_bg);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    loadingImage.clearAnimation();
                    loadingBackground.setVisibility(View.GONE);

                    setState(2);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            widthAnimator.start();
        }
    }

    /**
     * Read directly by the countdown end callback; holders only pick it up on their next full
     * bind.
     */
    public void setActionListener(ChatActionCallback listener) {
        this.actionListener = listener;
    }

    /**
     * Payload 1 sends the invite's row to animateToCountdown; if that game is not in the list,
     * indexOfGame points it at row 0.
     */
    public void notifyInviteChanged() {
        if (inviteInfo == null) {
            return;
        }
        notifyItemChanged(indexOfGame(inviteInfo.gameId), 1);
    }

    /**
     * Returns null both for an empty list and for an id that matches no game.
     */
    public GameModel findGame(String gameId) {
        if (CollectionUtils.isEmpty(gameList)) {
            return null;
        }
        for (GameModel model : gameList) {
            if (model.gameId.equals(gameId)) {
                return model;
            }
        }
        return null;
    }

    /**
     * Sets only the play and cancel buttons. For an unexpired in-progress invite on this game, my
     * own shows cancel and a received one hides both. Otherwise play is shown.
     */
    public void updateGameState(String gameId, GameViewHolder viewHolder) {

        LogUtils.debug("showGameState", "gameId:" + gameId + ", gameViewHolder:" + viewHolder.gameId);
        // hasActiveInvite runs first, so inviteInfo is not null when its state and gameId are
        // read.
        if (hasActiveInvite() && inviteInfo.state == 1 && inviteInfo.gameId.equals(gameId)) {
            //我邀请
            if (inviteInfo.isMyInvite) {
                viewHolder.playButton.setVisibility(View.GONE);
                viewHolder.cancelButton.setVisibility(View.VISIBLE);
            } else { //对方邀请
                viewHolder.playButton.setVisibility(View.GONE);
                viewHolder.cancelButton.setVisibility(View.GONE);
            }
        } else {
            viewHolder.playButton.setVisibility(View.VISIBLE);
            viewHolder.cancelButton.setVisibility(View.GONE);
        }
    }
}
