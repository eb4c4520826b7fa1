/*
 * Backs a RecyclerView with an optional title row, followed by either one row per MatchUser or,
 * when the list given to the constructor is empty, two fixed entries built from string and
 * drawable resources. The constructor fixes mode once. getItemCount, getItemViewType and
 * onBindViewHolder each branch on mode and showTitle, and the view type of a body row equals mode
 * (0 fixed entries, 1 users), while the title row is type 2. Row clicks go to one IntPairListener
 * as a body index plus a kind code: 1 or 2 for the fixed entries, 3 for a user.
 */
package com.cydelor.challenge.party;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.base.IntPairListener;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.challenge.widget.CircleImageView;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.glide.GlideBitmapLoader;
import com.cydelor.common.utils.bitmap.BitmapServerUtil;

import java.util.ArrayList;
import java.util.List;

public class ShareToFriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor stores the caller's list reference here, so later changes to that list show
     * up on the next count or bind. User rows index into it after removing the title offset.
     */
    List<MatchUser> users = new ArrayList<>();
    /**
     * When true, position 0 is the title and every body position is shifted by one in
     * onBindViewHolder; getItemCount adds one row for it.
     */
    private boolean showTitle = true;
    /**
     * May stay null; every click handler checks it before reporting.
     */
    private IntPairListener clickListener;
    /**
     * Serves as the context for inflating rows and for the avatar image loader.
     */
    Activity activity;
    /**
     * 0 means the user list was empty and the two fixed entries are shown; 1 means one row per
     * user. It is also returned as the view type of body rows, so its values must match the
     * branches in onCreateViewHolder.
     */
    int mode = 0;

    /**
     * Title row holder; its label uses the same view id that user rows use for the name.
     */
    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        TitleViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.tv_user_name);
        }
    }

    /**
     * User row holder: avatar image plus name.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatar;
        public TextView nameView;

        UserViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.civ_user_icon);
            nameView = view.findViewById(R.id.tv_user_name);
        }
    }

    /**
     * Fixed-entry row holder: icon, name and a description line.
     */
    public static class GameViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatar;
        public TextView nameView;
        public TextView descriptionView;

        GameViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.civ_user_icon);
            nameView = view.findViewById(R.id.tv_user_name);
            descriptionView = view.findViewById(R.id.tv_user_description);
        }
    }

    /**
     * getItemCount and getItemViewType read this flag on every call, so toggling it moves the
     * title and shifts every body row index by one.
     */
    public void setShowTitle(boolean show) {
        showTitle = show;
    }

    /**
     * mode is chosen here from users and never recomputed, so a list that is empty at construction
     * keeps the fixed-entry layout even if items are added later.
     */
    public ShareToFriendAdapter(Activity activity, List<MatchUser> users) {
        this.activity = activity;
        this.users = users;
        if (CollectionUtils.isEmpty(users)) {
            mode = 0;
        } else {
            mode = 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 inflates a user row and 2 a title row; anything else, which is mode 0,
        // inflates a fixed-entry row.
        if (viewType == 1) {
            View view = LayoutInflater.from(activity).inflate(R.layout.sn_item_share_to_friend, parent, false);
            return new UserViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(activity).inflate(R.layout.sn_item_share_to_friend_title, parent, false);
            return new TitleViewHolder(view);
        } else {
            View view = LayoutInflater.from(activity).inflate(R.layout.sn_item_share_to_game, parent, false);
            return new GameViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With the title shown, only position 0 gets type 2; every other position, and every
        // position when there is no title, gets mode.
        if (showTitle) {
            if (position == 0) {
                return 2;
            } else {
                return mode;
            }
        }
        return mode;
    }

    /**
     * Binds by view type, then turns the adapter position into a body index by subtracting one
     * when the title is shown. Example with the title shown and three users: getItemCount is 4,
     * and position 2 has type 1, becomes index 1, binds users.get(1) and reports (1, 3) on click.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The title text depends only on whether users were supplied.
        if (getItemViewType(position) == 2) {
            if (mode == 1)
                ((TitleViewHolder) holder).titleView.setText(R.string.snap_share_page_share_to_friend);
            else
                ((TitleViewHolder) holder).titleView.setText(R.string.snap_share_page_share_to_new_friend);
        } else {
            if (mode == 1) {
                // A holder of the other mode's type is left unbound.
                if (holder instanceof GameViewHolder) {
                } else {
                    if (showTitle) {
                        position -= 1;
                    }
                    // An out-of-range index is only logged, and the row keeps whatever it showed
                    // before.
                    if (position < 0 || position >= users.size()) {
                        LogUtils.log("ShareToFriendAdapter", "data not found");
                    } else {
                        MatchUser user = users.get(position);
                        ((UserViewHolder) holder).nameView.setText(user.userName);
                        // Captured at bind time, so the click reports the body index rather than
                        // the adapter position.
                        final int finalPosition = position;
                        ((UserViewHolder) holder).avatar.setTag(R.id.civ_user_icon, user);
                        // The avatar is tagged with the bound user before the asynchronous load
                        // starts. Both callbacks compare that tag with their own user and drop the
                        // result if the holder has since been rebound, so a slow load cannot
                        // overwrite a recycled row's avatar.
                        GlideBitmapLoader.of((Context) activity).setUrl(user.headImg)
                                .setScale(BitmapServerUtil.Scale.C_100_100)
                                .setCallback(new GlideBitmapLoader.LoadCallback() {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, String thumbnailUrl) {
                                        if (((UserViewHolder) holder).avatar.getTag(R.id.civ_user_icon) != user)
                                            return;
                                        ((UserViewHolder) holder).avatar.setImageBitmap(bitmap);
                                    }

                                    @Override
                                    public void onLoadFailed() {
                                        // A failed load falls back to the placeholder only under
                                        // the same tag check.
                                        if (((UserViewHolder) holder).avatar.getTag(R.id.civ_user_icon) != user)
                                            return;
                                        ((UserViewHolder) holder).avatar.setImageResource(R.drawable.sc_image_default_place_hold_100);
                                    }
                                })
                                .load();

                        // Each bind replaces the click listener, so a recycled holder never
                        // reports its previous index.
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Kind code 3 marks a user row; the first value is the index into
                                // users.
                                if (clickListener != null)
                                    clickListener.onRangeChanged(finalPosition, 3);
                            }
                        });
                    }
                }
            } else {
                if (holder instanceof UserViewHolder) {
                } else {
                    // Body indices 0 and 1 are the only fixed entries, which matches the count of
                    // 2 (3 with the title) in getItemCount.
                    if (showTitle) {
                        position -= 1;
                    }
                    if (position == 0) {
                        ((GameViewHolder) holder).nameView.setText(R.string.sc_text_wink_entrance_title_wink);
                        ((GameViewHolder) holder).descriptionView.setText(R.string.snap_share_page_wink_description);
                        ((GameViewHolder) holder).avatar.setImageResource(R.drawable.snap_icon_share_wink);
                        // The fixed entry at body index 0 reports kind 1.
                        final int finalPosition = position;
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (clickListener != null)
                                    clickListener.onRangeChanged(finalPosition, 1);
                            }
                        });
                    } else if (position == 1) {
                        ((GameViewHolder) holder).nameView.setText(R.string.sc_buttom_navigation_swipe);
                        ((GameViewHolder) holder).descriptionView.setText(R.string.snap_share_page_swipe_description);
                        ((GameViewHolder) holder).avatar.setImageResource(R.drawable.snap_icon_share_swipe);
                        // The fixed entry at body index 1 reports kind 2.
                        final int finalPosition = position;
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (clickListener != null)
                                    clickListener.onRangeChanged(finalPosition, 2);
                            }
                        });
                    }
                }
            }
        }
    }

    public void setClickListener(IntPairListener listener) {
        clickListener = listener;
    }

    @Override
    public int getItemCount() {
        // Mode 0 always has two body rows and mode 1 has one per user; either way, one title row
        // is added when showTitle is true.
        if (mode == 0) {
            return showTitle ? 3 : 2;
        } else {
            return showTitle ? users.size() + 1 : users.size();
        }
    }
}
