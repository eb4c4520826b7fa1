/*
 * Binds friend rows in a RecyclerView. Each row shows the avatar, a preview of the most recent
 * message, a bracketed relative time, the send state and, for dating users, a countdown badge
 * driven by a shared CountdownTextManager. When a badge's countdown expires, fetchGameStatus asks
 * the server for that user's activity status, updates the cached friend in UserManager and calls
 * refreshUser, which copies the cached friend back into the list and rebinds the row. Clicks and
 * long clicks are reported with the adapter position read at tap time. Long clicks also carry the
 * last raw touch point stored by the row's touch listener.
 */
package com.cydelor.challenge.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.IntPairListener;
import com.cydelor.challenge.base.PointListener;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.push.im.emoji.EmojiUtil;
import com.cydelor.challenge.push.im.server.ChatMsgText;
import com.cydelor.challenge.push.pushCore.FireBaseMessage;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.CountdownTextManager;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.vote.GameStatusResponse;
import com.cydelor.challenge.widget.CircleImageView;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.common.utils.bitmap.BitmapServerUtil;
import com.cydelor.common.utils.glide.GlideBitmapLoader;

import java.util.List;
import java.util.Locale;

/**
 * 好友列表adapter
 */
public class FriendListAdapter extends RecyclerView.Adapter<FriendListAdapter.FriendViewHolder> {

    private Context context;
    private List<MatchUser> users;
    private IntPairListener onItemClickListener;
    private PointListener onItemLongClickListener;
    /**
     * Raw screen coordinates of the latest touch on any row. Each row's touch listener writes them
     * and the long-click handler reads them, so one pair is shared by all rows.
     */
    private float touchX = 0;
    private float touchY = 0;
    /**
     * Shared by all rows. It ticks the remainder TextViews registered with addView and calls the
     * expire listener when one runs out.
     */
    CountdownTextManager countdownManager;

    FriendListAdapter(Context context, List<MatchUser> users) {
        this.context = context;
        this.users = users;
        // The manager is built with the configured dating activity length, read from
        // ChallengePrefs at construction.
        countdownManager = new CountdownTextManager(ChallengePrefs.getDatingActivitySeconds(context));
        countdownManager.setListener(new CountdownTextManager.ExpireListener() {
            @Override
            public void onExpired(TextView v) {
                // The badge's tag holds the uid it was registered for; without a tag there is no
                // user to query.
                if (v == null || v.getTag() == null) {
                    return;
                }
                fetchGameStatus(v.getTag().toString(), v);
            }
        });
    }

    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FriendViewHolder holder = createFriendViewHolder(parent, viewType);
        return holder;
    }

    public FriendViewHolder createFriendViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_user_in_friend_list, parent, false);
        return new FriendViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FriendViewHolder v, int position) {
        bindFriendViewHolder(v, position);
    }

    public void bindFriendViewHolder(final FriendViewHolder holder, final int position) {
        final MatchUser user = users.get(position);

        // A recycled row may still be registered for another user's countdown. It is removed here
        // so that user's timer stops writing into this row.
        if (holder.remainderText.getTag() != null && !user.uid.equals(holder.remainderText.getTag())) {
            countdownManager.removeView(holder.remainderText);
        }

        // 显示头像
        holder.avatar.setImageResource(R.drawable.sc_image_default_place_hold_100);
        // The placeholder is set first so a recycled row does not keep the previous image while
        // loading. The tag records which MatchUser object this request belongs to.
        holder.avatar.setTag(R.id.riv_image_user_photo, user);
        GlideBitmapLoader.of(holder.itemView.getContext())
                .setUrl(user.getHeadImageUrl())
                .setScale(BitmapServerUtil.Scale.C_100_100)
                .setCallback(new GlideBitmapLoader.LoadCallback() {
                    @Override
                    public void onResourceReady(Bitmap resource, final String originUrl) {
                        // The bitmap is applied only while the row is still bound to this user.
                        if (holder.avatar.getTag(R.id.riv_image_user_photo) == user) {
                            holder.avatar.setImageBitmap(resource);
                        }
                    }

                    @Override
                    public void onLoadFailed() {

                    }
                }).loadWithSmallScreenWebp();

        // 显示发送消息状态
        if (user.sendType == 3) {
            // sendType 3 shows the failed icon and 1 the sending icon; any other value hides the
            // icon.
            holder.sendStateIcon.setVisibility(View.VISIBLE);
            holder.sendStateIcon.setImageResource(R.drawable.sc_icon_send_failed);
        } else if (user.sendType == 1) {
            holder.sendStateIcon.setVisibility(View.VISIBLE);
            holder.sendStateIcon.setImageResource(R.drawable.sc_icon_send_ing);
        } else {
            holder.sendStateIcon.setVisibility(View.GONE);
        }

        // A recentMsg whose sendTime is Long.MIN_VALUE is handled like a missing message: the row
        // takes the else branch, which shows a time only from isNew or createTime.
        if (user.recentMsg != null && user.recentMsg.sendTime != Long.MIN_VALUE) {
            holder.timeText.setVisibility(View.VISIBLE);

            // The preview is chosen by msgType in this order. Types 7, 4, 905/906 and 6 show fixed
            // descriptions, 904 shows match text, and 1 shows the text content. Other types show
            // the body with emoji spans, or a fixed unknown-type string when FireBaseMessage marks
            // the type unsupported. An empty body hides the preview.
            if (user.recentMsg.msgType == 7) {
                // GIF消息显示
                holder.messageText.setText(DisplayUtils.getString(context, R.string.text_gif_des));
                holder.messageText.setVisibility(View.VISIBLE);
            } else if (user.recentMsg.msgType == 4) {
                // 图片消息显示
                holder.messageText.setText(DisplayUtils.getString(context, R.string.text_image_des));
                holder.messageText.setVisibility(View.VISIBLE);
            } else if (user.recentMsg.msgType == 905 ||
                    user.recentMsg.msgType == 906) {
                // 礼物消息显示
                holder.messageText.setText(DisplayUtils.getString(context, R.string.sc_text_gift));
                holder.messageText.setVisibility(View.VISIBLE);
            } else if (user.recentMsg.msgType == 6) {
                // 语音消息显示
                holder.messageText.setText(DisplayUtils.getString(context, R.string.text_voice_des));
                holder.messageText.setVisibility(View.VISIBLE);
            } else if (user.recentMsg.msgType == 904) {
                String matchActivityTips;
                // For dating users the match text embeds the configured activity length from
                // ChallengePrefs, formatted by EmojiUtils, rather than the user's remaining time.
                // Other users get the default match text with their user name.
                if (user.isDatingUser()) {
                    //配对成功
                    String str = EmojiUtils.formatCountdown(ChallengePrefs.getDatingActivitySeconds(context));
                    matchActivityTips = String.format(context.getString(R.string.sc_text_wink_chat_countdown), str, EmojiUtils.toEmoji(0x1F61C));
                } else {
                    /*配对成功，默认文案*/
                    matchActivityTips = String.format(DisplayUtils.getString(context, R.string.sc_tips_match_success_default), user.userName);
                }
                holder.messageText.setText(matchActivityTips);
                holder.messageText.setVisibility(View.VISIBLE);

            } else if (user.recentMsg.msgType == 1) {
                // A parsed ChatMsgText supplies the content; otherwise the raw body is used. An
                // empty body clears the text so a recycled row does not keep the old preview.
                if (user.recentMsg.mChatMsg instanceof ChatMsgText) {
                    ChatMsgText text = ((ChatMsgText) user.recentMsg.mChatMsg);
                    holder.messageText.setText(EmojiUtil.applyEmojiSpans(context, holder.messageText, text.mContent));
                } else {
                    if (StringUtils.isNotEmpty(user.recentMsg.body)) {
                        holder.messageText.setText(EmojiUtil.applyEmojiSpans(context, holder.messageText, user.recentMsg.body));
                    } else {
                        holder.messageText.setText("");
                    }
                }
                holder.messageText.setVisibility(View.VISIBLE);
            } else if (StringUtils.isNotEmpty(user.recentMsg.body)) {
                // Types that FireBaseMessage reports as unsupported show a generic string instead
                // of their body.
                if (FireBaseMessage.isNotSupport(user.recentMsg.msgType)) {
                    holder.messageText.setText(DisplayUtils.getString(context, R.string.text_unknown_message_type));
                } else {
                    holder.messageText.setText(EmojiUtil.applyEmojiSpans(context, holder.messageText, user.recentMsg.body));
                }
                holder.messageText.setVisibility(View.VISIBLE);
            } else {
                holder.messageText.setVisibility(View.GONE);
            }

            // The red dot needs both a new message and a live dating user. It also forces the
            // preview visible, even when the branch above hid it for an empty body.
            if (user.recentMsg.isNewMessage() && user.isDatingLiveUser()) {
                holder.redPoint.setVisibility(View.VISIBLE);
                holder.messageText.setVisibility(View.VISIBLE);
            } else {
                holder.redPoint.setVisibility(View.GONE);
            }

            holder.timeText.setText(formatTime(user.recentMsg.sendTime));
        } else {
            // Without a usable message time, the time falls back to isNew when it is positive,
            // then to createTime when that is positive. A null recentMsg hides the time outright.
            // On this path the preview and the red dot are both hidden.
            if (user.recentMsg == null) {
                holder.timeText.setVisibility(View.GONE);
            } else if (user.isNew > 0) {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(formatTime(user.isNew));
            } else if (user.createTime > 0) {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(formatTime(user.createTime));
            } else {
                holder.timeText.setVisibility(View.GONE);
            }
            holder.messageText.setVisibility(View.GONE);
            holder.redPoint.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because the bound position goes stale after
                // inserts or removals. NO_POSITION means the row is being removed, so the click is
                // dropped. The second argument 0 marks a row click, versus 1 for the like
                // animation.
                int adapterPosition = holder.getAdapterPosition();
                if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    onItemClickListener.onRangeChanged(adapterPosition, 0);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemLongClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // Rows with friendState 1 consume the long click without highlighting or
                    // notifying. Returning true also keeps it from being followed by a click.
                    if (user.friendState == 1) {
                        return true;
                    }
                    // The highlight stays until the row is rebound, when the isTop branch below
                    // overwrites the background.
                    holder.itemView.setBackgroundColor(DisplayUtils.getColor(context, R.color.background_gray_selected));
                    onItemLongClickListener.onPointChanged(holder.getAdapterPosition(), touchX, touchY);
                    return true;
                } else {
                    return false;
                }
            }
        });

        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch is only recorded for the long-click callback. Returning false leaves
                // the event to the click and long-click handlers.
                touchX = event.getRawX();
                touchY = event.getRawY();
                return false;
            }
        });

        // 置顶
        if (user.isTop == 1) {
            // Pinned rows (isTop 1) get a flat light gray and other rows get the list selector.
            // Either choice replaces a long-press highlight from a previous binding.
            holder.itemView.setBackgroundColor(DisplayUtils.getColor(context, R.color.background_gray_light));
        } else {
            holder.itemView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.sc_selector_list_item));
        }

        // 显示用户名称
        // 背景与颜色显示
        if (user.isDatingUser()) {
            // Live dating users have their badge registered with the countdown manager under their
            // uid. The uid tag is what the expire listener and the recycle check above read. The
            // badge background follows friendType 1 to 6, with 5 and 6 sharing one drawable.
            holder.remainderText.setVisibility(View.VISIBLE);
            if (user.isDatingLiveUser()) {
                countdownManager.addView(user.uid, holder.remainderText);
                holder.remainderText.setTag(user.uid);
                holder.nameText.setSelected(false);
                switch (user.friendType) {
                    case 1:
                        holder.remainderText.setBackgroundResource(R.drawable.sc_shape_gradient_with_corner_10_winker);
                        break;
                    case 2:
                        holder.remainderText.setBackgroundResource(R.drawable.sc_shape_gradient_with_corner_10_player);
                        break;
                    case 3:
                        holder.remainderText.setBackgroundResource(R.drawable.sc_shape_gradient_with_corner_10_ringer);
                        break;
                    case 4:
                        holder.remainderText.setBackgroundResource(R.drawable.sc_shape_gradient_with_corner_10_poster);
                        break;
                    case 5:
                    case 6:
                        holder.remainderText.setBackgroundResource(R.drawable.sc_shape_gradient_with_corner_10_teammate);
                        break;
                }
            } else {
                // The dating activity has ended: the badge turns gray with the closed text, and
                // its tag becomes false instead of a uid.
                holder.nameText.setSelected(true);
                holder.remainderText.setBackgroundResource(R.drawable.sc_shape_gray_with_corner_12);
                holder.remainderText.setText(R.string.text_chat_wink_game_closed);
                holder.remainderText.setTag(false);
            }
            holder.nameText.setText(user.userName);
        } else {
            // Users who are not dating users get no badge.
            holder.nameText.setSelected(true);
            holder.remainderText.setVisibility(View.GONE);
            holder.nameText.setText(user.userName);
        }

        if (user.type == 2) {
            holder.superLikeIcon.setVisibility(View.VISIBLE);
        } else {
            holder.superLikeIcon.setVisibility(View.GONE);
        }

        // The like animation is offered only to live dating users whose datingActionStatus is 0. A
        // tap reports the position with 1 and plays the animation.
        if (user.isDatingLiveUser() && user.datingActionStatus == 0) {
            holder.likeAnimation.setVisibility(View.VISIBLE);
            holder.likeAnimation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        onItemClickListener.onRangeChanged(holder.getAdapterPosition(), 1);
                        holder.likeAnimation.playAnimation();
                    }
                }
            });
        } else {
            holder.likeAnimation.setVisibility(View.GONE);
        }

        // Only the last row gets a 16dp bottom margin. Other rows are reset to 0 because holders
        // are reused across positions. The cast requires infoLayout's params to be
        // RecyclerView.LayoutParams.
        if (users != null && position == users.size() - 1) {
            RecyclerView.LayoutParams layoutParams =
                    (RecyclerView.LayoutParams) holder.infoLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, DisplayUtils.dpToPx(context, 16.0F));
            holder.infoLayout.setLayoutParams(layoutParams);
        } else {
            RecyclerView.LayoutParams layoutParams =
                    (RecyclerView.LayoutParams) holder.infoLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            holder.infoLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * 格式化时间，外加方括号
     */
    private CharSequence formatTime(long millisecond) {
        // Whatever text ChatTimeUtils returns, say T, comes back as [T].
        return "["
                + ChatTimeUtils.formatRelativeTime(context, millisecond)
                + "]";
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give 0, so the adapter can be used before setUsers.
        if (CollectionUtils.isEmpty(users)) {
            return 0;
        }

        return users.size();
    }

    private void fetchGameStatus(String uid, final TextView textView) {
        // Users no longer in UserManager's friend cache are not queried.
        final MatchUser localUser = UserManager.getInstance().getFriend(uid);
        if (localUser == null) {
            return;
        }
        // The request path is built from the current user's uid and the friend's uid, then handed
        // to the API together with those ids.
        String url = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/square/%s/activity/%s/status", UserManager.getInstance().getCurrentUser().uid, uid));
        ServerApiFactory.getApi().getSquareActivityStatus(UserManager.getInstance().getCurrentUser().uid, uid,
                UserManager.getInstance().getCurrentUser().uid, url).enqueue(new ResponseCallback<BaseResponseModel<GameStatusResponse>>() {
            @Override
            protected void onSuccess(BaseResponseModel<GameStatusResponse> data) {
                if (textView == null) {
                    return;
                }

                // The friend is read from the cache again because it may have changed or been
                // removed while the request was in flight.
                final MatchUser user = UserManager.getInstance().getFriend(uid);
                if (user == null) {
                    return;
                }

                // A positive expireTime is added, as seconds, to the server time in seconds; for
                // example, 5,000,000 ms plus 600 gives 5600. The badge is registered again only if
                // it is still tagged with this uid.
                if (data.data.expireTime > 0) {
                    user.expireTime = TimeUtils.getServerTime() / 1000 + data.data.expireTime;
                    user.friendType = data.data.friendType;
                    if (uid.equals(textView.getTag())) {
                        countdownManager.addView(uid, textView);
                    }
                } else {
                    // Otherwise the activity is over. The badge turns gray with the closed text if
                    // it is still bound to this uid, a live user gets status 2, and expireTime is
                    // set to 0.
                    if (uid.equals(textView.getTag())) {
                        textView.setBackgroundResource(R.drawable.sc_shape_gray_with_corner_12);
                        textView.setText(
                                DisplayUtils.getString(textView.getContext(), R.string.text_chat_wink_game_closed)
                        );
                    }
                    if (user.isDatingLiveUser()) {
                        user.status = 2;
                    }
                    user.expireTime = 0;
                }
                // The cache is updated first, so refreshUser copies the new state into the list
                // and rebinds the row.
                UserManager.getInstance().updateFriend(user);
                refreshUser(uid);
            }

            // Other response codes and failures leave the cache and the row unchanged.
            @Override
            protected void onOtherCode(BaseResponseModel<GameStatusResponse> data) {
            }

            @Override
            protected void onFail(int errorCode, String msg) {
            }
        });
    }

    /**
     * 更新列表中单个用户的信息
     */
    public void refreshUser(String uid) {
        // Only the first row with this uid is replaced, using the UserManager copy; an unknown uid
        // does nothing.
        int p = -1;

        for (int i = 0; i < users.size(); i++) {
            if (uid.equals(users.get(i).uid)) {
                p = i;
                break;
            }
        }
        if (p > -1) {
            users.set(p, UserManager.getInstance().getFriend(uid));
            notifyItemChanged(p);
        }
    }

    /**
     * 从列表中删除用户
     */
    public void removeUser(String uid) {
        // This uses the same first-match search. notifyItemRemoved lets RecyclerView shift the
        // later rows instead of rebinding all of them.
        int p = -1;
        for (int i = 0; i < users.size(); i++) {
            if (uid.equals(users.get(i).uid)) {
                p = i;
                break;
            }
        }
        if (p > -1) {
            users.remove(p);
            notifyItemRemoved(p);
        }
    }

    /**
     * 设置用户
     */
    public void setUsers(List<MatchUser> users) {
        // The list reference is kept, so refreshUser and removeUser later change the caller's list
        // object.
        this.users = users;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(IntPairListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(PointListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    /**
     * Views are looked up once per holder; rootView is the same view as itemView.
     */
    public static class FriendViewHolder extends RecyclerView.ViewHolder {
        LinearLayout infoLayout;
        CircleImageView avatar;
        TextView nameText;
        TextView messageText;
        TextView timeText;
        ImageView redPoint;
        TextView remainderText;
        ImageView sendStateIcon;
        ImageView superLikeIcon;
        View rootView;
        LottieAnimationView likeAnimation;

        FriendViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            avatar = itemView.findViewById(R.id.riv_image_user_photo);
            nameText = itemView.findViewById(R.id.tv_user_name);
            messageText = itemView.findViewById(R.id.tv_message);
            timeText = itemView.findViewById(R.id.tv_time);
            redPoint = itemView.findViewById(R.id.iv_red_point);
            remainderText = itemView.findViewById(R.id.sc_tv_dating_list_time_remainder);
            sendStateIcon = itemView.findViewById(R.id.iv_item_chat_list_send_state);
            superLikeIcon = itemView.findViewById(R.id.iv_super_like);
            infoLayout = itemView.findViewById(R.id.rl_friend_info);
            likeAnimation = itemView.findViewById(R.id.lottie_like_in_list);
        }
    }
}
