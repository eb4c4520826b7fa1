package com.cydelor.challenge.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.base.IntPairListener;
import com.cydelor.challenge.base.PointListener;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.push.im.emoji.EmojiUtil;
import com.cydelor.challenge.push.pushCore.FireBaseMessage;
import com.cydelor.challenge.push.systemPush.BaseMessageModel;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.challenge.widget.CircleImageView;
import com.cydelor.challenge.widget.CoinImageSpan;
import com.cydelor.challenge.widget.GradientColorTextView;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.common.utils.bitmap.BitmapServerUtil;
import com.cydelor.common.utils.glide.GlideBitmapLoader;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.List;
import java.util.Locale;

/**
 * Row layout: an optional dating header at position 0, then one row per matchUsers entry, then an
 * optional old-friends footer at the last position. Example: both headers and 3 users give 5 rows,
 * and adapter positions 1..3 map to list indexes 0..2.
 */
public class ChatUserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_DATING_USER = 1;
    private static final int TYPE_OLD_USER = 3;
    private static final int TYPE_USER = 2;
    private static final String MATCH_USER_ID = "systemUser";
    /**
     * Fixed ids for the header, the footer and the system-user row. This one is Long.MAX_VALUE -
     * 1, so it differs from OLD_USER_ITEM_ID.
     */
    private static final long MATCH_USER_ITEM_ID = 9223372036854775806L;
    private static final long DATING_USER_ITEM_ID = Long.MIN_VALUE;
    private static final long OLD_USER_ITEM_ID = Long.MAX_VALUE;

    /**
     * Minimum gap of 5000 ms between online-state requests for the same user.
     */
    private static final long REQUEST_INTERVAL = 5 * 1000;

    private List<MatchUser> matchUsers;
    private PointListener itemLongClickListener;
    private IntPairListener itemClickListener;
    private Context context;

    private float lastTouchX = 0;
    private float lastTouchY = 0;
    boolean hasDatingUser;
    boolean hasOldFriends;

    private TextView unreadCountView;

    /**
     * The header flags are read once here and re-read only by updateUsers, refreshHeaders and
     * removeStaleHeaders.
     */
    ChatUserListAdapter(Context context, List<MatchUser> matchUsers) {
        this.context = context;
        this.matchUsers = matchUsers;
        hasDatingUser = UserManager.getInstance().hasFriendState(1);
        hasOldFriends = UserManager.getInstance().hasFriendState(2);
        LogUtils.log("ChatUserList", "hasDatingUser :" + hasDatingUser + "  hasOldFriends :" + hasOldFriends + "active :" + matchUsers.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_DATING_USER) {
            return new DatingGroupViewHolder(DisplayUtils.inflate(parent.getContext(), R.layout.item_user_dating_group_in_chat_list));
        } else if (viewType == TYPE_OLD_USER) {
            return new OldUserViewHolder(DisplayUtils.inflate(parent.getContext(), R.layout.item_old_user_in_chat_list));
        }
        return new UserViewHolder(DisplayUtils.inflate(parent.getContext(), R.layout.item_user_in_chat_list));
    }

    @Override
    public int getItemViewType(int position) {
        // The dating check comes first, so with both flags set and no users, position 0 is the
        // dating header and position 1 is the footer.
        if (hasDatingUser && position == 0) {
            return TYPE_DATING_USER;
        } else if (hasOldFriends && position == getItemCount() - 1) {
            return TYPE_OLD_USER;
        } else {
            return TYPE_USER;
        }
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;
        if (hasDatingUser) {
            itemCount += 1;
        }
        if (hasOldFriends) {
            itemCount += 1;
        }
        // A null or empty list leaves only the header rows in the count.
        if (CollectionUtils.isEmpty(matchUsers)) {
            return itemCount;
        } else {
            return itemCount + matchUsers.size();
        }
    }

    /**
     * Header flags are re-read together with the list because both affect the row count and
     * positions; the full refresh covers any change in either.
     */
    public void updateUsers(List<MatchUser> users) {
        hasDatingUser = UserManager.getInstance().hasFriendState(1);
        hasOldFriends = UserManager.getInstance().hasFriendState(2);
        matchUsers = users;
        this.notifyDataSetChanged();
        LogUtils.log("ChatUserList", "hasDatingUser :" + hasDatingUser + "  hasOldFriends :" + hasOldFriends + "  active :" + matchUsers.size());
    }


    @Override
    public long getItemId(int position) {
        // Uses the same position mapping as getItemViewType so each row keeps the same stable id.
        if (hasDatingUser && position == 0) {
            return DATING_USER_ITEM_ID;
        } else if (hasOldFriends && position == getItemCount() - 1) {
            return OLD_USER_ITEM_ID;
        }
        // Removes the dating-header offset to turn the adapter position into a matchUsers index.
        if (hasDatingUser) {
            position -= 1;
        }
        if (MATCH_USER_ID.equals(matchUsers.get(position).uid)) {
            return MATCH_USER_ITEM_ID;
        }
        return EmojiUtils.toLongId(matchUsers.get(position).uid);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_DATING_USER:
                bindDatingHolder((DatingGroupViewHolder) holder);
                break;
            case TYPE_USER:
                bindUserHolder((UserViewHolder) holder, position);
                break;
            case TYPE_OLD_USER:
                bindOldUserHolder((OldUserViewHolder) holder);
                break;
        }
    }

    private void bindOldUserHolder(OldUserViewHolder holder) {
        // The top divider is hidden only when the footer sits directly under the dating header
        // with no user rows between them.
        if (CollectionUtils.isEmpty(matchUsers) && hasDatingUser) {
            holder.topDivider.setVisibility(View.GONE);
        } else {
            holder.topDivider.setVisibility(View.VISIBLE);
        }

        holder.bottomSpacer.setVisibility(PackageHelper.isSnapPackage() ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    // Header clicks pass 0 plus the header's view type, while user rows pass their
                    // list index plus 0.
                    itemClickListener.onRangeChanged(0, TYPE_OLD_USER);
                }
            }
        });
    }

    /**
     * Does nothing without a context, network access or a current user; the label keeps whatever
     * visibility it already had.
     */
    private void loadOnlineState(final MatchUser user, final TextView onlineStateText) {
        if (context == null
                || !NetworkUtils.isNetworkAvailable(context)
                || UserManager.getInstance().getCurrentUser() == null) {
            return;
        }

        // The system user is always shown as online, with no request.
        if (user.uid.equals(MATCH_USER_ID)) {
            showOnlineLabel(onlineStateText);
        } else {
            String onlineUrl = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/user/%s/online", user.uid));
            ServerApiFactory.getApi().getOnlineStatus(user.uid, UserManager.getInstance().getCurrentUser().uid, onlineUrl)
                    .enqueue(new ResponseCallback<BaseResponseModel<String>>() {
                        @Override
                        protected void onSuccess(BaseResponseModel<String> model) {
                            // The cached onlineState follows the data field whatever the code is,
                            // but the label is shown only when the code is 200 and the data parses
                            // as true.
                            user.onlineState = Boolean.parseBoolean(model.data) ? 1 : 0;
                            if (model.code == 200 && Boolean.parseBoolean(model.data)) {
                                showOnlineLabel(onlineStateText);
                            } else {
                                onlineStateText.setVisibility(View.GONE);
                            }
                            LogUtils.log("viewOnlineState", "request:" + user.uid + user.userName + ":" + onlineStateText.getVisibility());
                        }

                        @Override
                        protected void onOtherCode(BaseResponseModel<String> model) {
                            onlineStateText.setVisibility(View.GONE);
                        }

                        @Override
                        protected void onFail(int errorCode, String errorMsg) {
                            onlineStateText.setVisibility(View.GONE);
                        }
                    });
        }

    }

    /**
     * There are three layouts. Lite builds use bracketed green 12dp text. Arabic puts the dot
     * before the text. Other locales put the dot after the text.
     */
    private void showOnlineLabel(TextView onlineStateText) {
        if (PackageHelper.isSnapPackage()) {
            SpannableStringBuilder onlineSpan = new SpannableStringBuilder("[" + context.getString(R.string.sc_text_online) + "]");
            onlineSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.textview_green)), 0, onlineSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int oldSize = DisplayUtils.dpToPx(context, 12.0F);
            onlineSpan.setSpan(new AbsoluteSizeSpan(oldSize), 0, onlineSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            onlineStateText.setText(onlineSpan);
        } else if ("ar".equals(Locale.getDefault().getLanguage().toLowerCase())) {

            SpannableStringBuilder builder = new SpannableStringBuilder();
            // This single space is a placeholder that the image span at 0..1 replaces with the
            // dot.
            builder.append(" ");
            Drawable drawable = context.getResources().getDrawable(R.drawable.background_green_round);
            CoinImageSpan imageSpan = new CoinImageSpan(drawable);
            builder.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append("  " + context.getString(R.string.sc_text_online));
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#7ED321")), builder.toString().indexOf(context.getString(R.string.sc_text_online)),
                    builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int newSize = DisplayUtils.dpToPx(context, 10.0F);
            builder.setSpan(new AbsoluteSizeSpan(newSize), builder.toString().indexOf(context.getString(R.string.sc_text_online)),
                    builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            onlineStateText.setText(builder);
        } else {
            // Two trailing spaces: the last one becomes the dot and the first stays as a gap.
            SpannableString onlineText = new SpannableString(context.getString(R.string.sc_text_online) + "  ");
            onlineText.setSpan(new ForegroundColorSpan(Color.parseColor("#7ED321")), onlineText.toString().indexOf(context.getString(R.string.sc_text_online)),
                    onlineText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int newSize = DisplayUtils.dpToPx(context, 10.0F);
            onlineText.setSpan(new AbsoluteSizeSpan(newSize), onlineText.toString().indexOf(context.getString(R.string.sc_text_online)),
                    onlineText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            Drawable drawable = context.getResources().getDrawable(R.drawable.background_green_round);
            CoinImageSpan imageSpan = new CoinImageSpan(drawable);
            onlineText.setSpan(imageSpan, onlineText.length() - 1, onlineText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            onlineStateText.setText(onlineText);
        }

        onlineStateText.setVisibility(View.VISIBLE);
    }


    private void bindDatingHolder(final DatingGroupViewHolder holder) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onRangeChanged(0, TYPE_DATING_USER);
                }
            }
        });

        boolean hasDatingNew = UserManager.getInstance().hasNewMessage(1);

        if (hasDatingNew) {
            holder.newMessageDot.setVisibility(View.VISIBLE);
            holder.messageText.setText(R.string.sc_text_chat_list_strangers_new_message);
            holder.unreadText.setVisibility(View.VISIBLE);
            // Takes effect only once unreadCountView is set, which happens at the end of this
            // method, so the first bind skips it.
            setUnreadCount(UserManager.getInstance().countDatingNewMessages());

        } else {
            holder.newMessageDot.setVisibility(View.GONE);
            holder.messageText.setText(R.string.sc_text_chat_list_strangers_no_new_message);
            holder.unreadText.setVisibility(View.GONE);
        }
        // Keeps the header's unread view so setUnreadCount can update it later without a rebind.
        unreadCountView = holder.unreadText;

    }


    private void bindUserHolder(final UserViewHolder holder, int position) {

        // Header positions get their own view types, so these returns guard against a header
        // position reaching the user path.
        if (hasDatingUser && position == 0) {
            return;
        } else if (hasOldFriends && position == getItemCount() - 1) {
            return;
        }

        if (hasDatingUser) {
            position -= 1;
        }

        final MatchUser user = matchUsers.get(position);
        // Resets the placeholder first, because a recycled holder still shows the previous user's
        // photo.
        holder.photoView.setImageResource(R.drawable.sc_image_default_place_hold_100);
        holder.photoView.setTag(R.id.riv_image_user_photo, user);

        GlideBitmapLoader.of(holder.itemView.getContext())
                .setUrl(user.getHeadImageUrl())
                .setScale(BitmapServerUtil.Scale.C_100_100)
                .setCallback(new GlideBitmapLoader.LoadCallback() {

                    @Override
                    public void onResourceReady(Bitmap bitmap, String url) {
                        // The bitmap is applied only while the row is still bound to this user.
                        if (holder.photoView.getTag(R.id.riv_image_user_photo) == user) {
                            holder.photoView.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onLoadFailed() {
                    }
                })
                .load();
        holder.nameText.setText(user.userName);

        // In lite builds without a footer, the last user row gets an 80dp bottom margin. Position
        // is a list index here while getItemCount includes headers. Example: a dating header plus
        // 3 users gives a count of 4, and the last index 2 equals 4 - 2. Without the header the
        // count is 3, and 2 equals 3 - 1. Counts of 2 or less never match.
        if (PackageHelper.isSnapPackage() && !hasOldFriends) {
            if ((hasDatingUser && position == getItemCount() - 2 && getItemCount() > 2)
                    || (!hasDatingUser && position == getItemCount() - 1 && getItemCount() > 2)) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.itemLayout.getLayoutParams();
                layoutParams.bottomMargin = DisplayUtils.dpToPx(holder.itemLayout.getContext(), 80.0F);
                holder.itemLayout.setLayoutParams(layoutParams);
                holder.itemView.setBackgroundColor(DisplayUtils.getColor(holder.itemView.getContext(), R.color.background_gray));
            } else {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.itemLayout.getLayoutParams();
                layoutParams.bottomMargin = 0;
                holder.itemLayout.setLayoutParams(layoutParams);
            }
        }

        // A non-zero subType turns on the gradient name, the shimmer and the vip icon. Each branch
        // sets all three because holders are recycled.
        if (user.subType == 0) {
            holder.nameText.setUseGradient(false);
            holder.nameLayout.stopShimmerAnimation();
            holder.vipIcon.setVisibility(View.GONE);
        } else {
            holder.nameText.setUseGradient(true);
            holder.nameLayout.startShimmerAnimation();
            holder.vipIcon.setVisibility(View.VISIBLE);

        }

        // sendType 3 shows the failed-send icon.
        if (user.sendType == 3) {
            holder.sendStateIcon.setVisibility(View.VISIBLE);
            holder.sendStateIcon.setImageResource(R.drawable.sc_icon_send_failed);
        } else {
            holder.sendStateIcon.setVisibility(View.GONE);
        }

        // A sendTime of Long.MIN_VALUE counts as no recent message.
        if (user.recentMsg == null || user.recentMsg.sendTime == Long.MIN_VALUE) {
            holder.messageText.setVisibility(View.INVISIBLE);
            holder.redPoint.setVisibility(View.GONE);

        } else {
            // The type checks run before the system-user check, so a system-user message of a
            // listed type shows that type's text instead of its JSON desc.
            if (user.recentMsg.msgType == 7) {
                holder.messageText.setText(DisplayUtils.getString(context, R.string.text_gif_des));
            } else if (user.recentMsg.msgType == 4) {
                holder.messageText.setText(DisplayUtils.getString(context, R.string.text_image_des));
            } else if (user.recentMsg.msgType == 905
                    || user.recentMsg.msgType == 906) {
                holder.messageText.setText(R.string.sc_text_gift);
            } else if (user.recentMsg.msgType == 6) {
                holder.messageText.setText(DisplayUtils.getString(context, R.string.text_voice_des));
            } else if (user.recentMsg.msgType == 904) {
                String matchedMsg;
                if (user.isDatingUser()) {
                    // For dating users, type 904 shows a countdown built from the stored activity
                    // seconds.
                    String countDown = EmojiUtils.formatSeconds(ChallengePrefs.getDatingActivitySeconds(context));
                    matchedMsg = String.format(context.getString(R.string.sc_text_wink_chat_countdown), countDown,
                            EmojiUtils.fromCodePoint(0x1F61C));
                } else {
                    matchedMsg = String.format(DisplayUtils.getString(context, R.string.sc_tips_match_success_default), user.userName);
                }
                holder.messageText.setText(matchedMsg);
            } else if (MATCH_USER_ID.equals(user.uid)) {
                // The system user's body is parsed as a message model; a null result or an empty
                // desc falls back to the default match text.
                BaseMessageModel model = JsonUtils.fromJson(user.recentMsg.body, BaseMessageModel.class);
                if (model != null && !TextUtils.isEmpty(model.desc)) {
                    holder.messageText.setText(model.desc);
                } else {
                    String desc = DisplayUtils.getString(context, R.string.sc_tips_match_success_default);
                    desc = String.format(desc, user.userName);
                    holder.messageText.setText(desc);
                }
            } else {
                if (!StringUtils.isEmpty(user.recentMsg.body)) {
                    // A non-empty body of an unsupported type shows a generic placeholder instead
                    // of raw content.
                    if (FireBaseMessage.isNotSupport(user.recentMsg.msgType)) {
                        holder.messageText.setText(DisplayUtils.getString(context, R.string.text_unknown_message_type));
                    } else {
                        holder.messageText.setText(EmojiUtil.applyEmojiSpans(context, holder.messageText, user.recentMsg.body));
                    }
                } else {
                    holder.messageText.setVisibility(View.INVISIBLE);
                }
            }

            if (user.recentMsg.isNewMessage()) {
                holder.redPoint.setVisibility(View.VISIBLE);
            } else {
                holder.redPoint.setVisibility(View.GONE);
            }
            holder.messageText.setVisibility(View.VISIBLE);
        }

        if (user.updateTime > 0) {
            holder.timeText.setText(ChatTimeUtils.formatRelativeTime(context, user.updateTime));
            holder.timeText.setVisibility(View.VISIBLE);
        } else {
            holder.timeText.setVisibility(View.GONE);
        }

        // Listeners receive the matchUsers index, not the adapter position.
        final int itemPosition = position;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onRangeChanged(itemPosition, 0);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long press is disabled for the system user. Returning false leaves the event
                // unconsumed.
                if (itemLongClickListener != null && !user.uid.equals(MATCH_USER_ID)) {
                    holder.itemLayout.setBackgroundColor(DisplayUtils.getColor(context, R.color.background_gray_selected));
                    itemLongClickListener.onPointChanged(itemPosition, lastTouchX, lastTouchY);
                    return true;
                }
                return false;
            }
        });

        // Records raw touch coordinates for the long-click listener. Returning false lets click
        // and long-click handling continue.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                lastTouchX = motionEvent.getRawX();
                lastTouchY = motionEvent.getRawY();
                return false;
            }
        });

        // Every bind sets the background in both branches, so a recycled row does not keep a
        // pinned-row color.
        if (user.isTop == 1) {
            holder.itemLayout.setBackgroundColor(DisplayUtils.getColor(context, R.color.background_gray_light));
        } else {
            holder.itemLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.sc_selector_list_item));
        }

        if (user.type == 2) {
            holder.superLikeIcon.setVisibility(View.VISIBLE);
        } else {
            holder.superLikeIcon.setVisibility(View.GONE);
        }

        long lastRequestTime = user.onlineStateRequestTime;
        // The request time is stored on the user model, so the throttle survives rebinds. Example:
        // a bind at 0 s requests, a bind at 3 s does not, and a bind at 6 s requests again.
        if (lastRequestTime == 0 || System.currentTimeMillis() - lastRequestTime > REQUEST_INTERVAL) {
            user.onlineStateRequestTime = System.currentTimeMillis();
            loadOnlineState(user, holder.onlineStateText);
        }
    }


    /**
     * Re-reads both header flags and redraws every row.
     */
    public void refreshHeaders() {
        hasDatingUser = UserManager.getInstance().hasFriendState(1);
        hasOldFriends = UserManager.getInstance().hasFriendState(2);
        notifyDataSetChanged();
    }

    /**
     * Only handles headers that are turning from shown to hidden. Each flag is cleared before
     * notifying so the count already reflects the removal.
     */
    public void removeStaleHeaders() {
        if (hasDatingUser && !UserManager.getInstance().hasFriendState(1)) {
            hasDatingUser = UserManager.getInstance().hasFriendState(1);
            notifyItemRemoved(0);
        }

        if (hasOldFriends && !UserManager.getInstance().hasFriendState(2)) {
            hasOldFriends = UserManager.getInstance().hasFriendState(2);
            notifyItemRemoved(getItemCount() - 1);
        }
    }

    /**
     * No-op without a dating header or before the header has been bound. Counts above 99 show as
     * "99+", and zero or below hides the badge.
     */
    public void setUnreadCount(int newUnreadNum) {

        if (!hasDatingUser) {
            return;
        }

        if (unreadCountView != null) {
            if (newUnreadNum > 0) {
                unreadCountView.setText(newUnreadNum > 99 ? "99+" : "" + newUnreadNum);
                unreadCountView.setVisibility(View.VISIBLE);
            } else {
                unreadCountView.setVisibility(View.GONE);
            }
        }
    }

    public static class DatingGroupViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView userNameText;
        TextView messageText;
        ImageView newMessageDot;
        ImageView userIcon;
        ImageView sendStateIcon;
        TextView unreadText;

        DatingGroupViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            userNameText = itemView.findViewById(R.id.tv_user_name);
            messageText = itemView.findViewById(R.id.tv_message);
            newMessageDot = itemView.findViewById(R.id.iv_new_message_red_point);
            userIcon = itemView.findViewById(R.id.iv_user_icon);
            sendStateIcon = itemView.findViewById(R.id.iv_item_chat_list_send_state);
            unreadText = itemView.findViewById(R.id.tv_dating_message_unread);
        }
    }

    public static class OldUserViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        RelativeLayout oldItemLayout;
        View topDivider;
        View bottomSpacer;

        OldUserViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            oldItemLayout = itemView.findViewById(R.id.rl_item_chat_list_old);
            topDivider = itemView.findViewById(R.id.view_old_top_view);
            bottomSpacer = itemView.findViewById(R.id.view_empty_bottom);
        }
    }


    public static class UserViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        View itemLayout;
        CircleImageView photoView;
        ShimmerLayout nameLayout;
        GradientColorTextView nameText;
        TextView messageText;
        TextView timeText;
        ImageView redPoint;
        ImageView superLikeIcon;
        ImageView sendStateIcon;
        TextView onlineStateText;
        ImageView vipIcon;

        UserViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            itemLayout = itemView.findViewById(R.id.rl_item);
            photoView = itemView.findViewById(R.id.riv_image_user_photo);
            nameLayout = itemView.findViewById(R.id.layout_user_name);
            nameText = itemView.findViewById(R.id.tv_user_name);
            messageText = itemView.findViewById(R.id.tv_message);
            timeText = itemView.findViewById(R.id.tv_time);
            redPoint = itemView.findViewById(R.id.iv_red_point);
            superLikeIcon = itemView.findViewById(R.id.iv_super_like);
            sendStateIcon = itemView.findViewById(R.id.iv_item_chat_list_send_state);
            onlineStateText = itemView.findViewById(R.id.view_online_state);
            vipIcon = itemView.findViewById(R.id.iv_vip_icon);
        }
    }

    /**
     * Header rows report (0, header view type) and user rows report (list index, 0).
     */
    public void setOnItemClickListener(IntPairListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(PointListener listener) {
        this.itemLongClickListener = listener;
    }
}
