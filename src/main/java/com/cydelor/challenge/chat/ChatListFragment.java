/*
 * Shows the chat list screen: a horizontal strip of pending stranger gifts above a vertical list
 * of matched users, with empty-state, network-error and friend-sync banners. initViews wires both
 * RecyclerViews, their adapters and click handlers, then refreshMatchList loads conversations and
 * ends in refreshUi, which re-reads the friend list from UserManager, sorts it and hands it to the
 * chat adapter. refreshData registers a push listener whose messages reach handleMessage; onPause
 * and opening a chat unregister it. Pinning and unmatching change local state before the server
 * answers and offer retry dialogs on failure, while onActivityResult merges results from launched
 * screens back into both lists.
 */
package com.cydelor.challenge.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.addressBook.AddressBookActivity;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.base.BaseFragment;
import com.cydelor.challenge.base.IntPairListener;
import com.cydelor.challenge.base.PointListener;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.gift.GiftGuidePopup2;
import com.cydelor.challenge.gift.GiftHelper;
import com.cydelor.challenge.gift.GiftListAdapter;
import com.cydelor.challenge.gift.GiftViewActivity;
import com.cydelor.challenge.login.LoginInMenuDialog;
import com.cydelor.challenge.push.im.ChatMessageHelper;
import com.cydelor.challenge.push.im.ChatMessageListener;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.pushCore.FireBaseMessage;
import com.cydelor.challenge.push.pushCore.PushMessageHandler;
import com.cydelor.challenge.push.pushCore.PushNotifier;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.UserService;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.challenge.server.model.StrangerGift;
import com.cydelor.challenge.server.model.StrangerUser;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.subscription.LikesListActivity;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.AvatarBitmapUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.RemoteConfigManager;
import com.cydelor.challenge.widget.GuidePopup;
import com.cydelor.challenge.widget.recyclerview.CardItemAnimator;
import com.cydelor.challenge.widget.recyclerview.ItemSpaceDecoration;
import com.cydelor.challenge.widget.recyclerview.WrapContentLinearLayoutManager;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.common.utils.glide.GlideBitmapLoader;
import com.cydelor.im.conversation.ConversationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 聊天列表
 *
 */
public class ChatListFragment extends BaseFragment {

    /**
     * Inflated in onCreateView; initViews looks up every child view through it, so it must be set
     * before initViews runs.
     */
    public View rootView;
    /**
     * Receives onToggle from dispatchRefresh and from the gift strip's first tile; it may be null,
     * and only dispatchRefresh checks for that.
     */
    private ChatListListener listener;
    private UserBaseInfo currentUser;
    private RecyclerView chatList;
    private RecyclerView compareList;
    private TextView unreadCountText;
    private FrameLayout noDataLayout;
    private View noDataBackground;
    private ImageView emptyTipsImage; // 空列表提示元素，有可能是大一点的背景图，也有可能是空列表的placeholer
    private TextView noDataNotify;  // 空列表提示，匹配之后在这里聊天
    private TextView emptyFindFriends; // 空列表提示，去挖掘
    private TextView goDiscoverButton;
    private TextView goDiscoverLabel;
    private LinearLayout goSwipeButton;
    private ImageView topNoDataImage;
    /**
     * Shows matchUsers; refreshUi replaces its data through updateUsers after each re-read and
     * sort.
     */
    private ChatUserListAdapter chatAdapter;
    /**
     * Starts empty and is handed to the chat adapter, but refreshUi reassigns it to UserManager's
     * getStrangerFriends result on every call, so anything holding the old reference sees a stale
     * list.
     */
    private List<MatchUser> matchUsers = new ArrayList<>();
    /**
     * Set when a gift countdown ends or a gift screen returns OK; the next refreshData skips its
     * normal gift reload once and clears it.
     */
    private boolean needRefresh;

    // 长按菜单popWindow
    private PopupWindow popupWindow;
    /**
     * Renders strangerUsers; the code treats adapter row 0 as an extra leading tile, so stranger
     * index i is notified as adapter row i + 1.
     */
    private GiftListAdapter giftAdapter;
    /**
     * Changed in place by countdown expiry, gift results and dealGiftChanged, and each change is
     * followed by a giftAdapter notify call.
     */
    private List<StrangerUser> strangerUsers = new ArrayList<>();
    /**
     * Saved when a gift tile is tapped; the 4115 result only removes that row if the returned
     * stranger has the same uid, which guards against the strip having shifted meanwhile.
     */
    private int clickedPosition;
    public boolean isVisibleToUser = false;
    private LoginInMenuDialog loginDialog;
    /**
     * Created once and reused, so add and remove calls on PushMessageHandler always refer to the
     * same object.
     */
    private ChatMessageListener messageListener;
    /**
     * initViews sets it true only when the stored dating-activity seconds value is non-zero;
     * nothing else in this class reads it.
     */
    public boolean guideEnabled = true;
    /**
     * Allows only one guide popup at a time; each guide sets it before showing and clears it in
     * its dismiss listener before asking showNoviceGuide for the next one.
     */
    private boolean guideShowing = false;

    /**
     * Set by refreshData; while true, and syncSuccess is false, refreshUi plays the sync banner,
     * and the banner's exit animation clears both flags.
     */
    private boolean syncing = false;
    private com.ethanhua.skeleton.SkeletonScreen skeletonScreen;
    /**
     * Only ever assigned false here, at the end of the sync banner's exit animation.
     */
    private boolean syncSuccess = false;
    private TextView loadFriendTips;
    private LinearLayout networkErrorTips;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the host as a FragmentActivity; the cast fails with ClassCastException if the
        // fragment is attached to any other kind of context.
        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once at creation and re-read in refreshData and after the login dialog closes,
        // because login can change the current user while the fragment lives.
        currentUser = UserManager.getInstance().getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because onCreateView must return the view unattached and let the
        // fragment manager add it to the container.
        rootView = inflater.inflate(R.layout.fragment_chat_list, container, false);
        initViews();
        return rootView;
    }

    /**
     * Sets up both lists and the empty state, shows a skeleton over the gift strip, prepares the
     * login dialog, and finally starts the first conversation load through refreshMatchList.
     */
    protected void initViews() {
        TextView tvTitle = rootView.findViewById(R.id.tv_title_in_new_ui);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.sc_buttom_navigation_chat);

        rootView.findViewById(R.id.iv_friend_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.startActivity(activity, AddressBookActivity.class, new BaseActivityInfo());
            }
        });

        // compareList is the horizontal gift strip and chatList the vertical conversation list;
        // both are looked up here and configured below.
        compareList = rootView.findViewById(R.id.rlv_compare_list);
        unreadCountText = rootView.findViewById(R.id.tv_item_chat_list_unread);
        chatList = rootView.findViewById(R.id.rlv_chat_list);
        // A one-second move duration makes re-sorted rows, such as a freshly pinned user, slide
        // visibly to their new place.
        chatList.getItemAnimator().setMoveDuration(1000);
        noDataBackground = rootView.findViewById(R.id.rl_background_no_data);
        emptyTipsImage = rootView.findViewById(R.id.iv_empty_tips_placeholder);
        noDataNotify = rootView.findViewById(R.id.tv_no_data_notify);
        emptyFindFriends = rootView.findViewById(R.id.tv_empty_tips_find_friends);

        // A horizontal layout manager with CardItemAnimator and a 16 dp spacing decoration builds
        // the card strip of stranger gifts.
        WrapContentLinearLayoutManager giftLayoutManager = new WrapContentLinearLayoutManager(activity);
        giftLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        CardItemAnimator itemAnimator = new CardItemAnimator();
        compareList.setItemAnimator(itemAnimator);
        compareList.setLayoutManager(giftLayoutManager);
        compareList.addItemDecoration(new ItemSpaceDecoration(0,
                DisplayUtils.dpToPx(activity, 16), true));
        // The gift adapter is built around strangerUsers, which later code edits and then notifies
        // through the adapter.
        giftAdapter = new GiftListAdapter(activity, strangerUsers);
        compareList.setAdapter(giftAdapter);

        chatAdapter = new ChatUserListAdapter(activity, matchUsers);
        // Stable ids are turned on, so each row must keep the same id across updateUsers calls for
        // moves and changes to animate rather than rebind blindly.
        chatAdapter.setHasStableIds(true);
        WrapContentLinearLayoutManager chatLayoutManager = new WrapContentLinearLayoutManager(activity);
        chatLayoutManager.setOrientation(RecyclerView.VERTICAL);
        chatList.setLayoutManager(chatLayoutManager);
        chatList.setAdapter(chatAdapter);

        /* 空列表状态显示 */
        noDataLayout = rootView.findViewById(R.id.rl_no_data);
        goDiscoverLabel = rootView.findViewById(R.id.tv_go_discover_label);
        goDiscoverButton = noDataLayout.findViewById(R.id.tv_go_to_discover);
        goSwipeButton = noDataLayout.findViewById(R.id.tv_go_to_swipe);

        topNoDataImage = noDataLayout.findViewById(R.id.iv_top_no_data);
        /* click listener of no data tip */
        setClickListeners();

        // Any non-zero stored value turns guides on; a zero value turns them off.
        guideEnabled = ChallengePrefs.getDatingActivitySeconds(activity) != 0;

        // Shows five shimmering placeholder cards over the gift strip; loadGiftList's callback
        // hides and nulls it so it is removed only once.
        skeletonScreen = com.ethanhua.skeleton.Skeleton.bind(compareList).adapter(giftAdapter).shimmer(true)
                .angle(30).color(R.color.sc_transparent30_white).frozen(true).duration(1300).count(5).load(R.layout.sc_skeleton_placeholder_stranger_gift).show();

        // After the login dialog closes, the current user is re-read and a full refresh runs 500
        // ms later rather than at once.
        loginDialog = new LoginInMenuDialog(getActivity(), new LoginInMenuDialog.DismissListener() {
            @Override
            public void onDismiss() {
                currentUser = UserManager.getInstance().getCurrentUser();
                DisplayUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshData();
                    }
                }, 500);
            }
        });
        loginDialog.setSourceName("chat");

        loadFriendTips = rootView.findViewById(R.id.tv_load_friend_tips);
        networkErrorTips = rootView.findViewById(R.id.ll_network_error_tips);

        // Kicks off the first conversation load, which finishes in refreshUi once UserManager has
        // the list.
        refreshMatchList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the gift adapter takes its rows off the app-wide countdown timer.
        if (compareList != null) {
            compareList.setAdapter(null);
        }
    }

    /**
     * Attaches the handlers for the empty-state buttons, gift strip callbacks and chat rows; it
     * needs giftAdapter and chatAdapter, so initViews calls it after creating them.
     */
    private void setClickListeners() {
        // Both discover buttons open the match screen only for a logged-in user and show the login
        // dialog otherwise; they differ only in the first argument passed to openMatchDefault (1
        // here, -1 for swipe).
        goDiscoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserManager.isLoggedIn()) {
                    ChallengeRouter.openMatchDefault(activity, 1, 2);
                } else {
                    loginDialog.show();
                }
            }
        });

        goSwipeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserManager.isLoggedIn()) {
                    ChallengeRouter.openMatchDefault(activity, -1, 2);
                } else {
                    loginDialog.show();
                }
            }
        });

        // Asks the host through dispatchRefresh(false) rather than opening a screen itself.
        emptyFindFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChallengeSdk.trackEventWithExtras("chat_home_list_user_click", "from", "swipe");
                dispatchRefresh(false);
            }
        });

        // Called when a gift card's countdown runs out; the card is removed from the strip and
        // needRefresh is set so the next refreshData skips its normal gift reload.
        giftAdapter.setOnCountdownFinishListener(new GiftListAdapter.OnCountdownFinishListener() {
            @Override
            public void onCountdownFinished(int position) {
                // The timer can fire after the screen is gone, so no list or adapter is touched
                // then.
                if (isActivityDestroyed() || isDetached()) {
                    return;
                }
                needRefresh = true;
                // Out-of-range positions still set needRefresh but change nothing; in range,
                // stranger index 2 is notified as adapter row 3.
                if (position >= 0 && position < strangerUsers.size()) {
                    strangerUsers.remove(position);
                    giftAdapter.notifyItemRemoved(position + 1);
                }
            }
        });

        // Records the tapped position for the later 4115 result before routing by tile type in
        // onItemClick.
        giftAdapter.setOnGiftClickListener(new IntPairListener() {
            @Override
            public void onRangeChanged(int position, int type) {
                clickedPosition = position;
                ChallengeSdk.trackEvent("social_messagelistpage_newmatch_click");
                onItemClick(position, type);
            }
        });

        // Row type 1 opens the stranger group list, type 3 the sleeper group list, and every other
        // type opens the chat for that position.
        chatAdapter.setOnItemClickListener(new IntPairListener() {
            @Override
            public void onRangeChanged(int position, int viewType) {
                if (viewType == 1) {
                    openStrangerList();
                    ChallengeSdk.trackEventWithExtras("chat_home_list_user_click", "from", "stranger");
                } else if (viewType == 3) {
                    openSleeperList();
                    ChallengeSdk.trackEventWithExtras("chat_home_list_user_click", "from", "sleeper");
                } else {
                    ChallengeSdk.trackEvent("social_messagelistpage_chat_click");
                    ChallengeSdk.trackEventWithExtras("chat_home_list_user_click", "from", "chat");
                    onChatClick(position);
                }
            }
        });
        // The long-press callback supplies the touch point, which showLongClickMenu uses to place
        // its popup.
        chatAdapter.setOnItemLongClickListener(new PointListener() {
            @Override
            public void onPointChanged(int position, float viewX, float viewY) {
                ChallengeSdk.trackEventWithExtras("chat_home_list_user_click", "from", "long_click");
                showLongClickMenu(position, viewX, viewY);
            }
        });
    }

    /**
     * Opens FriendListActivity for group type 2 with request code 4114; onActivityResult answers
     * that code with removeStaleHeaders.
     */
    private void openSleeperList() {
        FriendListActivity.ActivityBundleInfo info = new FriendListActivity.ActivityBundleInfo();
        info.groupType = 2;
        ActivityLauncher.startActivityForResult(this, FriendListActivity.class, info,
                4114);
    }

    /**
     * Same as openSleeperList but for group type 1 and request code 4113.
     */
    private void openStrangerList() {
        FriendListActivity.ActivityBundleInfo info = new FriendListActivity.ActivityBundleInfo();
        info.groupType = 1;
        ActivityLauncher.startActivityForResult(this, FriendListActivity.class, info,
                4113);
    }

    /**
     * Builds the push listener only once; later calls return early, so add and remove always get
     * the same object.
     */
    private void initMessageListener() {
        if (messageListener != null) return;
        messageListener = new ChatMessageListener() {
            @Override
            public boolean onReceive(final FireBaseMessage message) {
                // Does not call handleMessage inside onReceive but posts it through
                // DisplayUtils.post, and it captures the message so it can run after onReceive
                // returns.
                DisplayUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        handleMessage(message);
                    }
                });
                // The return value is message.isChatMessage(), whatever handleMessage later does
                // with the message.
                return message.isChatMessage();
            }

            @Override
            public void onSendSuccess(ChatMessageModel sendingData) {
            }

            @Override
            public void onError(int action, ChatMessageModel sendData) {
            }
        };
    }

    /**
     * Routes one push message: chat messages update or add the sender's row, message types 5, 906
     * and 709 (the last only among dating messages) refresh likes, gifts or the match list, and
     * most paths finish by recounting unread dating messages.
     */
    public void handleMessage(FireBaseMessage message) {
        // Without this check, messages arriving after the host is gone would touch views that no
        // longer exist.
        if (isActivityDestroyed()) return;
        ChatMessageModel chatMessage = ChatMessageHelper.toChatMessageModel(activity, message);
        if (chatMessage == null) return;
        // The converted model is stamped with type 5 before it is stored as the sender's recent
        // message.
        if (message.isChatMessage()) {
            chatMessage.type = 5;
            int index;
            MatchUser matchUser;
            boolean findSender = false;
            // Finds the sender by uid, stores the message as unread and only moves updateTime
            // forward, so an older message never moves a row down.
            for (index = 0; index < matchUsers.size(); index++) {
                if (matchUsers.get(index).uid.equals(chatMessage.fromUid)) {
                    findSender = true;
                    matchUser = matchUsers.get(index);
                    matchUser.recentMsg = chatMessage;
                    matchUser.recentMsg.isRead = 0;
                    // For example, updateTime 1000 and createTime 900 leaves 1000, while
                    // createTime 1200 raises it to 1200, which sortMatchUsers then uses to place
                    // the row.
                    if (message.createTime > matchUser.updateTime) {
                        matchUser.updateTime = message.createTime;
                    }
                    break;
                }
            }
            // A known sender only needs refreshUi, which re-sorts; the early return skips the
            // unread recount at the end, and refreshUi does its own recount unless the list is
            // empty.
            if (findSender) {
                refreshUi();
                return;
            }
            // An unknown sender is fetched from UserManager and added through updateMatchList; an
            // empty or failed result adds nothing.
            UserManager.getInstance().loadFriendAsync(chatMessage.fromUid, new UserManager.FriendListCallback() {
                @Override
                public void onFriendsLoaded(List<MatchUser> matchUsers) {
                    if (!CollectionUtils.isEmpty(matchUsers)) {
                        updateMatchList(matchUsers);
                    }
                }
            });
        } else if (message.msgType == 5) {
            // The like count is reloaded only while the fragment is reported visible to the user.
            if (getUserVisibleHint()) refreshLikeCount();
        } else if (message.msgType == 906) {
            // force is true here, unlike refreshData, so GiftHelper is asked for a fresh gift
            // list.
            loadGiftList(true);
        } else if (message.isDatingMessage()) {
            // Among dating messages, type 709 marks the sender's cached friend as deleted with
            // status 1 before the match list reload.
            if (message.msgType == 709) {
                // If UserManager has no friend for the sender, the flags are skipped and only the
                // reload runs.
                MatchUser matchUser = UserManager.getInstance().getFriend(message.fromUid);
                if (matchUser != null) {
                    matchUser.beDelete = 1;
                    matchUser.status = 1;
                    UserManager.getInstance().updateFriend(matchUser);
                }
            }
            refreshMatchList();
        } else if (message.msgType == 11) {
            // Type 11 only redraws and returns before the unread recount below.
            refreshUi();
            return;
        }
        // The tab badge always comes from UserManager's count, not from matchUsers, so it stays
        // right even for users not in this list.
        int unreadCount = UserManager.getInstance().countDatingNewMessages();
        updateUnreadCount(unreadCount);
    }

    /**
     * Counts of 0 or less hide the badge; above 99 it reads "99+", so 150 shows as "99+" and 7
     * shows as "7".
     */
    private void updateUnreadCount(int count) {
        if (count > 0) {
            unreadCountText.setVisibility(View.VISIBLE);
            unreadCountText.setText(count > 99 ? "99+" : String.valueOf(count));
        } else {
            unreadCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Clears two of the app's notification ids while this screen is in the foreground; nothing is
     * cleared when the activity is gone or RemoteConfigManager reports the app in the background.
     */
    public void cancelNotifications() {
        if (isActivityDestroyed() ||
                RemoteConfigManager.getInstance().isInBackground()) return;
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Uses entries 1 and 3 of PushNotifier.notifyIconIds; the array must have at least four
        // entries.
        nm.cancel(PushNotifier.notifyIconIds[1]);
        nm.cancel(PushNotifier.notifyIconIds[3]);
    }

    /**
     * Full refresh when the screen is shown: re-reads the user and like count, redraws, subscribes
     * to push messages, reloads gifts unless needRefresh is set, and schedules guides.
     */
    public void refreshData() {
        if (activity == null) return;
        // Re-read because login or logout may have changed the user since the last refresh.
        currentUser = UserManager.getInstance().getCurrentUser();
        refreshLikeCount();
        chatAdapter.refreshHeaders();
        // Set before refreshUi so the sync banner plays during this refresh.
        syncing = true;
        refreshUi();
        if (messageListener == null) {
            initMessageListener();
        }
        // Registration is balanced by unregisterMessageListener in onPause and when opening a
        // chat.
        PushMessageHandler.addListener(messageListener);
        // Each pass clears needRefresh, so a set flag skips one non-forced gift load only.
        if (!needRefresh) {
            loadGiftList(false);
        }
        needRefresh = false;
        // Guides run 500 ms later so both lists have laid out rows to anchor to.
        delayedRefresh();
    }

    /**
     * Removes the listener shared with refreshData; after this, no push message reaches
     * handleMessage until refreshData runs again.
     */
    public void unregisterMessageListener() {
        PushMessageHandler.removeListener(messageListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterMessageListener();
    }

    /**
     * Show dialog for cancel match or topper friend.
     *
     * @param position the position in the cancel match list
     */
    private void showLongClickMenu(final int position, final float viewX, final float viewY) {
        // Guards against a stale position from the adapter after the list changed under the long
        // press.
        if (position < 0 || position >= matchUsers.size()) {
            return;
        }
        final MatchUser user = matchUsers.get(position);
        if (user == null) {
            return;
        }
        // The menu has two actions: unmatch and pin; the pin label reads "cancel topper" when the
        // user is already pinned (isTop == 1).
        View contentView = DisplayUtils.inflate(activity, R.layout.layout_dialog_cancle_match);
        TextView cancelMatch = contentView.findViewById(R.id.tv_cancel_match);
        TextView toper = contentView.findViewById(R.id.tv_topper);
        // isTop 1 means pinned; any other value is treated as not pinned.
        if (user.isTop == 1) {
            toper.setText(DisplayUtils.getString(activity, R.string.text_dialog_cancel_topper));
        } else {
            toper.setText(DisplayUtils.getString(activity, R.string.text_dialog_topper));
        }
        cancelMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelMatchDialog(position);
                popupWindow.dismiss();
            }
        });
        toper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncTopperToServer(user.uid);
                popupWindow.dismiss();
            }
        });
        // focusable true lets the popup take touches and close on back or outside taps together
        // with setOutsideTouchable.
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setContentView(contentView);
        popupWindow.setBackgroundDrawable(DisplayUtils.getDrawable(activity, R.drawable.backgroud_gray_corner));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.ChatAnimScaleTopCenter);
        // The touch point from the adapter is used as an offset from the top-left of chatList's
        // window.
        popupWindow.showAtLocation(chatList, Gravity.START | Gravity.TOP, (int) viewX, (int) viewY);

        // Rebinding every row on dismiss clears the long-press state of the row that opened the
        // menu.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                chatAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Alert dialog for unmatch operation.
     *
     * @param position the position in the chat list
     */
    private void showCancelMatchDialog(final int position) {
        // Shows the unmatch reason picker; cancelling does nothing, choosing a reason unmatches
        // the user at this position.
        DialogUtils.showCancelMatchDialog(activity, new DialogUtils.ReasonListener() {
            @Override
            public void onReasonSelected(int id, String reason) {
                // Re-checks the position because the list can change while the dialog is open.
                if (position < 0 || position >= matchUsers.size()) {
                    return;
                }
                ChallengeSdk.trackEventWithExtras("chat_cancel_match_reason",
                        "option_id", String.valueOf(id));
                if (position >= 0 && position < matchUsers.size()) {
                    String uid = matchUsers.get(position).uid;
                    unmatchOnServer(uid, reason, matchUsers.get(position).friendState);

                    // The row is removed locally right after the request is queued, without
                    // waiting for the server's answer.
                    removeMatch(matchUsers.get(position));
                }
            }

            @Override
            public void onCancelClick() {
                // not implemented.
            }
        });
    }

    /**
     * Flips the pin state both on the server and locally; the local toggle at the end runs at
     * once, and failure callbacks toggle back so the list matches the server.
     */
    private void syncTopperToServer(final String uid) {
        MatchUser user = UserManager.getInstance().getFriend(uid);
        if (user == null) {
            return;
        }

        String url = UserManager.buildApiUrl(String.format(Locale.ENGLISH,
                "/friends/%s/topper/%s", UserManager.getInstance().getCurrentUser().uid,
                uid));
        // The requested value is the inverse of the cached one: cached isTop 1 sends 0, anything
        // else sends 1.
        int isTopper = user.isTop == 1 ? 0 : 1;
        ServerApiFactory.getApi().setFriendTopper(
                UserManager.getInstance().getCurrentUser().uid,
                user.uid,
                isTopper,
                UserManager.getInstance().getCurrentUser().uid,
                url
        ).enqueue(new ResponseCallback<BaseResponseModel<String>>() {
            @Override
            protected void onSuccess(BaseResponseModel<String> response) {

            }

            @Override
            protected void onFail(int code, String msg) {
                // Failure callbacks may arrive after the screen closed, so they stop here before
                // touching views or dialogs.
                if (isActivityDestroyed()) return;
                // Undoes the optimistic toggle made right after enqueue, then offers a retry that
                // starts the whole toggle again.
                toggleTop(uid);
                refreshUi();
                DialogUtils.showConfirmDialog(activity,
                        DisplayUtils.getString(activity, R.string.toast_network_error_and_retry),
                        DisplayUtils.getString(activity, R.string.text_dialog_cancel),
                        DisplayUtils.getString(activity, R.string.text_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Do nothing.
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                syncTopperToServer(uid);
                            }
                        });
            }

            @Override
            protected void onOtherCode(BaseResponseModel<String> response) {
                if (isActivityDestroyed()) return;
                // An account error shows a token-invalid toast and opens login without undoing the
                // local toggle; every other code undoes it.
                if (isAccountException(response.code)) {
                    showToast(DisplayUtils.getString(activity, R.string.text_token_invalid));
                    startLogin();
                } else {
                    toggleTop(uid);
                    refreshUi();

                    // Server and parameter errors are undone silently; other codes also get the
                    // retry dialog.
                    if (isServerException(response.code)
                            || isParameterException(response.code)) {
                        return;
                    }
                    DialogUtils.showConfirmDialog(activity,
                            DisplayUtils.getString(activity, R.string.toast_network_error_and_retry),
                            DisplayUtils.getString(activity, R.string.text_dialog_cancel),
                            DisplayUtils.getString(activity, R.string.text_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Do nothing.
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    syncTopperToServer(uid);
                                }
                            });
                }
            }
        });
        // Applies the pin change locally before any response, so the row moves at once; refreshUi
        // then re-sorts using the new isTop and isNew.
        toggleTop(uid);
        refreshUi();
    }

    /**
     * Sends the unmatch reason and friend type; the local row is already removed by the caller, so
     * only success cleanup and retries happen here.
     */
    private void unmatchOnServer(final String uid, final String reason, final int friendType) {
        String url = UserManager.buildApiUrl(String.format(Locale.ENGLISH,
                "/friends/%s/unmatch/%s", UserManager.getInstance().getCurrentUser().uid, uid));
        // The body holds cancelReason and friendType, taken from the user's friendState at the
        // time of the click.
        HashMap<String, Object> map = new HashMap<>();
        map.put("cancelReason", reason);
        map.put("friendType", friendType);
        ServerApiFactory.getApi().unmatchFriend(
                UserManager.getInstance().getCurrentUser().uid,
                uid,
                map,
                UserManager.getInstance().getCurrentUser().uid,
                url
        ).enqueue(new ResponseCallback<BaseResponseModel<String>>() {
            @Override
            protected void onSuccess(BaseResponseModel<String> response) {
                if (isActivityDestroyed()) return;
                // removeMatch has already removed the friend locally; this second removeFriend
                // runs only after the server confirms.
                UserManager.getInstance().removeFriend(uid);
            }

            @Override
            protected void onFail(int code, String msg) {
                if (isActivityDestroyed()) return;
                // A network failure offers a retry with the same uid, reason and type.
                DialogUtils.showConfirmDialog(activity,
                        DisplayUtils.getString(activity, R.string.toast_network_error_and_retry),
                        DisplayUtils.getString(activity, R.string.text_dialog_cancel),
                        DisplayUtils.getString(activity, R.string.text_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Do nothing.
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                unmatchOnServer(uid, reason, friendType);
                            }
                        });
            }

            @Override
            protected void onOtherCode(BaseResponseModel<String> response) {
                if (isActivityDestroyed()) return;
                // Same handling as the pin call: account errors go to login, server and parameter
                // errors are dropped, other codes offer a retry.
                if (isAccountException(response.code)) {
                    showToast(DisplayUtils.getString(activity, R.string.text_token_invalid));
                    startLogin();
                } else {
                    if (isServerException(response.code)
                            || isParameterException(response.code)) {
                        return;
                    }
                    DialogUtils.showConfirmDialog(activity,
                            DisplayUtils.getString(activity, R.string.toast_network_error_and_retry),
                            DisplayUtils.getString(activity, R.string.text_dialog_cancel),
                            DisplayUtils.getString(activity, R.string.text_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Do nothing.
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    unmatchOnServer(uid, reason, friendType);
                                }
                            });
                }
            }
        });
    }

    // 网络请求,更新喜欢数变化
    public void refreshLikeCount() {
        // Stops when there is no activity, when ChatTimeUtils.checkNetworkAndToast returns true,
        // or when no user is logged in.
        if (activity == null || ChatTimeUtils.checkNetworkAndToast(activity) || currentUser == null) {
            return;
        }
        // On success the strip's countdown is set from UserManager's super-like count rather than
        // from the count passed back, then the guide chain is tried.
        UserService.loadLikedCount(activity, currentUser.uid, new UserService.LikeCountCallback() {
            @Override
            public void onSuccess(int count) {
                if (isActivityDestroyed()) return;
                // A negative count is treated as invalid and leaves the countdown and guides
                // alone.
                if (count < 0) {
                    return;
                }
                // 当更新喜欢数量成功以后再显示
                giftAdapter.setCountdown(UserManager.getInstance().getSuperLikeCount());

                showNoviceGuide();
            }

            @Override
            public void onFailure(int code) {
            }

            @Override
            public void onAccountException() {
            }
        });
    }

    /**
     * Asks ConversationManager to reload conversations and then posts refreshUi, which reads the
     * loaded friends from UserManager rather than from the callback's list.
     */
    private void refreshMatchList() {
        if (currentUser == null || activity == null) {
            return;
        }
        ConversationManager.Companion.getInstance().loadConversationList(new UserManager.FriendListCallback() {
            @Override
            public void onFriendsLoaded(List<MatchUser> list) {
                // The callback's list is ignored and the redraw is posted through
                // DisplayUtils.post, not run inside the callback.
                DisplayUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshUi();
                    }
                });

            }
        }, true);
    }

    /**
     * Merges fetched users into matchUsers: known uids only get their row redrawn, unknown ones
     * are appended; refreshUi then re-reads and sorts.
     */
    private void updateMatchList(List<MatchUser> users) {
        for (MatchUser user : users) {
            boolean update = false;
            for (int index = 0; index < matchUsers.size(); index++) {
                // Every row with a matching uid is notified, so duplicates in matchUsers would
                // each be redrawn.
                if (matchUsers.get(index).uid.equals(user.uid)) {
                    update = true;
                    chatAdapter.notifyItemChanged(index);
                }
            }
            if (!update) {
                matchUsers.add(user);
            }
        }
        refreshUi();
    }

    /**
     * Loads stranger gifts for the current user and language; force asks GiftHelper for a fresh
     * load, and the callback diffs the result into strangerUsers only when it reports an update.
     */
    private void loadGiftList(boolean force) {
        if (activity == null || ChatTimeUtils.checkNetworkAndToast(activity) ||
                currentUser == null) {
            return;
        }
        GiftHelper.fetchGifts(currentUser.uid, Locale.getDefault().getLanguage(), force,
                new GiftHelper.GiftsCallback() {
                    @Override
                    public void onGiftsLoaded(boolean update, List<StrangerUser> users) {
                        if (update) {
                            dealGiftChanged(strangerUsers,users);
                        }
                        // The skeleton is hidden on the first callback, even one reporting no
                        // update, and then nulled so later loads skip this.
                        if (skeletonScreen != null) {
                            skeletonScreen.hide();
                            skeletonScreen = null;
                        }
                    }
                });
    }

    /**
     * Brings olds in line with tobeNews and picks the cheapest adapter notification: same length
     * compares item by item, a different length replaces the list and notifies an insert or remove
     * at adapter row 1.
     */
    private void dealGiftChanged(List<StrangerUser> olds, List<StrangerUser> tobeNews) {
        int lengthChange = tobeNews.size() - olds.size();
        boolean changeSingle = false;
        // Same size: rows differ if uid or gift count differ at any index, or any pair of non-null
        // gifts is not equal; null gifts are skipped in the comparison.
        if (lengthChange == 0) {
            boolean hasChanged = false;
            for (int i = 0; i < olds.size(); i++) {
                StrangerUser oldUser = olds.get(i);
                StrangerUser newUser = tobeNews.get(i);
                if (!oldUser.uid.equals(newUser.uid) || oldUser.mGiftList.size() != newUser.mGiftList.size()) {
                    hasChanged = true;
                    break;
                } else {
                    for (int j = 0; j < oldUser.mGiftList.size(); j++) {
                        StrangerGift oldGift = oldUser.mGiftList.get(j);
                        StrangerGift newGift = newUser.mGiftList.get(j);
                        if (oldGift != null && newGift != null) {
                            if (!oldGift.equals(newGift)) {
                                hasChanged = true;
                                break;
                            }
                        }
                    }
                }
            }
            LogUtils.log("dealGiftChanged", "equal , hasChanged = " + hasChanged);
            // Only a real change replaces the list and rebinds everything, so an unchanged reload
            // causes no redraw.
            if (hasChanged) {
                olds.clear();
                olds.addAll(tobeNews);
                giftAdapter.notifyDataSetChanged();
            }
        } else {
            // For example, 3 old and 5 new gives lengthChange 2 and notifyItemRangeInserted(1, 2);
            // 3 old and 2 new gives notifyItemRemoved(1).
            boolean isInserted = lengthChange > 0;
            int count = Math.abs(lengthChange);
            changeSingle = count == 1;
            olds.clear();
            olds.addAll(tobeNews);
            // Changes are always reported at adapter row 1, the first stranger card after the
            // leading tile, whichever strangers were really added or removed.
            if (isInserted) {
                if (changeSingle) {
                    giftAdapter.notifyItemInserted(1);
                } else {
                    giftAdapter.notifyItemRangeInserted(1, count);
                }
                LogUtils.log("dealGiftChanged", "isIncreased:true , changeSingle = " + changeSingle);
            } else {
                if (changeSingle) {
                    giftAdapter.notifyItemRemoved(1);
                } else {
                    giftAdapter.notifyItemRangeRemoved(1, count);
                }
                LogUtils.log("dealGiftChanged", "isIncreased:false , changeSingle = " + changeSingle);
            }
        }
        // Runs after every diff, including unchanged ones, so a gift guide can appear once cards
        // exist.
        showNoviceGuide();
    }

    /**
     * Refresh UI
     */
    public void refreshUi() {
        // Redraws from UserManager's current data: network banner, sync banner animation, empty
        // state or sorted list, and unread badge.
        if (isActivityDestroyed()) return;
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            networkErrorTips.setVisibility(View.VISIBLE);
        } else {
            networkErrorTips.setVisibility(View.GONE);
        }
        // The sync banner plays only with network, while a sync is marked in progress and not yet
        // marked successful.
        if (NetworkUtils.isNetworkAvailable(getContext()) && !syncSuccess && syncing) {
            loadFriendTips.setVisibility(View.VISIBLE);
            loadFriendTips.setText(getString(R.string.sc_sync_friend));
            // Banner sequence: the enter animation plays, 500 ms after it ends the text becomes
            // the success text (unless UserManager.selectedIndex is 2), and 1500 ms after it ends
            // the exit animation runs and hides the banner.
            final Animation topEnterAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_top_enter);
            loadFriendTips.startAnimation(topEnterAnim);
            topEnterAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When selectedIndex is 2 the text stays on the syncing string, though the
                    // banner still leaves after 1500 ms.
                    if (UserManager.getInstance().selectedIndex != 2) {
                        loadFriendTips.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (activity == null || activity.isFinishing()) return;
                                loadFriendTips.setText(getString(R.string.sc_sync_friend_success));
                            }
                        }, 500);
                    }
                    // Each delayed step checks the activity first, because it may run after the
                    // screen is closing.
                    loadFriendTips.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activity == null || activity.isFinishing()) return;
                            final Animation topExitAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_top_exit);
                            topExitAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    loadFriendTips.setVisibility(View.GONE);
                                    // Clearing both flags here, not earlier, stops further
                                    // refreshUi calls from replaying the banner once it has left.
                                    syncSuccess = false;
                                    syncing = false;
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            loadFriendTips.startAnimation(topExitAnim);
                        }
                    }, 1500);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        // Reset visibility of view.
        noDataLayout.setVisibility(View.GONE);
        // matchUsers now points at UserManager's stranger-friend list, so later edits here and in
        // removeMatch work on the list this call returned.
        matchUsers = UserManager.getInstance().getStrangerFriends();
        // Showing the list to the user counts as seeing the chat notifications, so they are
        // cleared.
        cancelNotifications();

        // The empty state needs no matched users, no dating-group row and no old-friends row,
        // since the adapter's group rows also fill the list.
        if (CollectionUtils.isEmpty(matchUsers) && !chatAdapter.hasDatingUser && !chatAdapter.hasOldFriends) {
            // Empty hints
            chatList.setVisibility(View.GONE);

            noDataBackground.setVisibility(View.VISIBLE);
            emptyFindFriends.setVisibility(View.VISIBLE);
            emptyTipsImage.setImageResource(R.drawable.sc_chat_none_pic_find);
            noDataNotify.setText(R.string.sc_text_no_match_user);
            emptyFindFriends.setText(R.string.sc_text_chat_list_no_match_user_button_swipe);
        } else {
            // When not empty, the list is sorted before updateUsers so the adapter receives it in
            // display order.
            chatList.setVisibility(View.VISIBLE);
            noDataBackground.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);

            sortMatchUsers();
            chatAdapter.updateUsers(matchUsers);
            int unreadCount = UserManager.getInstance().countDatingNewMessages();
            updateUnreadCount(unreadCount);
        }
    }

    /**
     * Tries each guide in a fixed order: like count, gifts, strangers, sleepers; guideShowing lets
     * only the first eligible one show, and its dismiss calls this again for the next.
     */
    private void showNoviceGuide() {
        // Guides only show while the fragment is reported visible to the user.
        if (AppUtils.isActivityDestroyed(activity) || !getUserVisibleHint()) return;
        LogUtils.log("showNoviceGuide", "-->: ");
        showLikeNumGuide();
        showGiftGuide();
        showStrangersGuide();
        showSleeperGuide();
    }

    /**
     * Shown once, when there are super likes, anchored to the strip's first child, which must be
     * the like tile.
     */
    private void showLikeNumGuide() {
        if (!guideShowing && UserManager.getInstance().getSuperLikeCount() > 0 &&
                ChallengePrefs.shouldShowLikeItemGuidance(activity)) {
            LogUtils.log("showNoviceGuide", "-->: showLikeNumGuidance");
            // Child 0 of the layout manager is the first attached view, so if the strip is
            // scrolled the like tile may not be there and the guide is skipped.
            RecyclerView.LayoutManager layoutManager = compareList.getLayoutManager();
            if (layoutManager == null || layoutManager.getChildAt(0) == null) {
                return;
            }
            // Any other holder type means the like tile is not at child 0, so nothing is shown.
            RecyclerView.ViewHolder viewHolder = compareList.getChildViewHolder(layoutManager.getChildAt(0));
            if (!(viewHolder instanceof GiftListAdapter.LikeTipViewHolder)) {
                return;
            }
            // Marked as showing before the popup opens, so other guide calls started before
            // dismissal stay away.
            guideShowing = true;
            View anchor = ((GiftListAdapter.LikeTipViewHolder) viewHolder).view;
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            GuidePopup likeTipsPopup = new GuidePopup(activity);
            likeTipsPopup.setAnimationStyle(R.style.ChatAnimScaleTopLeft);
            // The popup is placed under the anchor's on-screen rect, with its arrow at half the
            // anchor's width minus 8 dp.
            likeTipsPopup.setTextRes(R.string.sc_text_new_guide_like_me)
                    .setOffset(rect.left, rect.bottom)
                    .setArrowOffset(anchor.getMeasuredWidth() / 2 - DisplayUtils.dpToPx(anchor.getContext(), 8), 0)
                    .withDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                        guideShowing = false;
                        showNoviceGuide();
                }
            }).showAt(anchor);
            // Marked as done right after showing, so it never shows again even if dismissed at
            // once.
            ChallengePrefs.dismissLikeItemGuidance(activity);
        }
    }

    /**
     * Shown once when at least one stranger card exists, anchored to the progress view of the
     * second strip child.
     */
    private void showGiftGuide() {
        if (!guideShowing && strangerUsers.size() > 0 &&
                !ChallengePrefs.isGiftListGuidanceShown(activity)) {
            LogUtils.log("showNoviceGuide", "-->: showGiftGuidance");
            RecyclerView.LayoutManager layoutManager = compareList.getLayoutManager();
            // Child 1 is used because child 0 is the leading like tile.
            if (layoutManager == null || layoutManager.getChildAt(1) == null) {
                return;
            }
            RecyclerView.ViewHolder viewHolder = compareList.getChildViewHolder(layoutManager.getChildAt(1));
            if (!(viewHolder instanceof GiftListAdapter.GiftViewHolder)) {
                return;
            }
            // Same one-at-a-time handling as the like guide; dismissal re-runs the chain.
            guideShowing = true;
            GiftGuidePopup2 popup = new GiftGuidePopup2(activity);
            popup.showAt(((GiftListAdapter.GiftViewHolder) viewHolder).progressView);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    guideShowing = false;
                    showNoviceGuide();
                }
            });
            ChallengePrefs.markGiftListGuidanceShown(activity);
        }
    }

    /**
     * Shown once when UserManager has a friend in state 1 and the first chat row is the
     * dating-group row.
     */
    public void showStrangersGuide() {
        if (!guideShowing && UserManager.getInstance().hasFriendState(1)
                && ChallengePrefs.shouldShowStrangersGuidance(activity)) {
            LogUtils.log("showNoviceGuide", "-->: showStrangersGuidance");
            // Uses chatList's first attached child, so the guide is skipped unless the group row
            // is at the top.
            RecyclerView.LayoutManager layoutManager = chatList.getLayoutManager();
            if (layoutManager == null || layoutManager.getChildAt(0) == null) {
                return;
            }
            RecyclerView.ViewHolder viewHolder = chatList.getChildViewHolder(layoutManager.getChildAt(0));
            if (!(viewHolder instanceof ChatUserListAdapter.DatingGroupViewHolder)) {
                return;
            }
            // The popup is centred above the row with offset and arrow both at half the row width
            // minus 8 dp.
            guideShowing = true;
            View anchor = ((ChatUserListAdapter.DatingGroupViewHolder) viewHolder).itemView;
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            final GuidePopup guide = new GuidePopup(activity);
            guide.setAnimationStyle(R.style.ChatAnimScaleTopCenter);
            guide.setTextRes(R.string.text_chat_list_strangers_new_guide)
                    .setOffset(anchor.getMeasuredWidth() / 2 - DisplayUtils.dpToPx(anchor.getContext(), 8), 0)
                    .setArrowOffset(anchor.getMeasuredWidth() / 2 - DisplayUtils.dpToPx(anchor.getContext(), 8), 0)
                    .withDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            guideShowing = false;
                    showNoviceGuide();
                }
            }).showAt(anchor, Gravity.CENTER_HORIZONTAL);
            // Closes the popup by itself after 4600 ms, which also runs the dismiss listener and
            // continues the chain.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppUtils.isActivityDestroyed(activity)) return;
                    guide.dismiss();
                }
            }, 4600);
            // Recorded as shown at once, so a closed screen before the timeout still counts the
            // guide as seen.
            ChallengePrefs.dismissStrangersGuidance(activity);
            }
        }

    /**
     * Shown once when the adapter has an old-friends row, which is assumed to be the last row; the
     * list scrolls there and the popup is placed after a short delay.
     */
    private void showSleeperGuide() {
        if (!guideShowing && chatAdapter.hasOldFriends && !ChallengePrefs.isChatSleeperGuidanceShown(activity)) {
            LogUtils.log("showNoviceGuide", "-->: showSleeperGroupGuide");
            // getItemCount includes group rows, so this is the adapter's last row, not matchUsers'
            // last index.
            final int lastPosition = chatAdapter.getItemCount() - 1;
            chatList.scrollToPosition(lastPosition);
            // Blocks other guides during the 100 ms wait, then is cleared and set again only if
            // the target row is found.
            guideShowing = true;
            chatList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared first so a failed lookup or destroyed activity does not leave the
                    // guide chain blocked.
                    guideShowing = false;
                    if (isActivityDestroyed()) return;
                    RecyclerView.LayoutManager layoutManager = chatList.getLayoutManager();
                    if (!(layoutManager instanceof LinearLayoutManager)) {
                        return;
                    }
                    View lastView = ((LinearLayoutManager) layoutManager).findViewByPosition(lastPosition);
                    if (lastView == null) {
                        return;
                    }
                    // Set again only once the anchor view exists, so the popup's dismiss is what
                    // frees the chain.
                    guideShowing = true;
                    RecyclerView.ViewHolder holder = chatList.getChildViewHolder(lastView);
                    SleeperGuideDialog dialog = new SleeperGuideDialog(activity);
                    dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            guideShowing = false;
                            showNoviceGuide();
                        }
                    });
                    dialog.showAt(holder.itemView);
                    // Marked as shown only after the popup is really displayed, unlike the other
                    // guides' early checks.
                    ChallengePrefs.markChatSleeperGuidanceShown(activity);
                }
            }, 100);
        }
    }

    /**
     * Remove specific match
     * <p>
     * Param match The specific match
     */
    private synchronized void removeMatch(final MatchUser user) {
        // Removes one user from UserManager and from the visible list, then updates the empty
        // state and badge; invalid users or a blank uid are ignored.
        if (user == null || StringUtils.isEmpty(user.uid)) {
            // Invalid parameters
            return;
        }

        // Dropped from UserManager even if the user is not in matchUsers.
        UserManager.getInstance().removeFriend(user.uid);

        // -1 means not found; then nothing below changes.
        int removePosition = -1;
        for (int i = 0; i < matchUsers.size(); i++) {
            if (matchUsers.get(i).uid.equals(user.uid)) {
                removePosition = i;
                break;
            }
        }
        if (removePosition > -1) {
            // Remove success
            matchUsers.remove(removePosition);

            // After removal, the rows below are notified as changed too, so their bound positions
            // stay right; removing index 1 from 5 rows notifies a change of 3 rows from index 1.
            chatAdapter.notifyItemRemoved(removePosition);
            chatAdapter.notifyItemRangeChanged(removePosition, matchUsers.size() - removePosition);

            // Clears the two chat notifications after the list changes.
            cancelNotifications();
            // Same empty test as refreshUi, but the list view keeps its visibility here.
            if (CollectionUtils.isEmpty(matchUsers) && !chatAdapter.hasDatingUser && !chatAdapter.hasOldFriends) {
                // Empty hints
                noDataBackground.setVisibility(View.VISIBLE);
                emptyTipsImage.setImageResource(R.drawable.sc_chat_none_pic_find);
                noDataNotify.setText(R.string.sc_text_no_match_user);
                emptyFindFriends.setVisibility(View.VISIBLE);
            } else {
                noDataBackground.setVisibility(View.GONE);
            }
            // The badge is recounted from UserManager after the friend is removed.
            int unreadCount = UserManager.getInstance().countDatingNewMessages();
            updateUnreadCount(unreadCount);
        }
    }

    /**
     * Handles gift strip taps: type 0 is the leading like tile, type 1 is a stranger card.
     */
    private void onItemClick(int position, int type) {
        if (type == 0) {
            // With no likes counted the host is toggled; otherwise the likes list opens with
            // request code 4112.
            if (giftAdapter.getCountdown() == 0) {
                ChallengeSdk.trackEventWithExtras("chat_home_list_user_click", "from", "more");

                listener.onToggle(false);
            } else {
                // The analytics label depends on whether the current user is VIP.
                if (UserManager.getInstance().getCurrentUser().isVipUser()) {
                    ChallengeSdk.trackEventWithExtras("chat_home_list_user_click", "from", "vip_like_number");
                } else {
                    ChallengeSdk.trackEventWithExtras("chat_home_list_user_click", "from", "like_number");
                }
                // Result code 4112 comes back in onActivityResult and asks the host to refresh,
                // passing on the returned hasItemChange flag.
                ActivityLauncher.startActivityForResult(this, LikesListActivity.class,
                        new LikesListActivity.ActivityBundleInfo(), 4112);

            }
        } else if (type == 1) {
            // An out-of-range position still logs the gift click event but opens nothing.
            if (position >= 0 && position < strangerUsers.size()) {
                GiftViewActivity.start(this, strangerUsers.get(position),
                        4115);
            }
            ChallengeSdk.trackEventWithExtras("chat_home_list_user_click", "from", "gift");
        }
    }

    /**
     * Forwards to the host listener when set; calls with no listener do nothing.
     */
    public void dispatchRefresh(boolean notify) {
        if (listener != null) {
            listener.onToggle(notify);
        }
    }

    /**
     * Marks the row's recent message read and opens the chat; "systemUser" opens the robot chat
     * instead of a user chat.
     */
    private void onChatClick(int position) {
        if (position < 0 || position >= matchUsers.size()) {
            return;
        }
        // Marked read locally before opening, so the row shows as read when the list is redrawn.
        if (matchUsers.get(position) != null && matchUsers.get(position).recentMsg != null) {
            matchUsers.get(position).recentMsg.isRead = 1;
        }
        MatchUser matchUser = matchUsers.get(position);
        // "systemUser" is the fixed uid that sortMatchUsers also keeps at the top.
        if ("systemUser".equals(matchUser.uid)) {
            ChallengeSdk.openRobotChat(getActivity());
        } else {
            openChatActivity(matchUser);
        }
    }

    /**
     * Opens ChatActivity with request code 3, whose result is handled in onActivityResult.
     */
    private void openChatActivity(MatchUser matchUser) {
        if (matchUser == null) {
            return;
        }
        ChatActivity.ActivityBundleInfo bundleInfo = new ChatActivity.ActivityBundleInfo();
        bundleInfo.userName = matchUser.userName;
        bundleInfo.uid = matchUser.uid;
        bundleInfo.headImage = matchUser.getHeadImageUrl();
        ActivityLauncher.startActivityForResult(this, ChatActivity.class,
                bundleInfo, 3);
        // The push listener is removed while the chat is open; refreshData adds it again.
        unregisterMessageListener();
    }

    private void startLogin() {
        // Start login activity.
        ChallengeSdk.openLoginFragment(this, 101);
    }

    /**
     * Sorts matchUsers in place: "systemUser" first, then pinned users by most recent isNew, then
     * the rest by most recent updateTime.
     */
    private void sortMatchUsers() {
        if (CollectionUtils.isEmpty(matchUsers)) {
            return;
        }
        // A raw Comparator is used, so every element is cast to MatchUser; any other element type
        // fails at runtime.
        Collections.sort(matchUsers, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareUsers((MatchUser) o1, (MatchUser) o2);
            }

            public int compareUsers(MatchUser match1, MatchUser match2) {

                // The system user always compares first, whichever side it is on.
                if ("systemUser".equals(match1.uid)) {
                    return -1;
                } else if ("systemUser".equals(match2.uid)) {
                    return 1;
                }

                // Both pinned: larger isNew first, e.g. isNew 200 before isNew 100 because 100 -
                // 200 is negative.
                if (match1.isTop == match2.isTop) {
                    if (match1.isTop == 1) {
                        return (int) (match2.isNew - match1.isNew);
                    } else {
                        // Both unpinned: larger updateTime first; the long difference is cast to
                        // int before it is returned.
                        return (int) (match2.updateTime - match1.updateTime);
                    }
                }
                // Mixed: pinned first, since isTop 1 minus isTop 0 puts the pinned user ahead.
                return match2.isTop - match1.isTop;
            }
        });
    }

    /**
     * Toggle user top or no top in the list.
     *
     * @param uid user uid
     */
    private synchronized void toggleTop(final String uid) {
        // Flips one user's pin state in matchUsers and UserManager: unpinning moves the row to the
        // end, pinning moves it to the top and scrolls there; a missing uid does nothing.
        int matchPos = indexOfUid(matchUsers, uid);
        if (matchPos < 0) return;
        MatchUser matchUser = matchUsers.get(matchPos);
        matchUsers.remove(matchUser);
        if (matchUser.isTop == 1) {
            matchUser.isTop = 0;
            // isNew gets the current time in seconds on each toggle, which orders pinned users by
            // when they were pinned.
            matchUser.isNew = TimeUtils.currentTimeMillis() / 1000;
            matchUsers.add(matchUser);
        } else {
            matchUser.isTop = 1;
            matchUser.isNew = TimeUtils.currentTimeMillis() / 1000;

            // A newly pinned user goes to index 0 and the list scrolls there so the move can be
            // seen.
            matchUsers.add(0, matchUser);
            chatList.scrollToPosition(0);
        }
        // UserManager is updated too, because refreshUi re-reads the list from it.
        UserManager.getInstance().updateFriend(matchUser);
    }

    /**
     * Linear search by uid returning -1 for none or an empty list; uid must not be null since
     * equals is called on it.
     */
    private int indexOfUid(List<MatchUser> matches, String uid) {
        int pos = -1;
        if (CollectionUtils.isEmpty(matches)) return pos;
        for (int i = 0; i < matches.size(); i++) {
            if (uid.equals(matches.get(i).uid)) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * After 500 ms, runs the guide chain if the screen still exists and is visible to the user.
     */
    public void delayedRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isActivityDestroyed() || !getUserVisibleHint()) return;
                showNoviceGuide();
            }
        }, 500);
    }

    /**
     * Set by the host; dispatchRefresh checks for null, while onItemClick calls it directly.
     */
    public void setListener(ChatListListener listener) {
        this.listener = listener;
    }

    /**
     * Callback to the host; openMatch is true only when the likes screen reports item changes.
     */
    public interface ChatListListener {
        void onToggle(boolean openMatch);
    }

    /**
     * Routes results from the screens opened here by request code: likes 4112, stranger 4113,
     * sleeper 4114, gift 4115, chat 3, and code 1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the likes list reaches the host; a missing intent counts as no
        // change.
        if (requestCode == 4112) {
            if (resultCode == Activity.RESULT_OK) {
                boolean hasItemChange = data != null && data.getBooleanExtra("hasItemChange", false);
                dispatchRefresh(hasItemChange);
            }
        } else if (requestCode == 4114) {
            // Returning from either group list removes the adapter's stale group rows.
            chatAdapter.removeStaleHeaders();
        } else if (requestCode == 4113) {
            chatAdapter.removeStaleHeaders();
        } else if (requestCode == 4115) {
            // After a gift view with OK, the viewed card is removed and needRefresh is set; if the
            // stranger matched, the list updates and a match dialog shows once both avatars load.
            if (resultCode == Activity.RESULT_OK) {
                // Set so the next refreshData does not reload gifts and bring the card just
                // removed back.
                needRefresh = true;
                boolean matched = data.getBooleanExtra("matched_result", false);
                final StrangerUser strangerUser = (StrangerUser) data.getSerializableExtra("stranger_user");
                LogUtils.log("onActivityResult", "view gift, matched = " + matched);
                // Removes the card only if the saved position still holds the same stranger;
                // adapter row is clickedPosition + 1.
                if (clickedPosition >= 0 && clickedPosition < strangerUsers.size()
                        && strangerUsers.get(clickedPosition).uid.equals(strangerUser.uid)) {
                    // Activity gifts use up daily free tries before the card goes away.
                    consumeGiftCount(strangerUser);
                    strangerUsers.remove(clickedPosition);
                    giftAdapter.notifyItemRemoved(clickedPosition + 1);
                }
                // A match adds the stranger as a friend; an unknown friend is fetched first, and
                // refreshUi runs only if the fetch returns someone.
                if (matched && strangerUser != null) {
                    if (UserManager.getInstance().getFriend(strangerUser.uid) == null) {
                        UserManager.getInstance().fetchUserInfo(strangerUser.uid, new UserManager.FriendListCallback() {
                            @Override
                            public void onFriendsLoaded(List<MatchUser> list) {
                                if (activity == null || activity.isFinishing()) return;
                                if (!CollectionUtils.isEmpty(list)) {
                                    refreshUi();
                                }
                            }
                        });
                    } else {
                        refreshUi();
                    }
                    // One callback serves both avatar loads and keeps each bitmap in a field, so
                    // the dialog appears only once both have arrived, in either order.
                    final GlideBitmapLoader.LoadCallback loadCallback = new GlideBitmapLoader.LoadCallback() {
                        Bitmap strangerBm;
                        Bitmap selfBm;

                        @Override
                        public void onResourceReady(Bitmap bitmap, String url) {
                            // Bitmaps are matched by URL; if both users share a URL, one load
                            // fills both fields.
                            if (url.equals(strangerUser.headImg)) {
                                strangerBm = AvatarBitmapUtils.createAvatarWithBorder(bitmap);
                            }
                            if (url.equals(currentUser.headImg)) {
                                selfBm = AvatarBitmapUtils.createAvatarWithBorder(bitmap);
                            }
                            // The dialog waits for both bordered avatars and is skipped if the
                            // activity is finishing.
                            if (strangerBm != null && selfBm != null) {
                                if (activity == null || activity.isFinishing()) return;
                                DialogUtils.showMatchSuccessGiftDialog(activity, strangerUser.uid, strangerUser.userName,
                                        strangerUser.headImg, strangerBm, selfBm, new DialogUtils.GiftListener() {
                                            @Override
                                            public void onNextGift() {
                                                if (isActivityDestroyed()) return;
                                                // "Next gift" opens the first remaining stranger
                                                // card with the same request code, chaining gift
                                                // views.
                                                if (strangerUsers.size() >= 1) {
                                                    GiftViewActivity.start(ChatListFragment.this, strangerUsers.get(0),
                                                            4115);
                                                }
                                            }
                                        });
                            }
                        }

                        @Override
                        public void onLoadFailed() {
                        }
                    };
                    // Both avatars load in parallel; a failed load leaves its field null, so the
                    // dialog never shows.
                    GlideBitmapLoader.of((Context) activity).setUrl(strangerUser.headImg)
                            .setCallback(loadCallback).load();
                    GlideBitmapLoader.of((Context) activity).setUrl(currentUser.headImg)
                            .setCallback(loadCallback).load();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                LogUtils.log("onActivityResult", "view gift, canceled");
            }
        } else if (requestCode == 1) {
            // An OK result reloads the UI, like count and match list.
            if (resultCode == Activity.RESULT_OK) {
                refreshUi();
                refreshLikeCount();
                refreshMatchList();
            }
        } else if (requestCode == 3) {
            // A chat result can update the row's last message and send type, and operation 2
            // removes the user from the list.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    // A missing "type" reads as 0, which only updates the row.
                    int operate = bundle.getInt("type");
                    MatchUser clickUser = (MatchUser) bundle.getSerializable("data");
                    // The returned user is matched by uid because matchUsers may have been re-read
                    // and re-sorted while the chat was open.
                    int indexOfClickUser = indexOfUid(matchUsers,clickUser.uid);
                    if(indexOfClickUser>=0){
                        MatchUser matchUser = matchUsers.get(indexOfClickUser);
                        // Only sendType and recentMsg are copied back onto the existing row
                        // object.
                        matchUser.sendType = clickUser.sendType;
                        matchUser.recentMsg = clickUser.recentMsg;
                        matchUsers.set(indexOfClickUser,matchUser);
                        chatAdapter.removeStaleHeaders();
                        // removeMatch also removes the friend from UserManager and updates the
                        // empty state and badge.
                        if (operate == 2) {
                            removeMatch(clickUser);
                        }
                    }

                } else {
                    refreshUi();
                }
            }
        }
    }

    /**
     * Uses one daily free try per activity gift the stranger holds, never going below zero, then
     * saves the remaining count.
     */
    private void consumeGiftCount(StrangerUser user) {
        if (user == null) {
            return;
        }
        // For example, two activity gifts with dailyFreeTimes 1 leave 0, since the second gift
        // finds nothing left to take.
        for (StrangerGift giftModel : user.mGiftList) {
            if (giftModel.isActivityGift()) {
                if (UserManager.getInstance().dailyFreeTimes > 0) {
                    UserManager.getInstance().dailyFreeTimes--;
                }
            }
        }
        // The saved value is whatever remains, written even when no gift used a try.
        ChallengePrefs.saveUnreadLotteryNumber(activity, UserManager.getInstance().dailyFreeTimes);
    }
}
