/*
 * Shows one group of the current user's friends in a list and lets the user like, open, pin or
 * unmatch each friend. initViews chooses the source list from UserManager by groupType, and
 * refreshDisplayList builds displayUsers from sourceUsers: it filters by friendType and sorts only
 * for groups other than 2. The adapter renders displayUsers. Push messages, network callbacks and
 * results from ChatActivity change both lists in place, matching entries by uid, and then notify
 * the adapter. The push listener is added in onStart and removed in onStop.
 */
package com.cydelor.challenge.chat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.base.IntPairListener;
import com.cydelor.challenge.base.PointListener;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.push.im.ChatMessageHelper;
import com.cydelor.challenge.push.im.ChatMessageListener;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.pushCore.FireBaseMessage;
import com.cydelor.challenge.push.pushCore.PushMessageHandler;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.vote.DatingActionResponse;
import com.cydelor.challenge.widget.FlowTagLayout;
import com.cydelor.challenge.widget.recyclerview.pullloadmorerecyclerview.PullLoadMoreRecyclerView;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The class is its own load-more listener. onLoadMore ends at once because the whole group is
 * already held locally and nothing is paged.
 */
public class FriendListActivity
        extends BaseActivity<FriendListActivity.ActivityBundleInfo>
        implements PullLoadMoreRecyclerView.OnPullLoadMoreListener {

    private ImageView leftIcon;
    private ImageView rightIcon;
    private TextView titleText;

    private LinearLayout emptyLayout;
    private TextView emptyTips;

    private PullLoadMoreRecyclerView pullLoadView;
    private RecyclerView recyclerView;
    /**
     * Built on the same displayUsers object, so a change to displayUsers only needs a notify call.
     * adapter.setUsers is called when a new list is handed over.
     */
    public FriendListAdapter adapter;
    /**
     * The whole group as returned by UserManager. It is reassigned in initViews and
     * onActivityResult. Entries are matched by uid, and updateEmptyLayout reads this list, not the
     * filtered one.
     */
    List<MatchUser> sourceUsers = new ArrayList<>();
    /**
     * The visible subset. refreshDisplayList clears and refills this same object, so positions
     * from adapter callbacks index into it and must be checked against its current size.
     */
    List<MatchUser> displayUsers = new ArrayList<>();
    private int pageNumber = 1;

    /**过滤标签*/
    FlowTagLayout filterLayout;
    /**
     * The filter fields are only set by initFilter, which runs just for groupType 1. filterItems
     * stays null for other groups, and enableFilterType checks for that.
     */
    TagFilterAdapter filterAdapter;
    LinearLayout filterContainer;
    List<FriendFilterItem> filterItems;
    /**
     * Created in initViews and dismissed quietly in onDestroy.
     */
    private Dialog loadingDialog;

    /**
     * The long-press menu. showItemMenu replaces it each time, and both menu actions dismiss it.
     */
    private PopupWindow actionPopup;

    /**
     * Launch payload read by every handler through activityInfo. groupType selects the friend
     * group and also the title, icon and menu behaviour. Any value other than 1 or 2 falls back to
     * the visible friends, with no title or filter set.
     */
    public static class ActivityBundleInfo extends BaseActivityInfo {
        private static final long serialVersionUID = 1L;
        public int groupType; // 2老朋友列表，1普通列表
        /**
         * With -1, every friend of the group is shown. With any other value, only friends whose
         * friendType equals it are kept, and buildFilterItems preselects the matching tag.
         */
        public int friendType = -1;// 过滤类型
    }

    /**
     * Rejects a launch with no payload before the base checks run, because initViews and nearly
     * every handler read activityInfo fields without a null check.
     */
    @Override
    protected boolean isValidIntent() {
        if (activityInfo == null) {
            return false;
        }
        return super.isValidIntent();
    }

    @Override
    protected void initLayout() {
        // Provides every view id that initViews looks up.
        setContentView(R.layout.activity_user_list);
    }

    public void applyWindowStyle() {

    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters here. initFilter (group 1 only) must run before refreshDisplayList, so that
     * enableFilterType can enable the tags of friend types present in the group.
     * refreshDisplayList must fill displayUsers before the adapter is built on that list.
     */
    @Override
    protected void initViews() {
        loadingDialog = DialogUtils.createBaseDialog(this);
        loadingDialog.setCancelable(true);
        if(isMarshmallowOrLater()) {
            applyTopPadding(findViewById(R.id.ll_title_bar));
        }
        titleText = findViewById(R.id.tv_title_bar_center);
        filterLayout = findViewById(R.id.ftl_filter_layout);
        filterContainer = findViewById(R.id.ll_filter_layout);
        emptyTips = findViewById(R.id.tv_empty_tips);
        leftIcon = findViewById(R.id.iv_title_bar_left);
        rightIcon = findViewById(R.id.iv_title_bar_right);

        emptyLayout = findViewById(R.id.ll_empty);
        pullLoadView = findViewById(R.id.rcv_friend_list);
        recyclerView = pullLoadView.getRecyclerView();

        // Load-more is enabled and pull-down refresh is disabled, which leaves onLoadMore as the
        // only pull callback.
        pullLoadView.setRefreshing(true);
        pullLoadView.setPushRefreshEnable(true);
        pullLoadView.setPullRefreshEnable(false);
        pullLoadView.setLinearLayout();
        pullLoadView.setOnPullLoadMoreListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChallengeSdk.trackEventWithExtras("chat_list_stranger_click", "click", "filter");
                onFilterClick();
            }
        });

        // groupType 2 uses the "more" icon, whose menu offers deleting the whole group. groupType
        // 1 uses the filter icon and builds the tag panel.
        if (activityInfo.groupType == 2) {
            // 老朋友列表
            sourceUsers = UserManager.getInstance().getRequestFriends();
            rightIcon.setImageResource(R.drawable.sc_selector_title_bar_icon_more);
            titleText.setText(R.string.sc_text_chat_list_sleepers);
            emptyTips.setText(R.string.sc_text_chat_list_sleepers_no_one);
        } else if (activityInfo.groupType == 1) {
            // 普通朋友列表
            sourceUsers = UserManager.getInstance().getMatchedFriends();
            rightIcon.setImageResource(R.drawable.sc_selector_filter_icon);
            titleText.setText(R.string.sc_text_chat_list_strangers);
            initFilter();
            emptyTips.setText(R.string.sc_text_chat_list_strangers_no_one);
        } else {
            sourceUsers = UserManager.getInstance().getVisibleFriends();
        }
        // The return value is ignored because the adapter below is constructed directly on
        // displayUsers.
        refreshDisplayList();
        adapter = new FriendListAdapter(FriendListActivity.this, displayUsers);
        pullLoadView.setAdapter(adapter);
        // Stretches the move animation to 1000 ms, so reorders after pinning or a sort are
        // visible.
        pullLoadView.getRecyclerView().getItemAnimator().setMoveDuration(1000);
        // Type 1 comes from the row's like control and sends a like. Any other type opens the
        // chat. The size and null checks guard against positions that went stale after a removal.
        adapter.setOnItemClickListener(new IntPairListener() {
            @Override
            public void onRangeChanged(int position, int type) {
                ChallengeSdk.trackEventWithExtras("chat_list_stranger_click", "click", "list_item");
                if (position >= displayUsers.size()) {
                    return;
                }
                MatchUser user = displayUsers.get(position);
                if (user == null) {
                    return;
                }
                if (type == 1) {
                    ChallengeSdk.trackEventWithExtras("chat_list_stranger_click", "click", "like");
                    sendLike(user);
                } else {
                    openChat(user);
                }
            }
        });

        // The touch coordinates are passed on so the popup opens where the row was pressed.
        adapter.setOnItemLongClickListener(new PointListener() {
            @Override
            public void onPointChanged(int position, float x, float y) {
                showItemMenu(position, (int) x, (int) y);
            }
        });
        // Visibility depends on sourceUsers. A tag filter that matches nobody therefore shows an
        // empty list, not the empty tips.
        updateEmptyLayout();
        // Only creates the listener. PushMessageHandler starts delivering to it once onStart
        // registers it.
        initImListener();
    }



    /**
     * A single instance for the activity's life. onStop must remove the same object that onStart
     * added, which is why initImListener never replaces it.
     */
    private ChatMessageListener imListener;

    private void initImListener() {
        // Keeps the first listener if initImListener is called again, so add and remove stay
        // paired.
        if (imListener != null) {
            return;
        }
        imListener = new ChatMessageListener() {
            @Override
            public void onSendSuccess(ChatMessageModel message) {

            }

            @Override
            public void onError(int errorCode, ChatMessageModel message) {

            }

            @Override
            public boolean onReceive(final FireBaseMessage message) {

                DisplayUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        FriendListActivity.this.onChatMessage(message);
                    }
                });
                return message.isChatMessage();
            }
        };

    }

    /**
     * Finds the sender by uid in sourceUsers, stores the new message as unread and raises
     * updateTime only if the message is newer. For example, updateTime 500 with createTime 400
     * stays at 500. The displayUsers search runs only when the sender was found in sourceUsers.
     * displayUsers is filled with sourceUsers' entries, so both updates usually reach the same
     * object.
     */
    private void onChatMessage(FireBaseMessage message) {
        ChatMessageModel newMessage
                = ChatMessageHelper.toChatMessageModel(this, message);
        int sIndex = -1;
        int dIndex = -1;
        // Stops at the first uid match, so only one entry per sender is updated.
        for (int i = 0; i < sourceUsers.size(); i++) {
            if (sourceUsers.get(i).uid.equals(newMessage.fromUid)) {
                sourceUsers.get(i).recentMsg = newMessage;
                sourceUsers.get(i).recentMsg.isRead = 0;
                if (message.createTime > sourceUsers.get(i).updateTime) {
                    sourceUsers.get(i).updateTime = message.createTime;
                }
                sIndex = i;
                for (int j = 0; j < displayUsers.size(); j++) {
                    if (displayUsers.get(j).uid.equals(newMessage.fromUid)) {
                        displayUsers.get(j).recentMsg = newMessage;
                        displayUsers.get(j).recentMsg.isRead = 0;
                        if (message.createTime > displayUsers.get(j).updateTime) {
                            displayUsers.get(j).updateTime = message.createTime;
                        }
                        dIndex = j;
                        break;
                    }
                }
                break;
            }
        }
        if (sIndex >= 0 && sIndex < sourceUsers.size()) {

            // Message type 704 moves the friend out of this group. The new status 3 and
            // friendState 0 are saved through UserManager before the row is removed locally.
            if (message.msgType == 704) {
                // 老朋友 -> 普通朋友
                MatchUser user = sourceUsers.get(sIndex);
                user.status = 3;
                user.friendState = 0;
                UserManager.getInstance().updateFriend(user);
                sourceUsers.remove(sIndex);
            }
        }
        // The row is removed for type 704 and rebound for any other type, so the new recent
        // message and unread state are drawn.
        if (dIndex >= 0 && dIndex < displayUsers.size()) {
            if (message.msgType == 704) {
                // 老朋友 -> 普通朋友
                displayUsers.remove(dIndex);
                // 已经移到普通朋友列表了
                adapter.notifyItemRemoved(dIndex);
            } else {
                adapter.notifyItemChanged(dIndex);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so push messages only change the list while the activity is visible.
        PushMessageHandler.addListener(imListener);
    }

    @Override
    protected void onStop() {
        PushMessageHandler.removeListener(imListener);
        super.onStop();
    }


    // 选择喜欢表态
    private void sendLike(MatchUser user) {
        if (user == null) {
            return;
        }
        // The path is built with the current user's uid and the friend's uid, passed through
        // UserManager.buildApiUrl, and sent as the last argument of the request.
        final String matchSign = UserManager.buildApiUrl(String.format(Locale.ENGLISH,
                "/square/%s/like/%s", UserManager.getInstance().getCurrentUser().uid, user.uid));
        ServerApiFactory.getApi().likeSquareUser(UserManager.getInstance().getCurrentUser().uid, user.uid,
                UserManager.getInstance().getCurrentUser().uid, matchSign)
                .enqueue(new ResponseCallback<BaseResponseModel<DatingActionResponse>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<DatingActionResponse> baseResponseModel) {
                        // Response callbacks can arrive after the screen closed. Nothing touches
                        // views or the adapter then.
                        if(isFinishing() || AppUtils.isActivityDestroyed(FriendListActivity.this)){
                            return ;
                        }
                        ChatMessageModel message = new ChatMessageModel(4);
                        message.fromUid = UserManager.getInstance().getCurrentUser().uid;
                        message.toUid = user.uid;
                        user.datingActionStatus = 1;
                        if (baseResponseModel.data.ifMatch) {
                            // 匹配成功
                            if (baseResponseModel.data.matchTimestamp > 0) {
                                // The server's time and message id are used when a positive
                                // timestamp comes back. Otherwise the local clock in seconds is
                                // used, so 5,000 ms becomes 5.
                                message.sendTime = baseResponseModel.data.matchTimestamp;
                                message.msgId = baseResponseModel.data.matchMsgId;
                            } else {
                                message.sendTime = TimeUtils.nowMillis() / 1000;
                            }
                            message.body = String.format(getString(R.string.sc_text_wink_chat_match), EmojiUtils.getEmoji(0x1F495));
                            message.msgType = 704;
                            // 老朋友 -> 普通朋友
                            user.status = 3;
                            user.friendState = 0;
                            adapter.removeUser(user.uid);
                        } else {
                            // 匹配失败
                            message.body = String.format(getString(R.string.sc_text_wink_chat_you_like_him),
                                    EmojiUtils.getEmoji(0x1F60D));
                            message.msgType = 701;
                            if (baseResponseModel.data.timestamp > 0) {
                                message.sendTime = baseResponseModel.data.timestamp;
                                message.msgId = baseResponseModel.data.msgId;
                            } else {
                                message.sendTime = TimeUtils.nowMillis() / 1000;
                            }
                            adapter.refreshUser(user.uid);
                        }
                        // Runs for both outcomes, so the new datingActionStatus and any status
                        // change persist even though the row may already be gone.
                        UserManager.getInstance().updateFriend(user);
                        ChatMessageHelper.saveMessage(UserManager.getInstance().getCurrentUser().uid, user.uid, message);
                        initData();
                    }

                    @Override
                    protected void onFail(int errCode, String message) {
                        if (isFinishing() || AppUtils.isActivityDestroyed(FriendListActivity.this)) {
                            return ;
                        }
                        DialogUtils.showConfirmDialog(FriendListActivity.this,
                                DisplayUtils.getString(FriendListActivity.this, R.string.toast_network_error_and_retry),
                                DisplayUtils.getString(FriendListActivity.this, R.string.text_dialog_cancel),
                                DisplayUtils.getString(FriendListActivity.this, R.string.text_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendLike(user);
                                    }
                                });
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<DatingActionResponse> baseResponseModel) {
                        if (isFinishing() || AppUtils.isActivityDestroyed(FriendListActivity.this)) {
                            return ;
                        }
                        if (baseResponseModel.code == 402) {
                            // 好友关系不存在
                            UserManager.getInstance().removeFriend(user.uid);
                        } else if (baseResponseModel.code == 1002) {
                            // 动作重复
                            user.datingActionStatus = 1;
                            // A repeated like that the server reports as a match moves the friend
                            // out of the group the same way a fresh match does.
                            if (baseResponseModel.data.ifMatch) {
                                // 老朋友 -> 普通朋友
                                user.status = 3;
                                user.friendState = 0;
                                UserManager.getInstance().updateFriend(user);
                            }
                            UserManager.getInstance().updateFriend(user);
                            initData();
                        }
                    }

                    @Override
                    protected void onAfter() {

                    }
                });
    }

    /**
     * 初始化过滤器
     */
    private void initFilter() {
        filterAdapter = new TagFilterAdapter(this);
        filterItems = buildFilterItems();
        filterLayout.setAdapter(filterAdapter);
        filterLayout.setTagCheckedMode(1);
        filterLayout.setOnTagSelectListener(new FlowTagLayout.OnTagSelectListener() {
            @Override
            public void onTagSelect(FlowTagLayout parent, View view, int position) {
                // 修改选中项
                if(! filterItems.get(position).getEnable()){
                    return ;
                }
                activityInfo.friendType = filterItems.get(position).getType();
                // 刷新有没有被选中
                if(activityInfo.friendType == -1){
                    rightIcon.setSelected(false);
                }else{
                    rightIcon.setSelected(true);
                }
                // The tracking label comes from getTypeName, so -1 and unknown types are logged as
                // "all".
                ChallengeSdk.trackEventWithExtras("chat_list_stranger_click", "click", getTypeName(activityInfo.friendType));
                for(int i = 0; i < filterItems.size(); i++){
                    if(position == i){
                        filterItems.get(i).setSelected(true);
                    }else{
                        filterItems.get(i).setSelected(false);
                    }
                }
                filterAdapter.replaceItems(filterItems);
                // 刷新数据
                List<MatchUser> filterList = refreshDisplayList();
                adapter.setUsers(filterList);
            }
        });

        // A tap on the panel's container hides the panel.
        filterContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterContainer.setVisibility(View.GONE);
            }
        });
        // Gives the icon the same state as the friendType the activity was launched with.
        if(activityInfo.friendType == -1){
            rightIcon.setSelected(false);
        }else{
            rightIcon.setSelected(true);
        }
        filterAdapter.addItems(filterItems);
    }

    /**
     * Returns the filter list from FriendFilterItem. With friendType -1 the selection flags are
     * left as built. Otherwise only the item of that type is marked selected; for example,
     * friendType 2 selects just the type-2 item.
     */
    private List<FriendFilterItem> buildFilterItems(){
        List<FriendFilterItem> filterList = FriendFilterItem.getFriendFilterList();
        if (activityInfo.friendType == -1) {
            return filterList;
        }
        for(FriendFilterItem item: filterList){
            if(item.getType() == activityInfo.friendType){
                item.setSelected(true);
            } else{
                item.setSelected(false);
            }
        }
        return filterList;
    }

    /**
     * Decides between the empty tips and the list from the source group alone. A null or empty
     * sourceUsers shows the empty layout.
     */
    private void updateEmptyLayout() {
        if(sourceUsers == null || sourceUsers.size() == 0){
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else{
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 根据类型过滤消息列表
     */
    private List<MatchUser> refreshDisplayList() {
        if (CollectionUtils.isEmpty(sourceUsers)) {
            return new ArrayList<>();
        }
        displayUsers.clear();

        if(activityInfo.groupType == 2){
            // 老朋友列表
            displayUsers.addAll(sourceUsers);
            return displayUsers;
        }else {
            for (MatchUser friend : sourceUsers) {
                // Called for every friend before the filter test, so each type present in the
                // group stays selectable while another filter is active.
                enableFilterType(friend.friendType);
                if (activityInfo.friendType != -1
                        && activityInfo.friendType != friend.friendType) {
                    continue;
                }
                displayUsers.add(friend);
            }
            // Live users always sort first. Next, pinned users come before unpinned ones. Among
            // users of the same kind, the newer timestamp
            // comes first: the last message's sendTime, or createTime when there is no message or
            // its sendTime is not above zero. Example: lhs at 100 and rhs at 200 gives 200 - 100 =
            // 100, which is positive, so rhs is placed before lhs.
            Collections.sort(displayUsers, new Comparator<MatchUser>() {
                @Override
                public int compare(MatchUser lhs, MatchUser rhs) {
                    // 活体用户排在最前面
                    if (lhs.isDatingLiveUser() && !rhs.isDatingLiveUser()) {
                        return -1;
                    }
                    if (rhs.isDatingLiveUser() && !lhs.isDatingLiveUser()) {
                        return 1;
                    }
                    if (lhs.isTop == 1 && rhs.isTop != 1) {
                        return -1;
                    }
                    if (rhs.isTop == 1 && lhs.isTop != 1) {
                        return 1;
                    }
                    long l = lhs.recentMsg != null && lhs.recentMsg.sendTime > 0 ? lhs.recentMsg.sendTime : lhs.createTime;
                    long r = rhs.recentMsg != null && rhs.recentMsg.sendTime > 0 ? rhs.recentMsg.sendTime : rhs.createTime;
                    return (int)(r - l);
                }
            });
            return displayUsers;
        }
    }

    /**
     * 启用过滤项
     */
    private void enableFilterType(int type) {
        if (filterItems == null) {
            return;
        }
        for (int i=0; i < filterItems.size(); i++) {
            if(filterItems.get(i).getType() == type){
                filterItems.get(i).setEnable(true);
                break;
            }
        }
    }

    /**
     * 列表菜单
     */
    private void showItemMenu(final int position, int x, int y) {
        if (position >= displayUsers.size()) {
            return;
        }
        final MatchUser user = displayUsers.get(position);
        if (user == null) {
            return;
        }
        View parentView = DisplayUtils.inflate(this, R.layout.layout_dialog_cancle_match);

        TextView cancelTv = parentView.findViewById(R.id.tv_cancel_match);
        TextView toppertv = parentView.findViewById(R.id.tv_topper);
        if (user.isTop == 1) {
            toppertv.setText(DisplayUtils.getString(this, R.string.text_dialog_cancel_topper));
        } else {
            toppertv.setText(DisplayUtils.getString(this, R.string.text_dialog_topper));
        }
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelMatchReason(position);
                actionPopup.dismiss();
            }
        });
        toppertv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTop(user.uid);
                actionPopup.dismiss();
            }
        });
        // The last argument makes the popup focusable, so it takes touches and can be closed by
        // tapping outside.
        actionPopup = new PopupWindow(parentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        actionPopup.setContentView(parentView);
        actionPopup.setBackgroundDrawable(DisplayUtils.getDrawable(this, R.drawable.backgroud_gray_corner));
        actionPopup.setOutsideTouchable(true);
        // With TOP and START gravity, x and y are offsets from the top-left of the window that
        // holds recyclerView, taken straight from the long press.
        actionPopup.showAtLocation(recyclerView, Gravity.TOP|Gravity.START, x, y);
        // Rebinds the pressed row when the menu closes, to reset any pressed-state drawing.
        actionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                adapter.notifyItemChanged(position);
            }
        });
    }


    @Override
    protected void onDestroy() {
        DialogUtils.dismissQuietly(loadingDialog);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4105 is the request code that openChat uses, so only returns from ChatActivity are
        // handled. The extras keys read are "isGroupChanged", "type" and "data".
        if (requestCode == 4105) {
            // 置顶或者取消聊天
            if (activityInfo.groupType == 2) {
                // 老朋友
                if (data != null && data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    boolean needBack = bundle.getBoolean("isGroupChanged");
                    // If the friend no longer belongs to group 2, this screen is left instead of
                    // being patched.
                    if (needBack) {
                        // 当前朋友已经不属于原来的分组
                        onBackPressed();
                        return ;
                    }
                    int type = bundle.getInt("type");
                    MatchUser user = (MatchUser) bundle.getSerializable("data");
                    if (user != null) {
                        int index = indexOfUser(displayUsers, user.uid);
                        // 不存在
                        if (index < 0) {
                            return ;
                        }
                        // 数据刷新
                        MatchUser oldUser = displayUsers.get(index);
                        oldUser.sendType = user.sendType;
                        oldUser.recentMsg = user.recentMsg;
                        displayUsers.set(index, oldUser);
                        adapter.notifyItemChanged(index);
                        // A returned type of 2 removes the friend after the row update, through
                        // removeUser.
                        if (type == 2) {
                            removeUser(user);
                        }
                    }
                }
            } else {
                // 普通朋友
                if (data != null && data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    int type = bundle.getInt("type");
                    MatchUser user = (MatchUser) bundle.getSerializable("data");
                    if (user != null) {
                        int index = indexOfUser(displayUsers, user.uid);
                        // 不存在
                        if (index < 0) {
                            return ;
                        }
                        LogUtils.log("onActivityResult", type);
                        // In groups other than 2, a returned type of 6 or 2 removes the friend.
                        // Any other type reloads the whole group from UserManager, then refilters,
                        // resorts and redraws everything.
                        if (type == 6 || type == 2) {
                            removeUser(user);
                        } else {
                            // 数据刷新
                            MatchUser oldUser = displayUsers.get(index);
                            oldUser.sendType = user.sendType;
                            oldUser.recentMsg = user.recentMsg;
                            displayUsers.set(index, oldUser);
                            sourceUsers = UserManager.getInstance().getFriendsByState(activityInfo.groupType);
                            adapter.setUsers(refreshDisplayList());
                            adapter.notifyDataSetChanged();
                            updateEmptyLayout();
                        }
                    }
                } else {
                    // With no extras at all, the group is still reloaded, so changes made inside
                    // the chat are shown.
                    sourceUsers = UserManager.getInstance().getFriendsByState(activityInfo.groupType);
                    adapter.setUsers(refreshDisplayList());
                    adapter.notifyDataSetChanged();
                    updateEmptyLayout();
                }
            }
        }
    }

    /**
     * Linear search by uid. It returns -1 for an empty list or no match. The uid must be non-null
     * because equals is called on it.
     */
    private int indexOfUser(List<MatchUser> list, String uid) {
        if (CollectionUtils.isEmpty(list)) {
            return -1;
        }
        for (int i=0; i < list.size(); i++) {
            MatchUser u = list.get(i);
            if (uid.equals(u.uid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Started for a result with code 4105, so onActivityResult can bring this list in line with
     * what happened in the chat.
     */
    private void openChat(MatchUser user) {
        ChatActivity.ActivityBundleInfo info = new ChatActivity.ActivityBundleInfo();
        info.userName = user.userName;
        info.uid = user.uid;
        info.fromEvent = "friend_list";
        info.headImage = user.getHeadImageUrl();
        ActivityLauncher.startActivityForResult(this, ChatActivity.class, info, 4105);
    }


    /**
     * The reason dialog can outlive list changes, so the position is checked against displayUsers
     * again before use.
     */
    private void showCancelMatchReason(final int position) {
        DialogUtils.showCancelMatchDialog(this, new DialogUtils.ReasonListener() {
            @Override
            public void onCancelClick() {
            }

            @Override
            public void onReasonSelected(int reasonId, String reason) {
                ChallengeSdk.trackEventWithExtras("chat_cancel_match_reason", "option_id", String.valueOf(reasonId));
                if (position < 0 || position > displayUsers.size() - 1) {
                    return;
                }
                final String uid = displayUsers.get(position).uid;
                // Must run before removeUser. unmatchUser reads friendState from UserManager, and
                // removeUser removes that friend, which would make the lookup fail and skip the
                // request.
                unmatchUser(uid, reason);
                // The row is removed right away, without waiting for the unmatch request to
                // finish.
                removeUser(displayUsers.get(position));
            }
        });
    }


    /**
     * Removes a friend from UserManager and from both local lists, with each list searched by uid.
     * notifyItemRemoved is followed by a range change so the rows below rebind with their new
     * positions. For example, with 5 rows and index 1 removed, the calls are removed(1) and then
     * changed(1, 3). Emptying group 2 clears the preference that records old friends.
     * refreshDisplayList then rebuilds the visible list from the updated source.
     */
    private synchronized void removeUser(MatchUser user) {
        if (user == null || StringUtils.isEmpty(user.uid)) {
            return;
        }
        UserManager.getInstance().removeFriend(user.uid);
        int originIndex = -1;
        for (int i=0; i < sourceUsers.size(); i++) {
            if (sourceUsers.get(i).uid.equals(user.uid)) {
                originIndex = i;
                break;
            }
        }

        int targetIndex = -1;
        for (int i=0; i < displayUsers.size(); i++) {
            if (displayUsers.get(i).uid.equals(user.uid)) {
                targetIndex = i;
                break;
            }
        }

        if (originIndex > -1) {
            sourceUsers.remove(originIndex);
            // 已经删除到没有老朋友
            if (sourceUsers.size() == 0 && (activityInfo.groupType == 2)) {
                ChallengePrefs.saveHasOldFriend(this, false);
            }
        }

        if (targetIndex > -1) {
            displayUsers.remove(targetIndex);
            adapter.notifyItemRemoved(targetIndex);
            adapter.notifyItemRangeChanged(targetIndex, displayUsers.size() - targetIndex);
            updateEmptyLayout();
            // 已经删除到没有老朋友
            if (sourceUsers.size() == 0 && (activityInfo.groupType == 2)) {
                ChallengePrefs.saveHasOldFriend(this, false);
            }
        }
        refreshDisplayList();
    }

    /**
     * Pinning is optimistic. The local state is flipped at the end of this method while the
     * request is in flight, and onFail or onOtherCode flip it back. The target value is computed
     * before the local flip, so 1 is sent to pin an unpinned friend and 0 to unpin a pinned one.
     * The friend is read from UserManager, not from the lists.
     */
    private void toggleTop(final String uid) {
        final MatchUser user = UserManager.getInstance().getFriend(uid);
        if (user == null) {
            return;
        }
        final String topperSign = UserManager.buildApiUrl(
                String.format(Locale.ENGLISH, "/friends/%s/topper/%s",
                        UserManager.getInstance().getCurrentUser().uid, uid));
        int topper = user.isTop == 1 ? 0 : 1;
        ServerApiFactory.getApi().setFriendTopper(UserManager.getInstance().getCurrentUser().uid, user.uid, topper,
                UserManager.getInstance().getCurrentUser().uid, topperSign)
                .enqueue(new ResponseCallback<BaseResponseModel<String>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<String> response) {
                    }

                    @Override
                    protected void onFail(int errCode, String message) {
                        // Returns early if the activity is finishing. Otherwise the local flip is
                        // undone and a retry dialog is shown.
                        if (FriendListActivity.this == null || FriendListActivity.this.isFinishing()) {
                            return ;
                        }
                        // 后台状态还原
                        toggleTopState(user);
                        initData();
                        DialogUtils.showConfirmDialog(FriendListActivity.this,
                                DisplayUtils.getString(FriendListActivity.this, R.string.toast_network_error_and_retry),
                                DisplayUtils.getString(FriendListActivity.this, R.string.text_dialog_cancel),
                                DisplayUtils.getString(FriendListActivity.this, R.string.text_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        toggleTop(uid);
                                    }
                                });
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<String> response) {
                        if (isFinishing() || AppUtils.isActivityDestroyed(FriendListActivity.this)) {
                            return ;
                        }
                        // 后台状态还原
                        toggleTopState(user);
                        initData();

                        // For server or parameter error codes the state is reverted without a
                        // dialog. All other codes get the retry dialog.
                        if (isServerException(response.code) || isParameterException(response.code)) {
                            return ;
                        }
                        // 提示
                        DialogUtils.showConfirmDialog(FriendListActivity.this,
                                DisplayUtils.getString(FriendListActivity.this, R.string.toast_network_error_and_retry),
                                DisplayUtils.getString(FriendListActivity.this, R.string.text_dialog_cancel),
                                DisplayUtils.getString(FriendListActivity.this, R.string.text_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        toggleTop(uid);
                                    }
                                });
                    }
                });
                // 1. 先直接修改
        toggleTopState(user);
                // 2. 重新刷新
        initData();
    }

    /**
     * 切换置顶状态
     */
    private synchronized void toggleTopState(MatchUser user) {
        int originIndex = sourceUsers.indexOf(user);
        if (originIndex < 0) {
            return;
        }
        MatchUser originUser = sourceUsers.get(originIndex);
        sourceUsers.remove(originUser);
        if (originUser.isTop == 1) {
            originUser.isTop = 0;
            originUser.isNew = TimeUtils.nowMillis() / 1000;
            // 去除置顶
            sourceUsers.add(originUser);
        } else {
            originUser.isTop = 1;
            originUser.isNew = TimeUtils.nowMillis() / 1000;
            if (CollectionUtils.isEmpty(sourceUsers)) {
                sourceUsers.add(originUser);
            } else {
                // 置顶
                sourceUsers.add(0, originUser);
                recyclerView.scrollToPosition(0);
            }
        }
        // 老朋友分组不更新到数据库
        if (activityInfo.groupType != 2) {
            UserManager.getInstance().updateFriend(originUser);
        }
        adapter.setUsers(refreshDisplayList());
        adapter.notifyDataSetChanged();
    }

    /**
     * Looks up the friend's friendState and sends it as the friendType parameter. If UserManager
     * no longer knows the friend, no request is made.
     */
    private void unmatchUser(final String uid, final String reason) {
        if (UserManager.getInstance().getFriend(uid) == null) {
            return;
        }
        unmatchUser(uid, reason, UserManager.getInstance().getFriend(uid).friendState);
    }

    /**
     * Sends the unmatch request with the chosen reason. Success removes the friend from
     * UserManager again. The retry buttons call this method with the same three values, so a retry
     * does not need the friend to still exist locally.
     */
    private void unmatchUser(final String uid, final String reason, final Object friendType) {
        final String unmatchSign = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/friends/%s/unmatch/%s",
                UserManager.getInstance().getCurrentUser().uid, uid));
        HashMap<String, Object> params = new HashMap<>();
        params.put("cancelReason", reason);
        params.put("friendType", friendType);
        ServerApiFactory.getApi().unmatchFriend(UserManager.getInstance().getCurrentUser().uid,
                uid, params, UserManager.getInstance().getCurrentUser().uid, unmatchSign)
                .enqueue(new ResponseCallback<BaseResponseModel<String>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<String> stringBaseResponseModel) {
                        if (isFinishing()) {
                            return;
                        }
                        UserManager.getInstance().removeFriend(uid);
                    }

                    @Override
                    protected void onFail(int errCode, String message) {
                        if (isFinishing()) {
                            return;
                        }
                        // 提示
                        DialogUtils.showConfirmDialog(FriendListActivity.this,
                                DisplayUtils.getString(FriendListActivity.this, R.string.toast_network_error_and_retry),
                                DisplayUtils.getString(FriendListActivity.this, R.string.text_dialog_cancel),
                                DisplayUtils.getString(FriendListActivity.this, R.string.text_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        unmatchUser(uid, reason, friendType);
                                    }
                                });
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<String> stringBaseResponseModel) {
                        if (isFinishing()) {
                            return;
                        }

                        if (isServerException(stringBaseResponseModel.code) || isParameterException(stringBaseResponseModel.code)) {
                            return ;
                        }
                        // 提示
                        DialogUtils.showConfirmDialog(FriendListActivity.this,
                                DisplayUtils.getString(FriendListActivity.this, R.string.toast_network_error_and_retry),
                                DisplayUtils.getString(FriendListActivity.this, R.string.text_dialog_cancel),
                                DisplayUtils.getString(FriendListActivity.this, R.string.text_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        unmatchUser(uid, reason, friendType);
                                    }
                                });
                    }
                });
    }

    /**
     * For groupType 1 the icon toggles the tag panel, and the items are pushed to the adapter
     * again before it shows so the enabled and selected flags are current. Every other group gets
     * a "more" menu that ends in a confirmation to delete the whole group.
     */
    private void onFilterClick() {
        if (activityInfo.groupType == 1) {
            // 显示过滤标签
            if(filterContainer.getVisibility() == View.VISIBLE){
                filterContainer.setVisibility(View.GONE);
            }else{
                filterAdapter.replaceItems(filterItems);
                filterContainer.setVisibility(View.VISIBLE);

                ChallengeSdk.trackEventWithExtras("chat_home_list_user_click", "from", "filter");
            }
        } else {
            // 更多
            DialogUtils.showMoreMenuDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogUtils.showDeleteMsgDialog(FriendListActivity.this,
                            DisplayUtils.getString(FriendListActivity.this, R.string.sc_dialog_chat_list_sleepers_delete_all_chats),
                            DisplayUtils.getString(FriendListActivity.this, R.string.sc_dialog_chat_list_sleepers_delete_all_chats_if_you),
                            DisplayUtils.getString(FriendListActivity.this, R.string.sc_dialog_winking_button_no),
                            DisplayUtils.getString(FriendListActivity.this, R.string.sc_dialog_winking_button_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteAllSleepers();
                                }
                            }, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });
                }
            });
        }
    }

    // 删除所有老朋友
    private void deleteAllSleepers() {
        ChallengeSdk.trackEvent("chat_list_sleeper_click");
        requestDeleteAllSleepers();
    }

    /**
     * On success the group is cleared in UserManager before the destroyed check, so the stored
     * data changes even if the screen is gone. After that the old-friend preference is cleared and
     * the empty view is shown before leaving. Failures and other codes are ignored, and the list
     * stays as it was.
     */
    private void requestDeleteAllSleepers() {
        final String removeSign = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/friends/%s/old", UserManager.getInstance().getCurrentUser().uid));
        ServerApiFactory.getApi().deleteLegacyFriends(UserManager.getInstance().getCurrentUser().uid,
                activityInfo.groupType, UserManager.getInstance().getCurrentUser().uid, removeSign)
                .enqueue(new ResponseCallback<BaseResponseModel<String>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<String> baseResponseModel) {
                        UserManager.getInstance().clearGroup(activityInfo.groupType);
                        if(AppUtils.isActivityDestroyed(FriendListActivity.this)){
                            return ;
                        }
                        // 处理OK
                        ChallengePrefs.saveHasOldFriend(FriendListActivity.this, false);
                        emptyLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        onBackPressed();
                    }

                    @Override
                    protected void onFail(int errCode, String message) {

                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<String> baseResponseModel) {

                    }
                });
    }

    /**
     * A first back press closes an open filter panel. Only when the panel is closed does the
     * activity close. The left title icon and the group-change result both route through here, and
     * each call records a tracking event.
     */
    @Override
    public void onBackPressed() {
        ChallengeSdk.trackEventWithExtras("chat_list_stranger_click", "click", "back");
        if (filterContainer != null && filterContainer.getVisibility() == View.VISIBLE) {
            filterContainer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onLoadMore() {
        // Ends the load-more spinner at once, because there is no further page to fetch.
        pullLoadView.setPullLoadMoreCompleted();
    }

    /**
     * Maps a filter type to its tracking label. Any value outside 1 to 6, including -1, gives
     * "all".
     */
    private String getTypeName(int type) {
        if (type == 1) {
            return "wink";
        } else if (type == 2) {
            return "game";
        } else if (type == 3) {
            return "ring";
        } else if (type == 4) {
            return "postoffice";
        } else if (type == 5) {
            return "moneytree";
        } else if (type == 6) {
            return "echo";
        } else {
            return "all";
        }
    }
}
