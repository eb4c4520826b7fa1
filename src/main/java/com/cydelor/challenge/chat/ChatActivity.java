/*
 * Runs a one-to-one chat screen. It resolves the partner as a MatchUser from the launch data or
 * the friend cache, pages history from the IM ChatManager or the local MessageHistory store, and
 * keeps a time-ordered messages list shared with ChatListAdapter. Sent, pushed and system messages
 * enter through filterAndAddMessage and addMessage, while history pages enter through
 * addHistoryMessages. A push listener is registered from onStart to onStop. A Handler countdown
 * plus server calls drive the timed like and dislike state of dating partners. Server switches
 * enable games, voice calls and gifts on the EmojiPanel, and most exits go through finishWithType,
 * which writes the updated partner into the result extras.
 */
package com.cydelor.challenge.chat;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;

import cn.dreamtobe.kpswitch.widget.KPSwitchRootLinearLayout;

import com.cam001.selfie.route.Router;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.ActivityLauncher;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.MessageHistory;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.gift.GiftBean;
import com.cydelor.challenge.gift.GiftHelper;
import com.cydelor.challenge.gift.GiftSelectorActivity;
import com.cydelor.challenge.party.lottery.LotteryGiftDialog;
import com.cydelor.challenge.playland.GameInviteManager;
import com.cydelor.challenge.push.im.ChatActionCallback;
import com.cydelor.challenge.push.im.ChatMessageHelper;
import com.cydelor.challenge.push.im.ChatMessageListener;
import com.cydelor.challenge.push.im.adapter.ChatListAdapter;
import com.cydelor.challenge.push.im.adapter.MessageItemListener;
import com.cydelor.challenge.push.im.emoji.EmojiPanel;
import com.cydelor.challenge.push.im.emoji.ImagePreviewActivity;
import com.cydelor.challenge.push.im.emoji.NetworkImagePreviewActivity;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.im.server.ChatMessageSender;
import com.cydelor.challenge.push.im.server.ChatMsgText;
import com.cydelor.challenge.push.im.server.EmotionImageInfo;
import com.cydelor.challenge.push.pushCore.FireBaseMessage;
import com.cydelor.challenge.push.pushCore.PushMessageHandler;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.ChatSwitchResponse;
import com.cydelor.challenge.server.model.GameInviteInfo;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.challenge.server.model.VoiceCallsInviteInfo;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.type.ChallengeTypeNames;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.util.FileUtils;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.challenge.util.PermissionUtils;
import com.cydelor.challenge.util.SensitiveWordFilter;
import com.cydelor.challenge.util.ToastUtils;
import com.cydelor.challenge.util.ViewAnimations;
import com.cydelor.challenge.voice.VoiceCallsHelper;
import com.cydelor.challenge.voice.VoiceChatFragment;
import com.cydelor.challenge.vote.DatingActionResponse;
import com.cydelor.challenge.vote.GameStatusResponse;
import com.cydelor.challenge.widget.ActionMenu;
import com.cydelor.challenge.widget.CoinImageSpan;
import com.cydelor.challenge.widget.GiftEventBus;
import com.cydelor.challenge.widget.HotKeyPopupWindow;
import com.cydelor.challenge.widget.TouchRecyclerView;
import com.cydelor.challenge.widget.dialog.GiftGuideDialog;
import com.cydelor.challenge.widget.dialog.LoadingDialog;
import com.cydelor.challenge.widget.recyclerview.ItemSpaceDecoration;
import com.cydelor.challenge.widget.recyclerview.ScaleFadeItemAnimator;
import com.cydelor.challenge.widget.refreshlayout.MySwipeRefresh;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.BuildUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.PermissionHelper;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.common.utils.bitmap.BitmapServerUtil;
import com.cydelor.common.utils.bitmap.BitmapUtils;
import com.cydelor.common.utils.glide.GlideBitmapLoader;
import com.cydelor.im.callback.MessageCallback;
import com.cydelor.im.chat.ChatManager;
import com.cydelor.im.client.chat.message.TimMessageConverter;
import com.cydelor.login.LoginManager2;
import com.cydelor.login.server.LoginResultModel;
import com.cydelor.login.thirdLogin.LoginCallback;
import com.cydelor.login.thirdLogin.UserInfoFromThirdPart;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;

/**
 * The type argument makes the inherited activityInfo field an ActivityBundleInfo. onNewIntent
 * reassigns it from the "Activity_Info" extra, and isValidIntent may replace it with one built
 * from a notification extra before the partner is resolved.
 */
public class ChatActivity extends BaseActivity<ChatActivity.ActivityBundleInfo> {
    /**
     * The partner being chatted with. applyMatchUser replaces it when fresher data arrives. Its
     * status, friendState, beDelete, datingActionStatus and sendType fields are changed in place
     * throughout, and they drive checkChatAllowed, refreshActionBar and the result written by
     * finishWithType.
     */
    private MatchUser chatUser;
    /**
     * 上次查询时间 时间戳 (秒).
     */
    private long lastQueryTime;
    /**
     * Anchor handed to ChatManager's roaming or local history load so the next page continues from
     * it. addHistoryMessages sets it from a merged page, and a first load resets it to null so
     * paging starts again from the newest messages.
     */
    private ChatMessageModel oldestMessage;
    private LinearLayoutManager layoutManager;
    private Handler handler;
    private Dialog timeUpDialog;
    private Dialog matchDialog;
    /**
     * Guard that lets addTimeUpMessage insert its notice only once per partner. Repeated expiry
     * checks from the countdown, onResume and server callbacks would otherwise stack several
     * notices. resetState clears it when the screen switches partner.
     */
    private boolean timeUpMessageAdded;
    private GameInviteManager gameInviteManager;
    /**
     * Created once per activity by initVoiceCallsHelper and re-pointed at the new partner on later
     * calls. It is released in onDestroy.
     */
    private VoiceCallsHelper voiceCallsHelper;
    private LinearLayout titleBar;
    private LoadingDialog loadingDialog;
    private String imageToSave;
    private TextView onlineStateView;
    private TextView countDownNoteView;
    /**
     * Number of items that were not on screen when a pull-to-refresh began. addHistoryMessages
     * scrolls to messages.size() - refreshOffset - 1 after prepending a page. Example: 30 messages
     * with items 25 to 29 visible gives 30 - 4 = 26, and after 20 older messages are prepended the
     * list scrolls to 50 - 26 - 1 = 23. It is 0 on a first load, so the scroll lands on the last
     * item.
     */
    private int refreshOffset;
    /**
     * Decoded by refreshActionBar for friendType 4 and set as the root background. onDestroy
     * recycles it if it is still alive.
     */
    private Bitmap penfriendBackground;
    /**
     * Voice invite held while RECORD_AUDIO is requested with code 8195. onRequestPermissionsResult
     * opens the call with it once the permission is granted.
     */
    private VoiceCallsInviteInfo pendingVoiceInvite;
    private ImageView hotKeyView;
    /**
     * Height of the message list, read in a runnable posted after layout and passed to
     * HotKeyPopupWindow. It stays 0 if the hot key is tapped before that runnable has run.
     */
    private int hotKeyPopupHeight;
    /**
     * 是否需要更新 过去(创建)的消息.
     */
    private boolean shouldUpdateOldMsg;
    /**
     * Read in isValidIntent before initViews calls markFirstChatPageOpened, so this visit's value
     * is not changed by that mark. onResume reports it as "new" or "old" in the page-view event.
     */
    private boolean isNewChat;
    /**
     * Created lazily by showLotteryCode and reused for later coupons.
     */
    private LotteryGiftDialog lotteryDialog;
    private TextView msgStatusView;
    private TextView titleView;
    /**
     * dating 聊天页 - 计时.
     */
    private TextView timeRemainingView;
    private ImageView backView;
    /**
     * dating 聊天页 - like.
     */
    private ImageView likeView;
    /**
     * dating 聊天页 - dislike.
     */
    private ImageView dislikeView;
    private ImageView vipIcon;
    private View moreContainer;
    private RelativeLayout datingActionBar;
    private KPSwitchRootLinearLayout rootLayout;
    private MySwipeRefresh swipeRefresh;
    private TouchRecyclerView messageList;
    private Dialog recordDialog;
    /**
     * 底部 聊天编辑框.
     */
    private EmojiPanel emojiPanel;
    /**
     * Created on the first openVoiceChat call and then only shown, hidden or updated with new
     * invite info.
     */
    private VoiceChatFragment voiceChatFragment;
    /**
     * 底部 语音聊天 正在录音图案.
     */
    private ImageView recordingView;
    /**
     * recorderView, recorderTipsView, lastTimeView and recordingView are looked up once from
     * recordDialog in showRecordDialog. The recording callbacks use them only after that first
     * lookup.
     */
    private ImageView recorderView;
    private TextView recorderTipsView;
    private TextView lastTimeView;
    /**
     * Built by initMessageReceiver and registered with PushMessageHandler between onStart and
     * onStop. onNewIntent swaps it for a fresh one when the partner changes.
     */
    private ChatMessageListener messageListener;
    private ChatListAdapter adapter;
    /**
     * Backing list shared with ChatListAdapter through its constructor and setMessages.
     * addMessage, addHistoryMessages and moveMessageToEnd change it and notify the adapter
     * themselves. resetState swaps in a new list rather than clearing the old one, and initViews
     * then builds a new adapter around it.
     */
    private List<ChatMessageModel> messages = new ArrayList<>();
    /**
     * Set when a local history load reports noMore with an empty page. Once set, pull-to-refresh
     * only stops the spinner.
     */
    private boolean noMoreMessages = false;
    /**
     * -1 means unset. Any other value makes finishWithType report it instead of the type it was
     * called with, except when that type is 2.
     */
    private int resultType = -1;
    /**
     * Seconds left on the dating countdown, with -1 as the initial value. startCountDown uses it
     * directly when it is positive, and each tick lowers it by one.
     */
    private long remainingSeconds = -1L;
    /**
     * Set by onMatchSuccess. It keeps dating pushes processed after the partner stops being a
     * dating user, and it stops finishWithType from reporting type 1.
     */
    private boolean isMatchedInChat = false;
    /**
     * Blocks a second like or dislike while a request is in flight. The click handlers show a wait
     * toast instead, and onAfter clears the flag.
     */
    private boolean isDatingActionRequesting = false;
    /**
     * Shared guard for the time-up, unmatch and not-interested dialogs, so only one of them is
     * shown at a time. Each dialog's dismiss listener clears it.
     */
    private boolean isDialogShowing = false;
    /**
     * Guard against overlapping loadMessages calls. The completion and failure callbacks of each
     * history source reset it.
     */
    private boolean isLoadingMessages = false;
    private boolean isGroupChanged = false;
    /**
     * Blocks a second game launch until the game result, onStart or onResume clears it.
     */
    boolean isGameOpening = false;
    /**
     * One map reused for the chat_page_pv event. It is cleared and refilled on every onResume.
     */
    private HashMap<String, String> pageEventParams = new HashMap<>();
    /**
     * Created lazily by startCountDown and kept so that removeCallbacks can cancel the pending
     * tick. onStop, onMatchSuccess and showNotInterestedDialog remove it.
     */
    Runnable countDownRunnable = null;

    @Override
    protected void initLayout() {
        ChallengeSdk.trackEvent("social_messagelistpage_pv");
        setContentView(R.layout.activity_chat);
        // The Handler is bound to the looper of the thread running initLayout. The countdown ticks
        // are posted to it, so this must run before startCountDown.
        handler = new Handler();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * 重置 当前ChatActivity中MatchUser的 状态.
     */
    private void resetState() {
        // Clears per-partner state so onNewIntent can reuse this activity for another user.
        // chatUser, shouldUpdateOldMsg and isNewChat are not reset here, because isValidIntent
        // recomputes them right afterwards.
        messages = new ArrayList<>();
        noMoreMessages = false;
        lastQueryTime = 0L;
        oldestMessage = null;
        resultType = -1;
        remainingSeconds = -1L;
        isMatchedInChat = false;
        isDatingActionRequesting = false;
        isDialogShowing = false;
        isLoadingMessages = false;
        timeUpMessageAdded = false;
        isGroupChanged = false;
        isGameOpening = false;
        imageToSave = null;
        refreshOffset = 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent's ActivityBundleInfo replaces activityInfo first. The screen is rebuilt
        // only when it names a non-empty uid that differs from the current partner; the same uid
        // or a missing one leaves the current chat untouched.
        activityInfo = (ActivityBundleInfo) intent.getSerializableExtra("Activity_Info");
        if (activityInfo != null && !StringUtils.isEmpty(activityInfo.uid) && chatUser != null
                && !chatUser.uid.equals(activityInfo.uid)) {
            resetState();
            isValidIntent();
            // The old listener is unregistered before initViews builds a new one through
            // initListeners and initMessageReceiver. The new listener is registered here only if
            // the activity is already started, because otherwise onStart registers it.
            PushMessageHandler.removeListener(messageListener);
            initViews();
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                PushMessageHandler.addListener(messageListener);
            }
            initData();
        }
    }

    /**
     * Resolves chatUser from activityInfo and reports whether the chat can open. It returns false
     * for a null activityInfo, an empty uid, the uid "0", the "systemUser" uid (which opens the
     * robot chat instead) and when no user with a uid is logged in.
     */
    @Override
    protected boolean isValidIntent() {
        // 通知栏点击打开.
        if (getIntent() != null && !StringUtils.isEmpty(getIntent().getStringExtra("activity_data"))) {
            ChallengeSdk.trackEvent("social_push_chat_click");
            // A notification extra takes priority over any passed activityInfo. It builds one that
            // carries only the uid and the "notification_click" source, so name and image fall
            // back to "" and friendType to -1.
            activityInfo = new ActivityBundleInfo();
            activityInfo.uid = getIntent().getStringExtra("activity_data");
            activityInfo.fromEvent = "notification_click";
        }
        if (activityInfo != null && !StringUtils.isEmpty(activityInfo.uid) && !"0".equals(activityInfo.uid)) {
            if ("systemUser".equals(activityInfo.uid)) {
                ChallengeSdk.openRobotChat(this);
                return false;
            }
            if (UserManager.getInstance().getCurrentUser() != null
                    && !StringUtils.isEmpty(UserManager.getInstance().getCurrentUser().uid)) {
                // Known friends come from UserManager's cache. Anyone else gets a placeholder
                // built from the launch data, which loadFriendAsync later replaces or uses to
                // close the screen.
                chatUser = UserManager.getInstance().getFriend(activityInfo.uid);
                // 当前用户不是好友.
                if (chatUser == null) {
                    chatUser = new MatchUser();
                    chatUser.uid = activityInfo.uid;
                    // Empty image and name values are normalized to "" in activityInfo but are not
                    // copied onto chatUser, so the placeholder keeps whatever values MatchUser
                    // itself starts with.
                    if (StringUtils.isEmpty(activityInfo.headImage)) {
                        activityInfo.headImage = "";
                    } else {
                        chatUser.headImg = activityInfo.headImage;
                    }
                    if (StringUtils.isEmpty(activityInfo.userName)) {
                        activityInfo.userName = "";
                    } else {
                        chatUser.userName = activityInfo.userName;
                    }
                    // A friendType of -1 means none was passed and gives friendState 0. Any passed
                    // type gives friendState 1 and is copied onto the placeholder.
                    if (activityInfo.friendType == -1) {
                        chatUser.friendState = 0;
                    } else {
                        chatUser.friendState = 1;
                        chatUser.friendType = activityInfo.friendType;
                    }
                    // createTime is stored in seconds. It feeds the shouldUpdateOldMsg comparison
                    // below and the time-up notice, whose sendTime is createTime + 86400.
                    chatUser.createTime = TimeUtils.nowMillis() / 1000L;
                    // The lookup result decides the screen's fate. An empty list closes it with
                    // type 2, and otherwise applyMatchUser swaps in the first loaded user and
                    // refreshes the title, input state and action bar.
                    UserManager.getInstance().loadFriendAsync(activityInfo.uid, new UserManager.FriendListCallback() {
                        @Override
                        public void onFriendsLoaded(List<MatchUser> list) {
                            if (CollectionUtils.isEmpty(list)) {
                                ChatActivity.this.finishWithType(2);
                            } else {
                                ChatActivity.this.applyMatchUser(list.get(0));
                            }
                        }
                    });
                }
                ChatManager.getInstance().openConversation(chatUser);
                boolean isFirstInstall = AppUtils.isFirstInstall(this);
                // Old-format history is read first only when all three hold: this is not a first
                // install, this partner's IM messages are not yet marked synced, and the chat was
                // created before the last app update. Example: createTime 1,500 s with a last
                // update at 2,000,000 ms (2,000 s) qualifies, while createTime 2,500 s does not.
                shouldUpdateOldMsg = !isFirstInstall && !ChallengePrefs.isTimMsgSynced(this, chatUser.uid)
                        && chatUser.createTime < AppUtils.getLastUpdateTime(this) / 1000L;
                LogUtils.d("ChatActivity", "validateData: firstInstall = " + isFirstInstall
                        + ", mShouldUpdateOldMsg = " + shouldUpdateOldMsg);
                isNewChat = ChallengePrefs.shouldShowFirstChatPageGuide(this, chatUser.uid);
                return true;
            }
            LogUtils.e("chat", "please login first");
            return false;
        }
        LogUtils.e("chat", "chat user is null");
        return false;
    }

    /**
     * Replaces chatUser with a fresher copy. Two checks read the old chatUser before the swap:
     * avatars are filled in only if the old copy had none, and a dating-live old copy whose fresh
     * friendState is 0 runs onMatchSuccess.
     */
    private void applyMatchUser(MatchUser user) {
        if (StringUtils.isEmpty(chatUser.headImg)) {
            updateMessageAvatars(user.headImg);
        }
        if (chatUser.isDatingLiveUser() && user.friendState == 0) {
            onMatchSuccess();
        }
        chatUser = user;
        if (!StringUtils.isEmpty(chatUser.userName)) {
            titleView.setText(chatUser.userName);
        }
        // emojiPanel can still be null when isValidIntent's async callback arrives before
        // initViews. Only when the panel exists are the chat type, the input state and the action
        // bar updated.
        if (emojiPanel != null) {
            emojiPanel.setChatType(chatUser.getChatType());
            if (chatUser.isDisable()) {
                emojiPanel.setInputEnabled(false);
                emojiPanel.setInputEnabled(false);
            } else {
                emojiPanel.setInputEnabled(true);
            }
            refreshActionBar();
        }
    }

    /**
     * Writes avatarUrl onto every message that is received or has type 0 and skips all others. An
     * empty URL changes nothing, and the adapter is handed the whole list again afterwards.
     */
    private void updateMessageAvatars(String avatarUrl) {
        if (StringUtils.isEmpty(avatarUrl)) {
            return;
        }
        for (ChatMessageModel message : messages) {
            if (!message.isReceiveMessage() && message.type != 0) {
                continue;
            }
            message.imageUrl = avatarUrl;
        }
        adapter.setMessages(messages);
    }

    /**
     * Builds the list, input fragment and listeners, then starts loading. adapter and emojiPanel
     * are created before initChatData, initListeners and applyMatchUser, which all use them. The
     * title and VIP colour are set last from the current chatUser.
     */
    @Override
    protected void initViews() {
        msgStatusView = findViewById(R.id.tv_msg_status);
        rootLayout = findViewById(R.id.ll_root_layout);
        titleBar = findViewById(R.id.ll_title_bar);
        onlineStateView = findViewById(R.id.view_online_state);
        swipeRefresh = findViewById(R.id.srl_message_list);
        datingActionBar = findViewById(R.id.sc_rl_dating_chat_action_bar);
        timeRemainingView = datingActionBar.findViewById(R.id.sc_tv_dating_chat_time_remaining);
        likeView = datingActionBar.findViewById(R.id.sc_iv_dating_chat_like);
        dislikeView = datingActionBar.findViewById(R.id.sc_iv_dating_chat_dislike);
        messageList = findViewById(R.id.rv_message_list);
        countDownNoteView = findViewById(R.id.tv_count_down_note);
        backView = findViewById(R.id.iv_title_bar_left);
        titleView = findViewById(R.id.tv_title_bar_center);
        vipIcon = findViewById(R.id.iv_vip_icon);
        moreContainer = findViewById(R.id.iv_title_bar_right_container);
        adapter = new ChatListAdapter(this, messages);
        adapter.setChatMode(chatUser.friendType);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        messageList.setLayoutManager(layoutManager);
        // onNewIntent reruns this method on the same RecyclerView. This check keeps the 15dp
        // spacing decoration from being added a second time.
        if (messageList.getItemDecorationCount() == 0) {
            messageList.addItemDecoration(new ItemSpaceDecoration(1, DisplayUtils.dpToPx(this, 15.0F), true));
        }
        messageList.setItemAnimator(new ScaleFadeItemAnimator());
        messageList.setAdapter(adapter);
        // The list height is only known after layout, so it is read in a posted runnable. The
        // hot-key popup later uses it as its height.
        messageList.post(new Runnable() {
            @Override
            public void run() {
                ChatActivity.this.hotKeyPopupHeight = ChatActivity.this.messageList.getHeight();
                LogUtils.d("mChatHotKeyPopupWindowHeight", ChatActivity.this.hotKeyPopupHeight);
            }
        });
        // A new fragment replaces whatever was in fl_edit_input on each call. setMyUid relies on
        // isValidIntent having confirmed a logged-in user.
        emojiPanel = (EmojiPanel) EmojiPanel.newInstance(EmojiPanel.class, new Bundle());
        emojiPanel.setMyUid(UserManager.getInstance().getCurrentUser().uid);
        hotKeyView = findViewById(R.id.iv_chat_hot_key);
        // The hot-key button is shown only when PackageHelper.isSnapPackage is true.
        if (PackageHelper.isSnapPackage()) {
            hotKeyView.setVisibility(View.VISIBLE);
        } else {
            hotKeyView.setVisibility(View.GONE);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_edit_input, emojiPanel);
        transaction.commit();
        initChatData();
        initListeners();
        requestChatSwitch();
        // An image path passed at launch is sent at once, before the first history page has
        // necessarily arrived.
        if (!StringUtils.isEmpty(activityInfo.sendImagePath)) {
            sendPickedImage(activityInfo.sendImagePath);
        }
        applyMatchUser(chatUser);
        refreshActionBar();
        if (!StringUtils.isEmpty(chatUser.userName)) {
            titleView.setText(chatUser.userName);
        }
        if (chatUser.isVip()) {
            titleView.setTextColor(getResources().getColor(R.color.text_color_yellow_vip2));
            vipIcon.setVisibility(View.VISIBLE);
        } else {
            titleView.setTextColor(getResources().getColor(R.color.text_color_black_title));
            vipIcon.setVisibility(View.GONE);
        }
        // This is recorded after isNewChat has already been read in isValidIntent, so it only
        // affects later visits.
        ChallengePrefs.markFirstChatPageOpened(this, chatUser.uid);
    }

    /**
     * 检查用户 是否在线.
     */
    private void checkOnlineStatus() {
        // Asks the server whether the partner is online. Only code 200 with data that
        // Boolean.parseBoolean accepts as "true" (case-insensitive) shows the label. Every other
        // success result, other code or failure hides it.
        String api = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/user/%s/online", chatUser.uid));
        ServerApiFactory.getApi()
                .getOnlineStatus(chatUser.uid, UserManager.getInstance().getCurrentUser().uid, api)
                .enqueue(new ResponseCallback<BaseResponseModel<String>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<String> response) {
                        if (response.code == 200 && Boolean.parseBoolean(response.data)) {
                            if (PackageHelper.isSnapPackage()) {
                                // For isSnapPackage the whole bracketed label is coloured green at
                                // 12dp, with 4dp of bottom padding.
                                SpannableStringBuilder builder = new SpannableStringBuilder("["
                                        + ChatActivity.this.getString(R.string.sc_text_online) + "]");
                                builder.setSpan(new ForegroundColorSpan(ChatActivity.this.getResources()
                                                .getColor(R.color.textview_green)), 0, builder.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                builder.setSpan(new AbsoluteSizeSpan(DisplayUtils.dpToPx(ChatActivity.this, 12.0F)),
                                        0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ChatActivity.this.onlineStateView.setText(builder);
                                ChatActivity.this.onlineStateView.setTextSize(12.0F);
                                ChatActivity.this.onlineStateView.setPadding(0, 0, 0,
                                        DisplayUtils.dpToPx(ChatActivity.this, 4.0F));
                            } else {
                                // Other packages get the label plus two trailing spaces. Colour
                                // and size span from the label's index to the end. The last
                                // character, the second space, carries a CoinImageSpan that draws
                                // the green round drawable.
                                SpannableString spannableString = new SpannableString(
                                        ChatActivity.this.getString(R.string.sc_text_online) + "  ");
                                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#7ED321")),
                                        spannableString.toString().indexOf(ChatActivity.this.getString(R.string.sc_text_online)),
                                        spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spannableString.setSpan(new AbsoluteSizeSpan(DisplayUtils.dpToPx(ChatActivity.this, 12.0F)),
                                        spannableString.toString().indexOf(ChatActivity.this.getString(R.string.sc_text_online)),
                                        spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                //设置颜色背影
                                spannableString.setSpan(new CoinImageSpan(ChatActivity.this.getResources()
                                                .getDrawable(R.drawable.background_green_round)),
                                        spannableString.length() - 1, spannableString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ChatActivity.this.onlineStateView.setText(spannableString);
                            }
                            ChatActivity.this.onlineStateView.setVisibility(View.VISIBLE);
                        } else {
                            ChatActivity.this.onlineStateView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<String> response) {
                        ChatActivity.this.onlineStateView.setVisibility(View.GONE);
                    }

                    @Override
                    protected void onFail(int code, String msg) {
                        ChatActivity.this.onlineStateView.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The dialog is created on first use and reused. dismissLoadingDialog skips the dismiss while
     * the activity is finishing.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && !isFinishing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Redraws the action bar from chatUser. Dating-live partners get the bar with like and
     * dislike, which are hidden once datingActionStatus is 1. Status 2 hides the bar and shows a
     * zeroed timer, and any other partner just hides the bar. Friend type 4 additionally gets the
     * decoded background and the matching chat mode on both adapter and panel.
     */
    private void refreshActionBar() {
        if (chatUser.isDatingLiveUser()) {
            datingActionBar.setVisibility(View.VISIBLE);
            // The click listeners are assigned again on every refresh and replace the previous
            // ones. Each logs the click with the chat type before opening its confirmation dialog.
            likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HashMap<String, String> eventMap = new HashMap<>();
                    eventMap.put("state", String.valueOf(ChatActivity.this.chatUser.getChatType()));
                    eventMap.put("from", "like");
                    ChallengeSdk.trackEventMap("chat_chat_user_click", eventMap);
                    ChatActivity.this.onLikeClick();
                }
            });
            dislikeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HashMap<String, String> eventMap = new HashMap<>();
                    eventMap.put("state", String.valueOf(ChatActivity.this.chatUser.getChatType()));
                    eventMap.put("from", "dislike");
                    ChallengeSdk.trackEventMap("chat_chat_user_click", eventMap);
                    ChatActivity.this.onDislikeClick();
                }
            });
            // The countdown text is the result of EmojiUtils.recordEmojiUsage applied to the
            // configured dating seconds. It is formatted into the note string together with an
            // emoji chosen by code point.
            String countdown = EmojiUtils.recordEmojiUsage(ChallengePrefs.getDatingActivitySeconds(this));
            countDownNoteView.setText(String.format(getString(R.string.sc_text_wink_chat_countdown), countdown,
                    EmojiUtils.getEmoji(128540)));
            if (chatUser.datingActionStatus == 1) {
                likeView.setVisibility(View.GONE);
                dislikeView.setVisibility(View.GONE);
            } else {
                likeView.setVisibility(View.VISIBLE);
                dislikeView.setVisibility(View.VISIBLE);
            }
        } else if (chatUser.status == 2) {
            datingActionBar.setVisibility(View.GONE);
            likeView.setVisibility(View.GONE);
            dislikeView.setVisibility(View.GONE);
            timeRemainingView.setText("00:00:00");
        } else {
            datingActionBar.setVisibility(View.GONE);
        }
        if (chatUser.friendType == 4) {
            penfriendBackground = BitmapFactory.decodeResource(getResources(),
                    R.drawable.sc_image_background_chat_penfriend);
            rootLayout.setBackground(new BitmapDrawable(penfriendBackground));
            adapter.setChatMode(chatUser.friendType);
            emojiPanel.setChatType(chatUser.friendType);
        }
    }

    /**
     * Dislike runs only after confirmation. The confirm button asks gameInviteManager to resend,
     * if one exists, and then sends action 2. The cancel button only logs. A request already in
     * flight shows a wait toast instead of the dialog.
     */
    private void onDislikeClick() {
        if (isDatingActionRequesting) {
            showToast(R.string.sc_toast_game_please_wait);
            return;
        }
        ChallengeSdk.trackEventWithExtras("chat_page_dislike_tips_show", "from",
                ChallengeTypeNames.typeName(chatUser.friendType));
        DialogUtils.showNormalTips(this, getString(R.string.sc_dialog_wink_chat_title_not_interested),
                String.format(getString(R.string.sc_dialog_wink_chat_content_tap_x), EmojiUtils.getEmoji(128148)),
                R.drawable.sc_tips_swipe_dislike, getString(R.string.sc_dialog_wink_chat_button_not_interested_cancel),
                getString(R.string.sc_dialog_wink_chat_button_not_interested), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> eventMap = new HashMap<>();
                        eventMap.put("value", "cancel");
                        eventMap.put("from", ChallengeTypeNames.typeName(ChatActivity.this.chatUser.friendType));
                        ChallengeSdk.trackEventMap("chat_page_dislike_tips_click", eventMap);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> eventMap = new HashMap<>();
                        eventMap.put("value", "dislike");
                        eventMap.put("from", ChallengeTypeNames.typeName(ChatActivity.this.chatUser.friendType));
                        ChallengeSdk.trackEventMap("chat_page_dislike_tips_click", eventMap);
                        if (ChatActivity.this.gameInviteManager != null) {
                            ChatActivity.this.gameInviteManager.resendInvite();
                        }
                        ChatActivity.this.sendDatingAction(2);
                    }
                });
    }

    /**
     * Same flow as the dislike path, but the confirm button sends action 1 and does not touch the
     * game invite.
     */
    private void onLikeClick() {
        if (isDatingActionRequesting) {
            showToast(R.string.sc_toast_game_please_wait);
            return;
        }
        ChallengeSdk.trackEventWithExtras("chat_page_like_tips_show", "from",
                ChallengeTypeNames.typeName(chatUser.friendType));
        DialogUtils.showNormalTips(this, getString(R.string.sc_dialog_wink_chat_title_like),
                String.format(getString(R.string.sc_dialog_wink_chat_content_heart), EmojiUtils.getEmoji(128147)),
                R.drawable.sc_tips_swipe_like, getString(R.string.sc_dialog_wink_chat_button_like_cancel),
                getString(R.string.sc_dialog_wink_chat_button_like), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> eventMap = new HashMap<>();
                        eventMap.put("value", "cancel");
                        eventMap.put("from", ChallengeTypeNames.typeName(ChatActivity.this.chatUser.friendType));
                        ChallengeSdk.trackEventMap("chat_page_like_tips_click", eventMap);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> eventMap = new HashMap<>();
                        eventMap.put("value", "like");
                        eventMap.put("from", ChallengeTypeNames.typeName(ChatActivity.this.chatUser.friendType));
                        ChallengeSdk.trackEventMap("chat_page_like_tips_click", eventMap);
                        ChatActivity.this.sendDatingAction(1);
                    }
                });
    }

    /**
     * Decides whether a dating-live chat still has time. With a known expireTime the remaining
     * seconds are derived locally. Otherwise the server is asked, and its expireTime field is used
     * as seconds remaining and turned back into an absolute chatUser.expireTime. Partners that are
     * not dating-live only get a log line.
     */
    private void requestExpirationTime() {
        if (chatUser != null && !StringUtils.isEmpty(chatUser.uid) && chatUser.isDatingLiveUser()) {
            if (chatUser.expireTime > 0L) {
                // Example: expireTime 10,000 s with now at 9,400 s gives 600, so the countdown
                // starts. At now 10,100 s the result would be -100 and the chat is closed for
                // input.
                remainingSeconds = chatUser.expireTime - TimeUtils.nowMillis() / 1000L;
                if (chatUser.isDatingLiveUser() && remainingSeconds > 0L) {
                    LogUtils.d("ChatActivity", "requestExpirationTime, isDatingLiveUser & lastTime > 0, startTimer");
                    chatUser.friendState = 1;
                    startCountDown();
                } else {
                    LogUtils.d("ChatActivity", "requestExpirationTime, be dislike or time over, refreshDatingView");
                    // A status of 1 is left as it is. Any other status becomes 2 and adds the
                    // time-up notice, which its own flag keeps to a single copy.
                    if (chatUser.status != 1) {
                        chatUser.status = 2;
                        addTimeUpMessage();
                    }
                    emojiPanel.collapsePanel();
                    emojiPanel.setInputEnabled(false);
                    refreshActionBar();
                }
            } else {
                LogUtils.d("ChatActivity", "requestExpirationTime, expireTime <= 0, request server");
                String api = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/square/%s/activity/%s/status",
                        UserManager.getInstance().getCurrentUser().uid, chatUser.uid));
                ServerApiFactory.getApi()
                        .getSquareActivityStatus(UserManager.getInstance().getCurrentUser().uid, chatUser.uid,
                                UserManager.getInstance().getCurrentUser().uid, api)
                        .enqueue(new ResponseCallback<BaseResponseModel<GameStatusResponse>>() {
                            @Override
                            protected void onSuccess(BaseResponseModel<GameStatusResponse> response) {
                                // The activity may be finishing when the response arrives. In that
                                // case the result is ignored so views and dialogs are not touched.
                                if (ChatActivity.this.isFinishing()) {
                                    return;
                                }
                                LogUtils.d("ChatActivity", "requestExpirationTime, expireTime <= 0, request onSuccess");
                                // Example: a server value of 300 at now 9,000 s stores expireTime
                                // 9,300, sets friendState 1 and persists the partner before
                                // ticking.
                                if (ChatActivity.this.chatUser.isDatingLiveUser() && response.data.expireTime > 0L) {
                                    ChatActivity.this.remainingSeconds = response.data.expireTime;
                                    ChatActivity.this.chatUser.expireTime = TimeUtils.nowMillis() / 1000L
                                            + ChatActivity.this.remainingSeconds;
                                    ChatActivity.this.chatUser.friendState = 1;
                                    UserManager.getInstance().updateFriend(ChatActivity.this.chatUser);
                                    ChatActivity.this.startCountDown();
                                } else if (ChatActivity.this.chatUser.isDatingUser()
                                        || ChatActivity.this.chatUser.friendState == 1) {
                                    ChatActivity.this.chatUser.status = 2;
                                    ChatActivity.this.emojiPanel.setInputEnabled(false);
                                    ChatActivity.this.emojiPanel.collapsePanel();
                                    ChatActivity.this.addTimeUpMessage();
                                    ChatActivity.this.refreshActionBar();
                                }
                            }

                            @Override
                            protected void onOtherCode(BaseResponseModel<GameStatusResponse> response) {
                                if (ChatActivity.this.isFinishing()) {
                                    return;
                                }
                                LogUtils.d("ChatActivity", "requestExpirationTime, expireTime <= 0, request fail");
                                // Account errors re-authenticate through handleTokenInvalid. On
                                // any other code, and on network failure, the dating bar is hidden
                                // rather than left showing a stale timer.
                                if (isAccountException(response.code)) {
                                    ChatActivity.this.handleTokenInvalid();
                                }
                                if (ChatActivity.this.datingActionBar.getVisibility() == View.VISIBLE) {
                                    ChatActivity.this.datingActionBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            protected void onFail(int code, String msg) {
                                if (ChatActivity.this.isFinishing()) {
                                    return;
                                }
                                LogUtils.d("ChatActivity", "requestExpirationTime, expireTime <= 0, request fail");
                                if (ChatActivity.this.datingActionBar.getVisibility() == View.VISIBLE) {
                                    ChatActivity.this.datingActionBar.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            return;
        }
        if (chatUser != null && chatUser.isDatingLiveUser()) {
            LogUtils.d("ChatActivity",
                    "requestExpirationTime, expireTime = " + chatUser.expireTime + ", isDatingLiveUser = "
                            + chatUser.isDatingLiveUser());
        }
    }

    /**
     * Builds a local system notice: constructor value 4, text type 1, from the current user to the
     * partner. With a known createTime its sendTime is createTime + 86400, so createTime 1,000,000
     * gives 1,086,400. It is shown but not saved (save false).
     */
    private void addTimeUpMessage() {
        if (timeUpMessageAdded) {
            return;
        }
        String body = String.format(getString(R.string.sc_text_wink_chat_time_is_up), EmojiUtils.getEmoji(128522));
        ChatMessageModel message = new ChatMessageModel(4);
        if (chatUser.createTime > 0L) {
            message.sendTime = chatUser.createTime + 86400L;
        }
        message.fromUid = UserManager.getInstance().getCurrentUser().uid;
        message.toUid = chatUser.uid;
        message.msgType = 1;
        message.body = body;
        ChatMsgText text = new ChatMsgText();
        text.mContent = message.body;
        message.mChatMsg = text;
        filterAndAddMessage(message, false, false);
        timeUpMessageAdded = true;
    }

    /**
     * Forces the time-up state (remaining 0, status 2, bar redrawn) even when another dialog is
     * up. Only the dialog itself waits on isDialogShowing. Confirming removes the friend, calls
     * unmatchUser and closes with type 6.
     */
    private void showTimeUpDialog() {
        remainingSeconds = 0L;
        // An earlier time-up dialog is cancelled and dropped first, so at most one stays
        // referenced.
        if (timeUpDialog != null) {
            timeUpDialog.cancel();
            timeUpDialog = null;
        }
        chatUser.status = 2;
        refreshActionBar();
        if (isDialogShowing) {
            return;
        }
        isDialogShowing = true;
        emojiPanel.setGameInvite((GameInviteInfo) null);
        String content = String.format(getString(R.string.sc_dialog_wink_chat_time_is_up_content_time_is_up),
                EmojiUtils.getEmoji(128522));
        timeUpDialog = DialogUtils.showNewStyleTips(this, getString(R.string.sc_dialog_wink_chat_time_is_up_title_oops),
                content, R.drawable.sc_image_clock, getString(R.string.sc_dialog_wink_chat_time_is_up_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserManager.getInstance().removeFriend(ChatActivity.this.chatUser.uid);
                        ChatActivity.this.unmatchUser();
                        ChatActivity.this.finishWithType(6);
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ChatActivity.this.isDialogShowing = false;
                    }
                });
    }

    /**
     * Fetches the per-user feature switches for activityInfo.uid. They are applied as game, then
     * voice, then gift, and the gift step may show the one-time gift guide. Network failures leave
     * the panel as it was.
     */
    private void requestChatSwitch() {
        String api = UserManager.buildApiUrl("/user/func/show/" + activityInfo.uid);
        ServerApiFactory.getApi()
                .getChatSwitches(activityInfo.uid, UserManager.getInstance().getCurrentUser().uid, api)
                .enqueue(new ResponseCallback<BaseResponseModel<ChatSwitchResponse>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<ChatSwitchResponse> response) {
                        if (ChatActivity.this.isFinishing()) {
                            return;
                        }
                        ChatActivity.this.setGameEnabled(ChatSwitchResponse.isOpen(response.data.game));
                        ChatActivity.this.setVoiceEnabled(ChatSwitchResponse.isOpen(response.data.voice));
                        ChatActivity.this.setGiftEnabled(ChatSwitchResponse.isOpen(response.data.gift));
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<ChatSwitchResponse> response) {
                        if (isAccountException(response.code)) {
                            ChatActivity.this.handleTokenInvalid();
                        }
                    }

                    @Override
                    protected void onFail(int code, String msg) {
                    }
                });
    }

    /**
     * Action 1 builds the like call. Every other value builds the dislike call. Both paths address
     * the current user and the partner.
     */
    private Call<BaseResponseModel<DatingActionResponse>> createDatingActionCall(int action) {
        if (action == 1) {
            String api = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/square/%s/like/%s",
                    UserManager.getInstance().getCurrentUser().uid, chatUser.uid));
            return ServerApiFactory.getApi()
                    .likeSquareUser(UserManager.getInstance().getCurrentUser().uid, chatUser.uid,
                            UserManager.getInstance().getCurrentUser().uid, api);
        }
        String api = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/square/%s/dislike/%s",
                UserManager.getInstance().getCurrentUser().uid, chatUser.uid));
        return ServerApiFactory.getApi()
                .dislikeSquareUser(UserManager.getInstance().getCurrentUser().uid, chatUser.uid,
                        UserManager.getInstance().getCurrentUser().uid, api);
    }

    /**
     * Sends like (1) or dislike (any other value). On success both buttons are hidden. A like adds
     * a local notice and persists the partner. A dislike removes the friend and closes with type
     * 6. A network failure offers a retry dialog that calls this again with the same action.
     */
    private void sendDatingAction(final int action) {
        isDatingActionRequesting = true;
        createDatingActionCall(action).enqueue(new ResponseCallback<BaseResponseModel<DatingActionResponse>>() {
            @Override
            protected void onSuccess(BaseResponseModel<DatingActionResponse> response) {
                if (ChatActivity.this.isFinishing()) {
                    return;
                }
                ChatActivity.this.likeView.setVisibility(View.GONE);
                ChatActivity.this.dislikeView.setVisibility(View.GONE);
                if (action == 1) {
                    ChatMessageModel message = new ChatMessageModel(4);
                    message.fromUid = UserManager.getInstance().getCurrentUser().uid;
                    message.toUid = ChatActivity.this.chatUser.uid;
                    ChatActivity.this.chatUser.datingActionStatus = 1;
                    // A reported match creates a 704 notice and runs onMatchSuccess. Otherwise a
                    // 701 notice is created. In both cases a server timestamp of 0 falls back to
                    // the current time in seconds, and only a positive timestamp also copies the
                    // server message id.
                    if (response.data.ifMatch) {
                        if (response.data.matchTimestamp > 0L) {
                            message.sendTime = response.data.matchTimestamp;
                            message.msgId = response.data.matchMsgId;
                        } else {
                            message.sendTime = TimeUtils.nowMillis() / 1000L;
                        }
                        message.body = String.format(ChatActivity.this.getString(R.string.sc_text_wink_chat_match),
                                EmojiUtils.getEmoji(128149));
                        message.msgType = 704;
                        ChatActivity.this.onMatchSuccess();
                    } else {
                        message.body = String.format(ChatActivity.this.getString(R.string.sc_text_wink_chat_you_like_him),
                                EmojiUtils.getEmoji(128525));
                        message.msgType = 701;
                        if (response.data.timestamp > 0L) {
                            message.sendTime = response.data.timestamp;
                            message.msgId = response.data.msgId;
                        } else {
                            message.sendTime = TimeUtils.nowMillis() / 1000L;
                        }
                    }
                    DialogUtils.showStrangerLikeAnimation((Context) ChatActivity.this);
                    ChatActivity.this.filterAndAddMessage(message, true, false);
                    UserManager.getInstance().updateFriend(ChatActivity.this.chatUser);
                    ChatActivity.this.refreshActionBar();
                } else {
                    UserManager.getInstance().removeFriend(ChatActivity.this.activityInfo.uid);
                    ChatActivity.this.finishWithType(6);
                }
            }

            @Override
            protected void onFail(int code, String msg) {
                if (ChatActivity.this.isFinishing()) {
                    return;
                }
                DialogUtils.showConfirmDialog(ChatActivity.this,
                        DisplayUtils.getString(ChatActivity.this, R.string.toast_network_error_and_retry),
                        DisplayUtils.getString(ChatActivity.this, R.string.text_dialog_cancel),
                        DisplayUtils.getString(ChatActivity.this, R.string.text_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ChatActivity.this.sendDatingAction(action);
                            }
                        });
            }

            @Override
            protected void onOtherCode(BaseResponseModel<DatingActionResponse> response) {
                if (ChatActivity.this.isFinishing()) {
                    return;
                }
                if (isAccountException(response.code)) {
                    ChatActivity.this.handleTokenInvalid();
                    return;
                }
                // Code 402 disables input, sets status 1 and shows the not-interested dialog. Code
                // 401 resyncs the partner: an empty result closes with type 2, and otherwise
                // onMatchSuccess runs. Other codes only end the request.
                if (response.code == 402) {
                    ChatActivity.this.emojiPanel.setInputEnabled(false);
                    ChatActivity.this.chatUser.status = 1;
                    ChatActivity.this.showNotInterestedDialog();
                } else if (response.code == 401) {
                    UserManager.getInstance().syncOtherUserStatus(ChatActivity.this.chatUser.uid,
                            new UserManager.FriendListCallback() {
                                @Override
                                public void onFriendsLoaded(List<MatchUser> list) {
                                    if (CollectionUtils.isEmpty(list)) {
                                        ChatActivity.this.finishWithType(2);
                                    } else {
                                        ChatActivity.this.onMatchSuccess();
                                    }
                                }
                            });
                }
            }

            @Override
            protected void onAfter() {
                // Clears the in-flight flag so like and dislike can be used again.
                ChatActivity.this.isDatingActionRequesting = false;
            }
        });
    }

    /**
     * The guard makes repeat calls harmless, because the first run sets friendState 0 and status
     * 3. The partner is persisted before the isFinishing check, so the matched state is saved even
     * when only the view updates are skipped. Chat types 1 and 3 each get their own dialog, and
     * other types get none.
     */
    private void onMatchSuccess() {
        int chatType = chatUser.getChatType();
        if (chatUser.friendState != 0 && chatUser.status != 3) {
            isMatchedInChat = true;
            chatUser.status = 3;
            chatUser.friendState = 0;
            UserManager.getInstance().updateFriend(chatUser);
            if (isFinishing()) {
                return;
            }
            datingActionBar.setVisibility(View.GONE);
            if (matchDialog != null) {
                matchDialog.cancel();
                matchDialog = null;
            }
            ChallengeSdk.trackEventWithExtras("random_match_success_tips_show", "from",
                    ChallengeTypeNames.typeName(chatType));
            if (chatType == 1) {
                matchDialog = DialogUtils.showDatingToFriendsDialog(this, chatUser.userName, chatUser.headImg);
            } else if (chatType == 3) {
                matchDialog = DialogUtils.showRingToFriendsDialog(this, chatUser.userName, chatUser.headImg);
            }
            refreshActionBar();
            if (countDownRunnable != null) {
                handler.removeCallbacks(countDownRunnable);
            }
            adapter.setChatMode(chatUser.friendType);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Ticks once per second on handler. Before the first tick, a positive remainingSeconds is used
     * as is; otherwise it is derived from a non-negative, not-yet-passed expireTime; otherwise
     * requestExpirationTime asks again.
     */
    private void startCountDown() {
        if (countDownRunnable == null) {
            countDownRunnable = new Runnable() {
                @Override
                public void run() {
                    // Example: starting from 3, the ticks show 2 and 1 and repost, then reach 0,
                    // which calls requestExpirationTime instead of reposting. If the partner is no
                    // longer a dating user, the tick hides the bar and stops reposting.
                    ChatActivity.this.remainingSeconds--;
                    if (ChatActivity.this.chatUser.isDatingUser()) {
                        if (ChatActivity.this.remainingSeconds > 0L) {
                            ChatActivity.this.handler.postDelayed(ChatActivity.this.countDownRunnable, 1000L);
                        } else {
                            ChatActivity.this.requestExpirationTime();
                        }
                        ChatActivity.this.timeRemainingView.setText(
                                ChatTimeUtils.formatDuration(ChatActivity.this.remainingSeconds));
                    } else {
                        ChatActivity.this.datingActionBar.setVisibility(View.GONE);
                    }
                }
            };
        }
        if (remainingSeconds > 0L) {
            // Removing before posting keeps repeated starts, such as onResume followed by a server
            // callback, from running two tick chains at once.
            handler.removeCallbacks(countDownRunnable);
            handler.post(countDownRunnable);
        } else if (chatUser.expireTime >= 0L && chatUser.expireTime - TimeUtils.nowMillis() / 1000L >= 0L) {
            remainingSeconds = chatUser.expireTime - TimeUtils.nowMillis() / 1000L;
            handler.removeCallbacks(countDownRunnable);
            handler.post(countDownRunnable);
        } else {
            requestExpirationTime();
        }
    }

    /**
     * Wires the title bar, hot key, input panel, list items, pull-to-refresh and touch handling,
     * and builds the push listener through initMessageReceiver. Many actions first call
     * checkChatAllowed, which returns true when the chat is blocked after it has already shown the
     * reason dialog.
     */
    private void initListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatActivity.this.onBackPressed();
            }
        });
        moreContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blocked chat stops here. The reason dialog has already been shown by
                // checkChatAllowed.
                if (ChatActivity.this.checkChatAllowed()) {
                    return;
                }
                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("state", String.valueOf(ChatActivity.this.chatUser.getChatType()));
                eventMap.put("from", "more");
                ChallengeSdk.trackEventMap("chat_chat_user_click", eventMap);
                ChatActivity.this.emojiPanel.collapsePanel();
                DialogUtils.showMatchPageMoreDialog(ChatActivity.this, new DialogUtils.MoreActionListener() {
                    @Override
                    public void onReportClick() {
                        HashMap<String, String> eventMap = new HashMap<>();
                        eventMap.put("state", String.valueOf(ChatActivity.this.chatUser.getChatType()));
                        eventMap.put("from", "report");
                        ChallengeSdk.trackEventMap("chat_chat_user_click", eventMap);
                        ChatActivity.this.reportUser();
                    }

                    @Override
                    public void onUnmatchClick() {
                        HashMap<String, String> eventMap = new HashMap<>();
                        eventMap.put("state", String.valueOf(ChatActivity.this.chatUser.getChatType()));
                        eventMap.put("from", "un_match");
                        ChallengeSdk.trackEventMap("chat_chat_user_click", eventMap);
                        DialogUtils.showCancelMatchDialog(ChatActivity.this, new DialogUtils.ReasonListener() {
                            @Override
                            public void onReasonSelected(int reason, String text) {
                                ChallengeSdk.trackEventWithExtras("chat_cancel_match_reason", "option_id",
                                        String.valueOf(reason));
                                ChatActivity.this.unmatchWithReason(text);
                            }

                            @Override
                            public void onCancelClick() {
                            }
                        });
                    }

                    @Override
                    public void onRemoveAllClick() {
                        ChatActivity.this.confirmClearChat();
                    }
                }, !ChatActivity.this.chatUser.isDatingUser(), true, 50);
            }
        });
        initMessageReceiver();
        hotKeyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatActivity.this.emojiPanel.hideSoftInput();
                ChatActivity.this.emojiPanel.hideEmotionPanel();
                // The popup opens only while input is enabled. It is shown 200 ms after the
                // keyboard and emotion panel were asked to hide, and the destroyed check covers
                // the activity closing during that delay.
                if (ChatActivity.this.emojiPanel.inputEnabled) {
                    Animation animation = AnimationUtils.loadAnimation(ChatActivity.this,
                            R.anim.anim_hot_key_icon_scale);
                    ChatActivity.this.hotKeyView.startAnimation(animation);
                    final HotKeyPopupWindow popupWindow = new HotKeyPopupWindow(ChatActivity.this,
                            ChatActivity.this.hotKeyPopupHeight)
                            .setOnSelectListener(new HotKeyPopupWindow.OnSelectListener() {
                                @Override
                                public void onSelect(int position, String text) {
                                    ChatActivity.this.sendTextMessage(text);
                                }
                            });
                    popupWindow.setAnimationStyle(R.style.pop_chat_hot_key_anim);
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                        }
                    });
                    DisplayUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppUtils.isActivityDestroyed(ChatActivity.this)) {
                                return;
                            }
                            popupWindow.showAtAnchor(ChatActivity.this.titleBar);
                        }
                    }, 200L);
                } else {
                    // With input disabled, this call is made only to show the dialog explaining
                    // why; its result is not used.
                    ChatActivity.this.checkChatAllowed();
                }
            }
        });
        emojiPanel.setOnPanelActionListener(new EmojiPanel.OnPanelActionListener() {
            @Override
            public void onSendText(String text) {
                ChatActivity.this.sendTextMessage(text);
            }

            @Override
            public void onSendEmotion(EmotionImageInfo info) {
                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("state", String.valueOf(ChatActivity.this.chatUser.getChatType()));
                eventMap.put("from", "send");
                ChallengeSdk.trackEventMap("chat_chat_user_click", eventMap);
                // An emotion is sent as a custom message of type 7 whose body is the Gson JSON of
                // EmotionImageInfo. It is shown and saved locally before being handed to the
                // sender with the current friendState.
                ChatMessageModel message = TimMessageConverter.buildCustomMessage(new Gson().toJson(info), 7,
                        ChatActivity.this.activityInfo.uid);
                ChatActivity.this.filterAndAddMessage(message, true, false);
                ChatMessageSender.sendMessage(message, ChatActivity.this.chatUser.friendState);
                ChallengeSdk.trackEvent("social_chat_message_send");
            }

            @Override
            public void onImageClick() {
                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("state", String.valueOf(ChatActivity.this.chatUser.getChatType()));
                eventMap.put("from", "image");
                ChallengeSdk.trackEventMap("chat_chat_user_click", eventMap);
                ChatActivity.this.openGallery();
            }

            @Override
            public void onInputClick() {
                ChatActivity.this.checkChatAllowed();
            }

            @Override
            public void onEmotionClick() {
                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("state", String.valueOf(ChatActivity.this.chatUser.getChatType()));
                eventMap.put("from", "emotion");
                ChallengeSdk.trackEventMap("chat_chat_user_click", eventMap);
            }

            @Override
            public void onRecordCreate() {
                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("state", String.valueOf(ChatActivity.this.chatUser.getChatType()));
                eventMap.put("from", "voice");
                ChallengeSdk.trackEventMap("chat_chat_user_click", eventMap);
                LogUtils.d("Recorder", "onRecordCreate");
                ChatActivity.this.showRecordDialog();
            }

            @Override
            public void onRecordStart() {
                LogUtils.d("Recorder", "onRecordStart");
                // From here the spinner is replaced by the recording animation, and the hint tells
                // the user to slide up to cancel.
                ChatActivity.this.recorderTipsView.setText(R.string.dialog_slide_up_to_cancel);
                ChatActivity.this.recorderTipsView.setTextColor(
                        DisplayUtils.getColor(ChatActivity.this, R.color.text_color_white));
                ChatActivity.this.recorderTipsView.setVisibility(View.VISIBLE);
                ChatActivity.this.recorderView.clearAnimation();
                ChatActivity.this.recorderView.setVisibility(View.GONE);
                ChatActivity.this.recordingView.setVisibility(View.VISIBLE);
                ChatActivity.this.recordingView.setImageResource(R.drawable.animation_recording);
                ((AnimationDrawable) ChatActivity.this.recordingView.getDrawable()).start();
            }

            @Override
            public void onRecording(int duration, boolean isCancel) {
                LogUtils.d("Recorder", "onRecording time : " + duration + "  cancel: " + isCancel);
                // Negative durations are logged and ignored.
                if (duration < 0) {
                    return;
                }
                // 最长录音 30 秒，最后 5 秒显示倒计时.
                int remaining = 30 - duration;
                // The countdown check runs before isCancel, so in the last seconds the number
                // replaces the cancel hint. Example: duration 26 gives remaining 4, and "4" is
                // shown.
                if (remaining <= 5) {
                    ChatActivity.this.recordingView.setVisibility(View.GONE);
                    ChatActivity.this.recorderView.setVisibility(View.GONE);
                    ChatActivity.this.lastTimeView.setVisibility(View.VISIBLE);
                    ChatActivity.this.lastTimeView.setText(String.format("%s", remaining));
                } else if (isCancel) {
                    ChatActivity.this.recorderView.clearAnimation();
                    ChatActivity.this.recorderView.setImageResource(R.drawable.image_recorade_cancel);
                    ChatActivity.this.recordingView.setVisibility(View.GONE);
                    ChatActivity.this.recorderView.setVisibility(View.VISIBLE);
                    ChatActivity.this.recorderTipsView.setText(R.string.dialog_release_up_to_cancel);
                    ChatActivity.this.recorderTipsView.setTextColor(
                            DisplayUtils.getColor(ChatActivity.this, R.color.text_color_red));
                } else {
                    ChatActivity.this.recorderView.clearAnimation();
                    ChatActivity.this.recorderView.setVisibility(View.GONE);
                    ChatActivity.this.recordingView.setVisibility(View.VISIBLE);
                    ((AnimationDrawable) ChatActivity.this.recordingView.getDrawable()).start();
                    ChatActivity.this.recorderTipsView.setText(R.string.dialog_slide_up_to_cancel);
                    ChatActivity.this.recorderTipsView.setTextColor(
                            DisplayUtils.getColor(ChatActivity.this, R.color.text_color_white));
                }
            }

            @Override
            public void onRecordFail(int errorCode) {
                LogUtils.d("Recorder", "onRecordFail code : " + errorCode);
                // The error code goes straight to finishRecordDialog, which shows the too-short
                // image for codes 0 and 3.
                ChatActivity.this.finishRecordDialog(errorCode);
            }

            @Override
            public void onRecordCanceled() {
                LogUtils.d("Recorder", "onRecordCanceled");
                // A user cancel is passed on as state 4, which shows the cancel image before the
                // dialog closes.
                ChatActivity.this.finishRecordDialog(4);
            }

            @Override
            public void onRecordEnd(int duration, String filePath) {
                LogUtils.d("Recorder", "onRecordEnd");
                // The audio is sent before the dialog closes. State -1 makes finishRecordDialog
                // stop the recording animation.
                ChatActivity.this.sendRecordedAudio(duration, filePath);
                ChatActivity.this.finishRecordDialog(-1);
            }

            @Override
            public void onInvalidClick() {
                LogUtils.d("EmotionClick", "onInvalidClick");
                ChatActivity.this.checkChatAllowed();
            }

            @Override
            public void onVoiceCallClick() {
                // Requests a voice-call invite with action 1. The loading dialog stays up until
                // onActionCallBack, or refreshInvite for the user's own invite in state 1,
                // dismisses it.
                ChatActivity.this.voiceCallsHelper.requestVoiceCallsInvite(1);
                ChatActivity.this.showLoadingDialog();
            }

            @Override
            public void onGiftClick() {
                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("state", String.valueOf(ChatActivity.this.chatUser.getChatType()));
                eventMap.put("from", "gift");
                ChallengeSdk.trackEventMap("chat_chat_user_click", eventMap);
                GiftSelectorActivity.launchWithUser(ChatActivity.this, ChatActivity.this.chatUser, 2, 5);
            }

            @Override
            public void onCameraClick() {
                ChatActivity.this.openCamera();
            }
        });
        adapter.setMessageItemListener(new MessageItemListener() {
            @Override
            public void onPanelHide() {
                // In this listener onPanelHide opens the partner's profile, after the chat check
                // passes and the panel collapses.
                if (ChatActivity.this.checkChatAllowed()) {
                    return;
                }
                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("state", String.valueOf(ChatActivity.this.chatUser.getChatType()));
                eventMap.put("from", "avatar_others");
                ChallengeSdk.trackEventMap("chat_chat_user_click", eventMap);
                ChatActivity.this.emojiPanel.collapsePanel();
                ChatActivity.this.showFriendProfile();
            }

            @Override
            public void onDelete() {
                // onDelete here opens the current user's own profile. Unlike onPanelHide, the
                // click is logged before the chat check.
                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("state", String.valueOf(ChatActivity.this.chatUser.getChatType()));
                eventMap.put("from", "avatar_me");
                ChallengeSdk.trackEventMap("chat_chat_user_click", eventMap);
                if (ChatActivity.this.checkChatAllowed()) {
                    return;
                }
                ChatActivity.this.emojiPanel.collapsePanel();
                ChatActivity.this.openMyProfile();
            }

            @Override
            public void onMessageSelected(ChatMessageModel message) {
                // Resends a message. A true result from checkNetworkAndToast or checkChatAllowed
                // stops the resend. The copy keeps the old record so ChatMessageHelper can replace
                // it by id. The message is reset to type 1 with a fresh sendTime, sent, and moved
                // to the end of the list.
                if (ChatTimeUtils.checkNetworkAndToast(ChatActivity.this)) {
                    return;
                }
                if (ChatActivity.this.checkChatAllowed()) {
                    return;
                }
                ChatMessageModel oldMessage = message.copy();
                message.type = 1;
                message.sendTime = TimeUtils.nowMillis() / 1000L;
                ChatMessageSender.sendMessage(message, ChatActivity.this.chatUser.friendState);
                ChallengeSdk.trackEvent("social_chat_message_send");
                ChatActivity.this.moveMessageToEnd(message);
                ChatMessageHelper.updateMessageById(UserManager.getInstance().getCurrentUser().uid,
                        ChatActivity.this.chatUser.uid, oldMessage, message);
            }

            @Override
            public void onTextInsert(String imageUrl, boolean isGif) {
                if (ChatActivity.this.checkChatAllowed()) {
                    return;
                }
                ChatActivity.this.emojiPanel.collapsePanel();
                // onTextInsert here collapses the panel and opens a full-screen preview of the
                // network image URL.
                ChatActivity.this.previewNetworkImage(imageUrl, isGif);
            }

            @Override
            public void onItemClick(View view, int position, ChatMessageModel message) {
                ChatActivity.this.showMessageMenu(view, position, message);
            }
        });
        swipeRefresh.setOnRefreshListener(new MySwipeRefresh.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Once noMoreMessages is set, pulling only stops the spinner. Otherwise
                // refreshOffset is taken from the visible range before the older page is
                // requested.
                if (ChatActivity.this.noMoreMessages) {
                    ChatActivity.this.swipeRefresh.setRefreshing(false);
                    return;
                }
                ChatActivity.this.refreshOffset = ChatActivity.this.messages.size()
                        - (ChatActivity.this.layoutManager.findLastVisibleItemPosition() - ChatActivity.this.layoutManager.findFirstVisibleItemPosition());
                ChatActivity.this.swipeRefresh.setRefreshing(true);
                ChatActivity.this.loadMessages(false);
            }
        });
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // On touch-down the panel collapses and the keyboard hides. Returning false lets
                // the list still scroll and handle the gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ChatActivity.this.emojiPanel.collapsePanel();
                    ChatActivity.this.messageList.performClick();
                    AppUtils.hideSoftInput(ChatActivity.this, view);
                }
                return false;
            }
        });
    }

    /**
     * Logs the send, then passes the same model object to filterAndAddMessage, which shows and
     * saves it, and to ChatMessageSender with the current friendState.
     */
    private void sendTextMessage(String text) {
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("state", String.valueOf(chatUser.getChatType()));
        eventMap.put("from", "send");
        ChallengeSdk.trackEventMap("chat_chat_user_click", eventMap);
        ChatMessageModel message = TimMessageConverter.buildTextMessage(text, activityInfo.uid);
        filterAndAddMessage(message, true, false);
        ChatMessageSender.sendMessage(message, chatUser.friendState);
        ChallengeSdk.trackEvent("social_chat_message_send");
    }

    private void openCamera() {
        // On API 23 and above, a missing CAMERA permission is requested with code 8194.
        // onRequestPermissionsResult calls this method again when the permission is granted.
        if (Build.VERSION.SDK_INT >= 23 && !PermissionHelper.checkAndRequest(this, "android.permission.CAMERA", 8194)) {
            showToast(R.string.toast_request_permission);
            return;
        }
        ChallengeSdk.openCamera(this, 2);
    }

    /**
     * 展示消息长按菜单.
     *
     * @param view     anchor view
     * @param position 点击消息的 position
     * @param model    消息ChatMessageModel
     */
    private void showMessageMenu(View view, final int position, final ChatMessageModel model) {
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("state", String.valueOf(chatUser.getChatType()));
        eventMap.put("from", "long_click");
        ChallengeSdk.trackEventMap("chat_chat_user_click", eventMap);
        // Placement: an item in the lower half of the screen opens the menu above it, otherwise
        // below it. Sent messages anchor at two thirds of the item width minus 112dp, received
        // ones at one third. Example: a three-item menu in the lower half is raised by 2 × 46dp
        // more.
        final ActionMenu menu = new ActionMenu(this);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // A position outside the current list, for example after the list changed, shows no menu
        // at all.
        if (position >= 0 && position < messages.size()) {
            boolean isSend = messages.get(position).isSendMessage();
            int y;
            int x;
            if (location[1] > DisplayUtils.getScreenHeight(view.getContext()) / 2) {
                if (isSend) {
                    x = location[0] + view.getMeasuredWidth() * 2 / 3 - DisplayUtils.dpToPx(view.getContext(), 112.0F);
                    y = location[1] - DisplayUtils.dpToPx(view.getContext(), 68.0F);
                } else {
                    x = location[0] + view.getMeasuredWidth() / 3;
                    y = location[1] - DisplayUtils.dpToPx(view.getContext(), 66.0F);
                }
                menu.setAnimationStyle(R.style.ChatAnimScaleBottomRight);
            } else if (isSend) {
                x = location[0] + view.getMeasuredWidth() * 2 / 3 - DisplayUtils.dpToPx(view.getContext(), 112.0F);
                y = location[1] + view.getMeasuredHeight() + DisplayUtils.dpToPx(view.getContext(), 4.0F);
            } else {
                x = location[0] + view.getMeasuredWidth() / 3;
                y = location[1] + view.getMeasuredHeight() - DisplayUtils.dpToPx(view.getContext(), 8.0F);
            }
            // Types 4 and 7 get save and delete. Type 1 with a ChatMsgText gets copy, an optional
            // translate and delete. Every other type gets delete only.
            if (model.msgType != 4 && model.msgType != 7) {
                if (model.msgType == 1) {
                    if (!(model.mChatMsg instanceof ChatMsgText)) {
                        // 非文字消息
                        return;
                    }
                    final ChatMsgText msg = (ChatMsgText) model.mChatMsg;
                    ArrayList<String> list = new ArrayList<>();
                    list.add(getString(R.string.sc_text_chat_message_copy));
                    // Translate is offered only for received messages that have no translation
                    // yet, and only while translation is switched on in ChallengePrefs.
                    if (TextUtils.isEmpty(msg.mTranslate) && ChallengePrefs.isTranslateOpen(getApplicationContext())
                            && model.isReceiveMessage()) {
                        list.add(getString(R.string.sc_text_chat_message_translate));
                    }
                    list.add(getString(R.string.sc_text_chat_message_delete));
                    int menuY = location[1] > DisplayUtils.getScreenHeight(view.getContext()) / 2
                            ? y - (list.size() - 1) * DisplayUtils.dpToPx(view.getContext(), 46.0F)
                            : y;
                    menu.setItems(list).setActionMenuListener(new ActionMenu.ActionMenuListener() {
                        @Override
                        public void onItemClick(int selection, String item) {
                            menu.dismiss();
                            // Items are matched by their label rather than by index, because the
                            // optional translate entry shifts the index of delete.
                            if (ChatActivity.this.getString(R.string.sc_text_chat_message_copy).equals(item)) {
                                // The copy contains the original text, plus the translation on a
                                // new line when one exists.
                                ChatTimeUtils.copyToClipboard(model.msgId,
                                        TextUtils.isEmpty(msg.mTranslate) ? msg.mContent
                                                : msg.mContent + "\n" + msg.mTranslate,
                                        ChatActivity.this);
                                ChatActivity.this.showToast(R.string.sc_text_chat_message_successfully_saved);
                                ChallengeSdk.trackEventWithExtras("social_chat_long_press_click", "user_action", "copy");
                            } else if (ChatActivity.this.getString(R.string.sc_text_chat_message_translate).equals(item)) {
                                ChatActivity.this.translateMessage(position, msg.mContent);
                                ChallengeSdk.trackEventWithExtras("social_chat_long_press_click", "user_action",
                                        "translate");
                            } else if (ChatActivity.this.getString(R.string.sc_text_chat_message_delete).equals(item)) {
                                ChatActivity.this.confirmDeleteMessage(model);
                                ChallengeSdk.trackEventWithExtras("social_chat_long_press_click", "user_action", "delete");
                            }
                        }
                    }).showAt(messageList, x, menuY);
                } else {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(getString(R.string.sc_text_chat_message_delete));
                    menu.setItems(list).setActionMenuListener(new ActionMenu.ActionMenuListener() {
                        @Override
                        public void onItemClick(int selection, String item) {
                            menu.dismiss();
                            // The menu has a single entry, so selection 0 is delete.
                            if (selection == 0) {
                                ChatActivity.this.confirmDeleteMessage(model);
                                ChallengeSdk.trackEventWithExtras("social_chat_long_press_click", "user_action", "delete");
                            }
                        }
                    }).showAt(messageList, x, y);
                }
            } else {
                // 消息类型为 图片（图片消息，表情）
                ArrayList<String> list = new ArrayList<>(Arrays.asList(getString(R.string.sc_text_chat_message_save),
                        getString(R.string.sc_text_chat_message_delete)));
                int menuY = location[1] > DisplayUtils.getScreenHeight(view.getContext()) / 2
                        ? y - (list.size() - 1) * DisplayUtils.dpToPx(view.getContext(), 46.0F)
                        : y;
                menu.setItems(list).setActionMenuListener(new ActionMenu.ActionMenuListener() {
                    @Override
                    public void onItemClick(int selection, String item) {
                        menu.dismiss();
                        if (selection == 0) {
                            String body = model.body;
                            // For type 7 the body is EmotionImageInfo JSON and its url is what
                            // gets saved. If parsing fails, the raw body is used instead.
                            if (model.msgType == 7) {
                                try {
                                    body = new Gson().fromJson(model.body, EmotionImageInfo.class).url;
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Kept in a field so that the permission result for request code 1 can
                            // save the same image after the user grants storage access.
                            ChatActivity.this.imageToSave = body;
                            if (!PermissionUtils.checkPermission(ChatActivity.this,
                                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                ChatActivity.this.showStoragePermissionDialog();
                                return;
                            }
                            ChallengeSdk.trackEventWithExtras("social_chat_long_press_click", "user_action", "save");
                            ChatActivity.this.saveImage(ChatActivity.this.imageToSave);
                        } else if (selection == 1) {
                            ChallengeSdk.trackEventWithExtras("social_chat_long_press_click", "user_action", "delete");
                            ChatActivity.this.confirmDeleteMessage(model);
                        }
                    }
                }).showAt(messageList, x, menuY);
            }
        }
    }

    private void showStoragePermissionDialog() {
        DialogUtils.showPermissionRequestDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Request code 1 links this to the save branch of onRequestPermissionsResult.
                PermissionUtils.requestPermission(ChatActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE", 1);
            }
        });
    }

    /**
     * 消息翻译 (文字).
     */
    private void translateMessage(final int position, String text) {
        // Marks the row as loading through a payload, then posts the text with the device language
        // as the target. The position is captured now, so a list that changes before the answer
        // can receive the result at a different row.
        Pair<String, Object> payload = new Pair<>("PAYLOAD_TRANSLATE_LOADING", null);
        adapter.notifyItemChanged(position, payload);
        HashMap<String, Object> params = new HashMap<>();
        params.put("text", text);
        params.put("target", getResources().getConfiguration().locale.getLanguage());
        String apiName = UserManager.buildSignedUrl(String.format(Locale.US, "/chatmsg/%s/translate",
                UserManager.getInstance().getCurrentUser().uid), "v2");
        ServerApiFactory.getApi()
                .translateChatMessage(UserManager.getInstance().getCurrentUser().uid, params,
                        UserManager.getInstance().getCurrentUser().uid, apiName)
                .enqueue(new ResponseCallback<BaseResponseModel<HashMap<String, String>>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<HashMap<String, String>> response) {
                        // The result is applied only if the index is still in range and still
                        // holds a text message. The translation and the detected origin are
                        // written on the message and saved before the row is redrawn with the
                        // success payload.
                        if (response.code == 200 && position >= 0 && position < ChatActivity.this.messages.size()) {
                            // 文字消息.
                            if (!(ChatActivity.this.messages.get(position).mChatMsg instanceof ChatMsgText)) {
                                return;
                            }
                            ((ChatMsgText) ChatActivity.this.messages.get(position).mChatMsg).mTranslate =
                                    response.data.get("text");
                            ((ChatMsgText) ChatActivity.this.messages.get(position).mChatMsg).mOrigin =
                                    response.data.get("origin");
                            ChatMessageHelper.saveMessage(UserManager.getInstance().getCurrentUser().uid,
                                    ChatActivity.this.chatUser.uid, ChatActivity.this.messages.get(position));
                            Pair<String, Object> payload = new Pair<String, Object>("PAYLOAD_TRANSLATE_SUCCESS",
                                    response.data);
                            ChatActivity.this.adapter.notifyItemChanged(position, payload);
                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<HashMap<String, String>> response) {
                        Pair<String, Object> payload = new Pair<>("PAYLOAD_TRANSLATE_ERROR", null);
                        ChatActivity.this.adapter.notifyItemChanged(position, payload);
                    }

                    @Override
                    protected void onFail(int code, String msg) {
                        Pair<String, Object> payload = new Pair<>("PAYLOAD_TRANSLATE_ERROR", null);
                        ChatActivity.this.adapter.notifyItemChanged(position, payload);
                        ChatActivity.this.showToast(R.string.toast_network_error_and_retry);
                    }
                });
    }

    /**
     * 保存图片.
     */
    private void saveImage(String path) {
        // Skipped if the activity is destroyed. The callback only toasts success or failure.
        if (AppUtils.isActivityDestroyed(this)) {
            return;
        }
        FileUtils.saveImageToGallery(this, path, new FileUtils.SaveCallback() {
            @Override
            public void onResult(boolean success, String message) {
                if (success) {
                    ChatActivity.this.showToast(R.string.sc_text_chat_message_successfully_saved);
                } else {
                    ChatActivity.this.showToast(R.string.sc_text_chat_message_save_failed);
                }
            }
        });
    }

    private void scrollToTop() {
        LogUtils.d("scrollToTop", "scrollToTop");
        layoutManager.scrollToPosition(0);
    }

    public void scrollToEnd() {
        LogUtils.d("scrollToEnd", "scrollToEnd");
        layoutManager.scrollToPosition(messages.size() - 1);
    }

    /**
     * Builds the listener called for each push. onReceive returns whether the sender is the
     * current partner, with two exceptions: a failed conversion returns false, and an unhandled
     * dating type returns true.
     */
    private void initMessageReceiver() {
        messageListener = new ChatMessageListener() {
            @Override
            public boolean onReceive(FireBaseMessage message) {
                if (message.fromUid.equals(ChatActivity.this.chatUser.uid)) {
                    // Chat messages are converted, marked read in ChatManager and handed to
                    // onMessageReceived, which decides whether they show now.
                    if (message.isChatMessage()) {
                        ChatMessageModel chatMessageModel = ChatMessageHelper.toChatMessageModel(
                                ChatActivity.this.getApplicationContext(), message);
                        if (chatMessageModel == null) {
                            return false;
                        }
                        ChatManager.getInstance().markRead(chatMessageModel);
                        ChatActivity.this.onMessageReceived(chatMessageModel);
                    } else if (message.isDatingMessage()
                            && (ChatActivity.this.chatUser.isDatingUser() || ChatActivity.this.isMatchedInChat)) {
                        ChatMessageModel chatMessageModel = ChatMessageHelper.toChatMessageModel(
                                ChatActivity.this.getApplicationContext(), message);
                        if (chatMessageModel == null) {
                            return false;
                        }
                        // A 702 push disables input, sets status 1, shows the not-interested
                        // dialog and replaces the body with a local string.
                        if (message.msgType == 702) {
                            // 对方 不喜欢 我.
                            ChatActivity.this.emojiPanel.setInputEnabled(false);
                            ChatActivity.this.chatUser.status = 1;
                            ChatActivity.this.showNotInterestedDialog();
                            EmojiUtils.recordEmojiUsage(ChallengePrefs.getDatingActivitySeconds(ChatActivity.this));
                            chatMessageModel.body = String.format(
                                    ChatActivity.this.getString(R.string.sc_text_wink_chat_he_not_interested_you),
                                    EmojiUtils.getEmoji(128533));
                        } else if (message.msgType == 701) {
                            // A 701 push gets a local notice body and plays the like animation.
                            chatMessageModel.body = String.format(
                                    ChatActivity.this.getString(R.string.sc_text_wink_chat_he_like_you),
                                    EmojiUtils.getEmoji(128525));
                            DialogUtils.showStrangerLikeAnimation((Context) ChatActivity.this);
                        } else if (message.msgType == 704) {
                            // A 704 push gets a local body, runs onMatchSuccess and plays the like
                            // animation.
                            chatMessageModel.body = String.format(
                                    ChatActivity.this.getString(R.string.sc_text_wink_chat_match),
                                    EmojiUtils.getEmoji(128149));
                            chatMessageModel.msgType = 704;
                            ChatActivity.this.onMatchSuccess();
                            DialogUtils.showStrangerLikeAnimation((Context) ChatActivity.this);
                        } else if (message.msgType == 709) {
                            // A 709 push marks beDelete, disables input, shows the unmatch dialog
                            // and is rewritten as a 704 notice with the unmatch text.
                            ChatActivity.this.chatUser.beDelete = 1;
                            ChatActivity.this.emojiPanel.setInputEnabled(false);
                            ChatActivity.this.showUnmatchDialog();
                            chatMessageModel.body = ChatActivity.this.getString(R.string.sc_text_chat_unmatch);
                            chatMessageModel.msgType = 704;
                            ChatActivity.this.onMatchSuccess();
                            ChatActivity.this.filterAndAddMessage(chatMessageModel, true, false);
                        } else {
                            // Any other dating type except 904 is dropped here but reported as
                            // handled.
                            if (message.msgType != 904) {
                                return true;
                            }
                            // A 904 entry is converted separately and merged through
                            // addHistoryMessages, which moves it to the first position of the
                            // list.
                            ChatMessageModel introduction = ChatMessageHelper.toChatMessageModel(
                                    ChatActivity.this.getApplicationContext(), message);
                            LogUtils.d("ChatActivity", "onReceive: introduction , chatMessageModel = " + introduction);
                            if (introduction == null) {
                                return false;
                            }
                            List<ChatMessageModel> models = new ArrayList<>();
                            models.add(introduction);
                            ChatActivity.this.addHistoryMessages(models);
                        }
                        ChatActivity.this.filterAndAddMessage(chatMessageModel, true, false);
                    } else {
                        ChatMessageModel chatMessageModel = ChatMessageHelper.toChatMessageModel(
                                ChatActivity.this.getApplicationContext(), message);
                        if (chatMessageModel == null) {
                            return false;
                        }
                        // Outside the dating branch, only a 709 push changes anything. It is
                        // treated the same way as the 709 case above.
                        if (message.msgType == 709) {
                            ChatActivity.this.chatUser.beDelete = 1;
                            ChatActivity.this.emojiPanel.setInputEnabled(false);
                            ChatActivity.this.showUnmatchDialog();
                            chatMessageModel.body = ChatActivity.this.getString(R.string.sc_text_chat_unmatch);
                            chatMessageModel.msgType = 704;
                            ChatActivity.this.onMatchSuccess();
                            ChatActivity.this.filterAndAddMessage(chatMessageModel, true, false);
                        }
                    }
                }
                return ChatActivity.this.chatUser.uid.equals(message.fromUid);
            }

            // Maps send errors onto the message and the partner's sendType. 401 and 403 give 8 and
            // disable input; 403 also sets status 2, and 401 sets status 1 for dating users or
            // beDelete otherwise. 301 re-logs in and gives 3. 402 gives 8 and closes as
            // not-interested. Any other code gives 3.
            @Override
            public void onError(int what, ChatMessageModel model) {
                if (what != 401 && what != 403) {
                    if (what == 301) {
                        ChatActivity.this.handleTokenInvalid();
                        model.type = 3;
                        ChatActivity.this.chatUser.sendType = 3;
                    } else if (what == 402) {
                        UserManager.getInstance().updateFriend(ChatActivity.this.chatUser);
                        model.type = 8;
                        ChatActivity.this.chatUser.sendType = 8;
                        ChatActivity.this.showNotInterestedDialog();
                        ChatActivity.this.emojiPanel.setInputEnabled(false);
                        ChatActivity.this.chatUser.status = 1;
                    } else {
                        model.type = 3;
                        ChatActivity.this.chatUser.sendType = 3;
                        UserManager.getInstance().updateFriend(ChatActivity.this.chatUser);
                    }
                } else {
                    model.type = 8;
                    ChatActivity.this.chatUser.sendType = 8;
                    UserManager.getInstance().updateFriend(ChatActivity.this.chatUser);
                    ChatActivity.this.emojiPanel.setInputEnabled(false);
                    if (what == 403) {
                        ChatActivity.this.chatUser.status = 2;
                    } else if (ChatActivity.this.chatUser.isDatingUser()) {
                        ChatActivity.this.chatUser.status = 1;
                    } else {
                        ChatActivity.this.chatUser.beDelete = 1;
                    }
                    UserManager.getInstance().updateFriend(ChatActivity.this.chatUser);
                    ChatActivity.this.applyMatchUser(ChatActivity.this.chatUser);
                }
                ChatActivity.this.adapter.notifyDataSetChanged();
            }

            // The first successful send with friendState 2 moves it to 0. updateTime advances to
            // the send time if that is later, and the partner is persisted. Every success redraws
            // the list.
            @Override
            public void onSendSuccess(ChatMessageModel model) {
                if (ChatActivity.this.chatUser.friendState == 2) {
                    ChatActivity.this.chatUser.friendState = 0;
                    if (model.sendTime > ChatActivity.this.chatUser.updateTime) {
                        ChatActivity.this.chatUser.updateTime = model.sendTime;
                    }
                    UserManager.getInstance().updateFriend(ChatActivity.this.chatUser);
                }
                ChatActivity.this.adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * 检查当前是否禁止聊天，禁止时弹出对应提示框.
     *
     * @return true 禁止聊天
     */
    private boolean checkChatAllowed() {
        // friendState 1, or 2 with fromType 1, takes the status path: status 1 shows
        // not-interested, status 2 shows time-up, and anything else is allowed. friendState 0, or
        // 2 with fromType 0, is allowed unless beDelete is 1. Every other pair, such as
        // friendState 3 or 2 with fromType 5, shows the unmatch dialog.
        if (chatUser.friendState != 1 && (chatUser.friendState != 2 || chatUser.fromType != 1)) {
            if (chatUser.friendState != 0 && (chatUser.friendState != 2 || chatUser.fromType != 0)) {
                showUnmatchDialog();
                return true;
            }
            if (chatUser.beDelete == 1) {
                showUnmatchDialog();
                return true;
            }
            emojiPanel.setInputEnabled(true);
            return false;
        }
        if (chatUser.status == 1) {
            showNotInterestedDialog();
            return true;
        }
        if (chatUser.status == 2) {
            showTimeUpDialog();
            return true;
        }
        emojiPanel.setInputEnabled(true);
        return false;
    }

    /**
     * 当前用户被对方删除
     */
    private void showUnmatchDialog() {
        // Shown once at a time through isDialogShowing. Confirming removes the friend, sends an
        // unmatch with an empty reason and closes with type 2. Cancelling only closes the dialog.
        if (isDialogShowing) {
            return;
        }
        isDialogShowing = true;
        DialogUtils.showConfirmDialogWithDismiss(this,
                DisplayUtils.getString(this, R.string.dialog_chat_he_cancel_match),
                DisplayUtils.getString(this, R.string.text_dialog_cancel),
                DisplayUtils.getString(this, R.string.text_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserManager.getInstance().removeFriend(ChatActivity.this.chatUser.uid);
                        ChatActivity.this.unmatchWithReason("");
                        ChatActivity.this.finishWithType(2);
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ChatActivity.this.isDialogShowing = false;
                    }
                });
    }

    /**
     * 对方 不喜欢 当前用户.
     */
    private void showNotInterestedDialog() {
        // The blocked state is applied even when another dialog is already up: status 1, game
        // invite cleared, bar redrawn and countdown removed. The dialog itself also needs the
        // inherited resumed flag and a non-finishing activity. If it is skipped, a later
        // checkChatAllowed call shows it.
        EmojiUtils.recordEmojiUsage(ChallengePrefs.getDatingActivitySeconds(this));
        String content = String.format(getString(R.string.sc_dialog_wink_chat_content_he_not_interested_you),
                EmojiUtils.getEmoji(128533));
        chatUser.status = 1;
        emojiPanel.setGameInvite((GameInviteInfo) null);
        refreshActionBar();
        handler.removeCallbacks(countDownRunnable);
        if (isDialogShowing) {
            return;
        }
        if (!isFinishing() && resumed) {
            isDialogShowing = true;
            DialogUtils.showNewStyleTips(this, getString(R.string.sc_dialog_wink_chat_title_he_not_interested_oops),
                    content, R.drawable.sc_tips_swipe_dislike,
                    getString(R.string.sc_dialog_wink_chat_content_he_not_interested_you_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UserManager.getInstance().removeFriend(ChatActivity.this.chatUser.uid);
                            ChatActivity.this.unmatchUser();
                            ChatActivity.this.finishWithResult();
                        }
                    }, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ChatActivity.this.isDialogShowing = false;
                        }
                    });
        }
    }

    /**
     * Ends with RESULT_OK and no extras. Unlike finishWithType, it does not persist the partner or
     * the last message.
     */
    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Sends the unmatch with the current friendState as the friendType parameter. Success removes
     * the friend again, account errors re-authenticate, and failures are ignored.
     */
    private void unmatchUser() {
        if (chatUser == null) {
            return;
        }
        String apiName = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/square/%s/unmatch/%s",
                UserManager.getInstance().getCurrentUser().uid, chatUser.uid));
        HashMap<String, Object> params = new HashMap<>();
        params.put("friendType", chatUser.friendState);
        ServerApiFactory.getApi()
                .unmatchSquareUser(UserManager.getInstance().getCurrentUser().uid, chatUser.uid, params,
                        UserManager.getInstance().getCurrentUser().uid, apiName)
                .enqueue(new ResponseCallback<BaseResponseModel<Boolean>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<Boolean> response) {
                        UserManager.getInstance().removeFriend(ChatActivity.this.chatUser.uid);
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<Boolean> response) {
                        if (isAccountException(response.code)) {
                            ChatActivity.this.handleTokenInvalid();
                        }
                    }

                    @Override
                    protected void onFail(int code, String msg) {
                    }
                });
    }

    /**
     * 正常聊天状态，展示 unmatch 弹框.
     */
    private void showUnmatchMenu() {
        // Used for the profile result with click_type 4. Choosing a reason sends the unmatch and
        // asks gameInviteManager to resend, if one exists.
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("state", String.valueOf(chatUser.getChatType()));
        eventMap.put("from", "un_match");
        ChallengeSdk.trackEventMap("chat_chat_user_click", eventMap);
        DialogUtils.showCancelMatchDialog(this, new DialogUtils.ReasonListener() {
            @Override
            public void onReasonSelected(int reason, String text) {
                ChallengeSdk.trackEventWithExtras("chat_cancel_match_reason", "option_id", String.valueOf(reason));
                ChatActivity.this.unmatchWithReason(text);
                if (ChatActivity.this.gameInviteManager != null) {
                    ChatActivity.this.gameInviteManager.resendInvite();
                }
            }

            @Override
            public void onCancelClick() {
            }
        });
    }

    private void sendRecordedAudio(int duration, String filePath) {
        // An empty path or a zero-length file sends nothing and adds nothing to the list.
        if (!StringUtils.isEmpty(filePath) && new File(filePath).length() > 0L) {
            ChatMessageModel message = TimMessageConverter.buildVoiceMessage(filePath, duration, activityInfo.uid);
            filterAndAddMessage(message, true, false);
            ChatMessageSender.sendMessage(message, chatUser.friendState);
            ChallengeSdk.trackEvent("social_chat_message_send");
        }
    }

    private void showRecordDialog() {
        if (AppUtils.isActivityDestroyed(this)) {
            return;
        }
        // The dialog and its views are created once. Each show resets it to a spinning loading
        // image with no hint and no countdown.
        if (recordDialog == null) {
            recordDialog = DialogUtils.createRecordingDialog(this);
            recordingView = recordDialog.findViewById(R.id.iv_dialog_recording);
            recorderView = recordDialog.findViewById(R.id.iv_dialog_recorder);
            recorderTipsView = recordDialog.findViewById(R.id.tv_dialog_recorder_tips);
            lastTimeView = recordDialog.findViewById(R.id.tv_dialog_last_time);
        }
        recorderTipsView.setText("");
        lastTimeView.setVisibility(View.GONE);
        recorderView.setImageResource(R.drawable.image_loading_white);
        recorderView.setVisibility(View.VISIBLE);
        recordingView.setVisibility(View.GONE);
        ViewAnimations.startSpin(recorderView);
        recordDialog.show();
    }

    private void finishRecordDialog(int state) {
        if (recordDialog != null) {
            // States 0 and 3 show the too-short image, and state 4 shows the cancel image. Other
            // states keep the last frame, and -1 also stops the recording animation. The dialog is
            // dismissed 100 ms later unless the activity is finishing.
            if (state != 3 && state != 0) {
                if (state == 4) {
                    recorderTipsView.setText(R.string.dialog_release_up_to_cancel);
                    recorderTipsView.setTextColor(DisplayUtils.getColor(this, R.color.text_color_red));
                    recordingView.setVisibility(View.GONE);
                    recorderView.setVisibility(View.VISIBLE);
                    recorderView.clearAnimation();
                    recorderView.setImageResource(R.drawable.image_recorade_cancel);
                }
            } else {
                recorderTipsView.setText(R.string.dialog_recorde_too_short);
                recorderTipsView.setTextColor(DisplayUtils.getColor(this, R.color.text_color_white));
                recordingView.clearAnimation();
                recordingView.setVisibility(View.GONE);
                recorderView.setVisibility(View.VISIBLE);
                recorderView.clearAnimation();
                recorderView.setImageResource(R.drawable.image_recorade_too_short);
            }
            if (state == -1) {
                ((AnimationDrawable) recordingView.getDrawable()).stop();
            }
            DisplayUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ChatActivity.this.isFinishing()) {
                        ChatActivity.this.recordDialog.dismiss();
                    }
                }
            }, 100L);
        }
    }

    private void moveMessageToEnd(ChatMessageModel message) {
        // remove works by equals, so an equal message already in the list is taken out before the
        // model is appended at the end.
        messages.remove(message);
        messages.add(message);
        adapter.notifyDataSetChanged();
    }

    private void previewNetworkImage(String imageUrl, boolean isGif) {
        if (StringUtils.isEmpty(imageUrl)) {
            return;
        }
        NetworkImagePreviewActivity.ActivityBundleInfo info = new NetworkImagePreviewActivity.ActivityBundleInfo();
        info.imageUrl = imageUrl;
        ActivityLauncher.startActivity(this, NetworkImagePreviewActivity.class, info);
    }

    private void initChatData() {
        // The voice helper is set up before the first page loads, so a voice-call match can open
        // its call at once. Read receipts are shown only when chatUser.type is 2.
        initVoiceCallsHelper();
        lastQueryTime = TimeUtils.nowMillis() / 1000L;
        loadMessages(true);
        if (chatUser != null) {
            adapter.setShowRead(chatUser.type == 2);
        }
    }

    /**
     * Loads one page, either first or older. While a load is running, or ChatManager is loading
     * history, it only stops the spinner. Source order: old-format MessageHistory while
     * shouldUpdateOldMsg holds, then IM roaming history when online and logged in, IM local
     * history when offline and logged in, and MessageHistory otherwise.
     */
    private void loadMessages(final boolean isFirstLoad) {
        if (!isLoadingMessages && !ChatManager.getInstance().isLoadingHistory()) {
            isLoadingMessages = true;
            // A first load restarts paging from the current time and drops the oldest-message
            // anchor.
            if (isFirstLoad) {
                lastQueryTime = TimeUtils.nowMillis() / 1000L;
                oldestMessage = null;
            }
            // 先加载旧版本存储的历史消息.
            if (shouldUpdateOldMsg) {
                if (isFirstLoad) {
                    // A first old-format load reads everything after a fixed cutoff timestamp. An
                    // empty result clears the flag and restarts as a first load on the IM path.
                    MessageHistory.getAllMessagesByTime(this, UserManager.getInstance().getCurrentUser().uid,
                            activityInfo.uid, 1572796800L, new ChatMessageHelper.MessageListCallback() {
                                @Override
                                public void onMessagesLoaded(List<ChatMessageModel> list, boolean noMore) {
                                    ChatActivity.this.swipeRefresh.setRefreshing(false);
                                    ChatActivity.this.isLoadingMessages = false;
                                    if (!CollectionUtils.isEmpty(list)) {
                                        // The last item's sendTime becomes the next page cursor,
                                        // and the list is reversed before merging.
                                        ChatActivity.this.lastQueryTime = list.get(list.size() - 1).sendTime;
                                        Collections.reverse(list);
                                        ChatActivity.this.addHistoryMessages(list);
                                    } else {
                                        ChatActivity.this.shouldUpdateOldMsg = false;
                                        ChatActivity.this.loadMessages(true);
                                    }
                                }
                            });
                } else {
                    // Later old-format pages continue from lastQueryTime with the final flag
                    // false.
                    MessageHistory.getMessageHistory(this, UserManager.getInstance().getCurrentUser().uid,
                            activityInfo.uid, lastQueryTime, new ChatMessageHelper.MessageListCallback() {
                                @Override
                                public void onMessagesLoaded(List<ChatMessageModel> list, boolean noMore) {
                                    ChatActivity.this.swipeRefresh.setRefreshing(false);
                                    ChatActivity.this.isLoadingMessages = false;
                                    if (!CollectionUtils.isEmpty(list)) {
                                        ChatActivity.this.lastQueryTime = list.get(list.size() - 1).sendTime;
                                        Collections.reverse(list);
                                        ChatActivity.this.addHistoryMessages(list);
                                    } else if (noMore) {
                                        ChatActivity.this.noMoreMessages = true;
                                    }
                                }
                            }, false);
                }
                return;
            }
            if (isFirstLoad) {
                // The first load shows an unselected "syncing" banner, which the callbacks switch
                // to a success or retry message.
                msgStatusView.setSelected(false);
                msgStatusView.setText(R.string.sc_sync_message);
                showSyncStatus();
            }
            if (isNetworkAvailable()) {
                if (ChatManager.getInstance().isLoggedIn()) {
                    ChatManager.getInstance().loadRoamingHistory(oldestMessage, new MessageCallback() {
                        @Override
                        public void onResult(Object result) {
                            if (isFirstLoad) {
                                ChatActivity.this.msgStatusView.setSelected(false);
                                ChatActivity.this.msgStatusView.setText(R.string.sc_sync_message_success);
                                ChatActivity.this.hideSyncStatus();
                            }
                            // The partner is marked synced on any roaming result, including null,
                            // so shouldUpdateOldMsg is false on later opens.
                            ChallengePrefs.markTimMsgSynced(ChatActivity.this, ChatActivity.this.chatUser.uid);
                            if (result != null) {
                                // When ChatManager is no longer logged in and an anchor exists,
                                // the local cursor moves to 600 s after it. Example: an anchor at
                                // 5,000 gives 5,600.
                                if (!ChatManager.getInstance().isLoggedIn() && ChatActivity.this.oldestMessage != null) {
                                    ChatActivity.this.lastQueryTime = ChatActivity.this.oldestMessage.sendTime + 600L;
                                }
                                final List<ChatMessageModel> list = (List<ChatMessageModel>) result;
                                // A roaming page with fewer than 20 messages is topped up from
                                // MessageHistory at lastQueryTime. The local page is appended to
                                // the roaming list and both are merged in one call.
                                if (list.size() < 20) {
                                    MessageHistory.getMessageHistory(ChatActivity.this,
                                            UserManager.getInstance().getCurrentUser().uid,
                                            ChatActivity.this.activityInfo.uid, ChatActivity.this.lastQueryTime,
                                            new ChatMessageHelper.MessageListCallback() {
                                                @Override
                                                public void onMessagesLoaded(List<ChatMessageModel> history,
                                                                            boolean noMore) {
                                                    ChatActivity.this.swipeRefresh.setRefreshing(false);
                                                    ChatActivity.this.isLoadingMessages = false;
                                                    if (!CollectionUtils.isEmpty(history)) {
                                                        ChatActivity.this.lastQueryTime =
                                                                history.get(history.size() - 1).sendTime;
                                                    } else if (noMore) {
                                                        ChatActivity.this.noMoreMessages = true;
                                                    }
                                                    list.addAll(history);
                                                    ChatActivity.this.addHistoryMessages(list);
                                                }
                                            }, isFirstLoad);
                                } else {
                                    // A page of 20 or more goes through the sensitive-word filter
                                    // with '*' as the mask before merging, and the loading flags
                                    // are reset in the filter callback.
                                    SensitiveWordFilter.filterChatMessages(list, '*', 1, new SensitiveWordFilter.SensitiveWordCallback() {
                                        @Override
                                        public void onChatMessagesFiltered(List<ChatMessageModel> filtered) {
                                            ChatActivity.this.swipeRefresh.setRefreshing(false);
                                            ChatActivity.this.isLoadingMessages = false;
                                            ChatActivity.this.addHistoryMessages(filtered);
                                        }

                                        @Override
                                        public void onTextFiltered(String text) {
                                        }

                                        @Override
                                        public void onMatchUsersFiltered(List<MatchUser> users) {
                                        }
                                    });
                                }
                            } else {
                                // A null roaming result only stops the spinner and clears the
                                // loading flag.
                                ChatActivity.this.swipeRefresh.setRefreshing(false);
                                ChatActivity.this.isLoadingMessages = false;
                            }
                        }

                        @Override
                        public void onFailure(String module, int code, String msg) {
                            // On a first load a failure switches the banner to a selected retry
                            // message before hiding it.
                            if (isFirstLoad) {
                                ChatActivity.this.msgStatusView.setSelected(true);
                                ChatActivity.this.msgStatusView.setText(R.string.sc_toast_chat_message_retry);
                                ChatActivity.this.hideSyncStatus();
                            }
                            ChatActivity.this.swipeRefresh.setRefreshing(false);
                            ChatActivity.this.isLoadingMessages = false;
                        }
                    });
                } else {
                    MessageHistory.getMessageHistory(this, UserManager.getInstance().getCurrentUser().uid,
                            activityInfo.uid, lastQueryTime, new ChatMessageHelper.MessageListCallback() {
                                @Override
                                public void onMessagesLoaded(List<ChatMessageModel> list, boolean noMore) {
                                    ChatActivity.this.swipeRefresh.setRefreshing(false);
                                    ChatActivity.this.isLoadingMessages = false;
                                    if (!CollectionUtils.isEmpty(list)) {
                                        ChatActivity.this.lastQueryTime = list.get(list.size() - 1).sendTime;
                                        Collections.reverse(list);
                                        ChatActivity.this.addHistoryMessages(list);
                                    } else if (noMore) {
                                        ChatActivity.this.noMoreMessages = true;
                                    }
                                }
                            }, isFirstLoad);
                }
            } else if (ChatManager.getInstance().isLoggedIn()) {
                // Offline but logged in, the page comes from ChatManager's local history and is
                // filtered like a large roaming page.
                ChatManager.getInstance().loadLocalHistory(oldestMessage, new MessageCallback() {
                    @Override
                    public void onResult(Object result) {
                        if (isFirstLoad) {
                            ChatActivity.this.msgStatusView.setSelected(false);
                            ChatActivity.this.msgStatusView.setText(R.string.sc_sync_message_success);
                            ChatActivity.this.hideSyncStatus();
                        }
                        ChatActivity.this.swipeRefresh.setRefreshing(false);
                        ChatActivity.this.isLoadingMessages = false;
                        if (result != null) {
                            SensitiveWordFilter.filterChatMessages((List<ChatMessageModel>) result, '*', 1,
                                    new SensitiveWordFilter.SensitiveWordCallback() {
                                        @Override
                                        public void onChatMessagesFiltered(List<ChatMessageModel> filtered) {
                                            ChatActivity.this.addHistoryMessages(filtered);
                                        }

                                        @Override
                                        public void onTextFiltered(String text) {
                                        }

                                        @Override
                                        public void onMatchUsersFiltered(List<MatchUser> users) {
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onFailure(String module, int code, String msg) {
                        if (isFirstLoad) {
                            ChatActivity.this.msgStatusView.setSelected(true);
                            ChatActivity.this.msgStatusView.setText(R.string.sc_toast_chat_message_retry);
                            ChatActivity.this.hideSyncStatus();
                        }
                        ChatActivity.this.swipeRefresh.setRefreshing(false);
                        ChatActivity.this.isLoadingMessages = false;
                    }
                });
            } else {
                MessageHistory.getMessageHistory(this, UserManager.getInstance().getCurrentUser().uid,
                        activityInfo.uid, lastQueryTime, new ChatMessageHelper.MessageListCallback() {
                            @Override
                            public void onMessagesLoaded(List<ChatMessageModel> list, boolean noMore) {
                                ChatActivity.this.swipeRefresh.setRefreshing(false);
                                ChatActivity.this.isLoadingMessages = false;
                                if (!CollectionUtils.isEmpty(list)) {
                                    ChatActivity.this.lastQueryTime = list.get(list.size() - 1).sendTime;
                                    Collections.reverse(list);
                                    ChatActivity.this.addHistoryMessages(list);
                                } else if (noMore) {
                                    ChatActivity.this.noMoreMessages = true;
                                }
                            }
                        }, isFirstLoad);
            }
            return;
        }
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Makes the banner visible and slides it in from the top.
     */
    private void showSyncStatus() {
        msgStatusView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.sc_anim_top_slide_in);
        msgStatusView.startAnimation(animation);
    }

    private void hideSyncStatus() {
        // A banner that is already gone is left alone. Otherwise it slides out after a 1000 ms
        // start offset and is set to GONE at the end, unless the activity was destroyed meanwhile.
        if (msgStatusView.getVisibility() == View.GONE) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.sc_anim_top_slide_out);
        animation.setAnimationListener(new ViewAnimations.EmptyAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                if (AppUtils.isActivityDestroyed(ChatActivity.this)) {
                    return;
                }
                ChatActivity.this.msgStatusView.setVisibility(View.GONE);
            }
        });
        animation.setStartOffset(1000L);
        msgStatusView.startAnimation(animation);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults[0] == 0 is PackageManager.PERMISSION_GRANTED. Code 1 saves the pending
        // image, 8193 opens the gallery, 8194 opens the camera, and 8195 opens the voice call held
        // in pendingVoiceInvite.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                saveImage(imageToSave);
            }
        } else if (requestCode == 8193) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                openGallery();
            }
        } else if (requestCode == 8194) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                openCamera();
            }
        } else if (requestCode == 8195 && grantResults.length > 0 && grantResults[0] == 0 && pendingVoiceInvite != null) {
            openVoiceChat(pendingVoiceInvite);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A successful code 1 resyncs the partner. An empty result closes with type 2, and
        // otherwise applyMatchUser refreshes the screen.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                UserManager.getInstance().syncOtherUserStatus(activityInfo.uid, new UserManager.FriendListCallback() {
                    @Override
                    public void onFriendsLoaded(List<MatchUser> list) {
                        if (CollectionUtils.isEmpty(list)) {
                            ChatActivity.this.finishWithType(2);
                        } else {
                            ChatActivity.this.applyMatchUser(list.get(0));
                        }
                    }
                });
            }
        } else if (requestCode == 2) {
            // Code 2 is used by both openGallery and openCamera. need_crop defaults to true, which
            // routes through ImagePreviewActivity with code 3. Otherwise the image is sent
            // directly with the optional sticker id.
            if (resultCode == RESULT_OK && intent != null) {
                Uri data = intent.getData();
                boolean needCrop = intent.getBooleanExtra("need_crop", true);
                String stickerId = intent.getStringExtra("sticker_id");
                if (data != null) {
                    try {
                        String imagePath = AppUtils.getRealPathFromUri(this, data);
                        if (StringUtils.isEmpty(imagePath)) {
                            return;
                        }
                        if (needCrop) {
                            ImagePreviewActivity.ActivityBundleInfo info = new ImagePreviewActivity.ActivityBundleInfo();
                            info.imageUrl = imagePath;
                            ActivityLauncher.startActivityForResult(this, ImagePreviewActivity.class, info, 3);
                        } else {
                            sendImage(imagePath, stickerId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK && intent != null) {
                // Code 3 returns the path chosen in ImagePreviewActivity and sends it.
                sendPickedImage(intent.getStringExtra("extra_image_path"));
            }
        } else if (requestCode == 4) {
            // Code 4 is the game launched by openGame, and any result frees isGameOpening.
            isGameOpening = false;
            // The failure toast appears only on RESULT_OK when the intent is missing or carries
            // isCloseByUser false. The extra defaults to true, so an intent without it stays
            // silent.
            if (resultCode == RESULT_OK && (intent == null || !intent.getBooleanExtra("isCloseByUser", true))) {
                showLongToast(DisplayUtils.getString(this, R.string.sc_toast_game_connected_fail));
            }
        } else if (requestCode == 5) {
            if (resultCode == RESULT_OK && intent != null) {
                // Code 5 adds the returned chat_model message and saves it.
                filterAndAddMessage((ChatMessageModel) intent.getSerializableExtra("chat_model"), true, false);
            }
        } else if (requestCode == 6) {
            // Code 6 resolves the picked URI and opens ImagePreviewActivity with code 3.
            if (resultCode == RESULT_OK && intent != null) {
                String imagePath = AppUtils.getRealPathFromUri(this, intent.getData());
                if (!StringUtils.isEmpty(imagePath)) {
                    try {
                        LogUtils.d("ChatAdapter-->", "onActivityResult, imageUrl = " + imagePath);
                        ImagePreviewActivity.ActivityBundleInfo info = new ImagePreviewActivity.ActivityBundleInfo();
                        info.imageUrl = imagePath;
                        ActivityLauncher.startActivityForResult(this, ImagePreviewActivity.class, info, 3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 9 && resultCode == RESULT_OK && intent != null) {
            // Code 9 comes from the profile opened in showFriendProfile. click_type 4 opens the
            // unmatch reasons, and click_type 5 only logs a report click.
            int clickType = intent.getIntExtra("click_type", -1);
            if (clickType == 4) {
                showUnmatchMenu();
            } else if (clickType == 5) {
                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("state", String.valueOf(chatUser.getChatType()));
                eventMap.put("from", "report");
                ChallengeSdk.trackEventMap("chat_chat_user_click", eventMap);
            }
        }
    }

    private void sendPickedImage(String imagePath) {
        // A null sticker id marks an image that went through the preview step.
        sendImage(imagePath, null);
    }

    private void sendImage(String imagePath, String stickerId) {
        if (StringUtils.isEmpty(imagePath)) {
            return;
        }
        Bitmap bitmap = BitmapUtils.decodeSampled(imagePath.startsWith("content://")
                ? AppUtils.getRealPathFromUri(this, Uri.parse(imagePath)) : imagePath, 960, 960);
        String savedPath = FileUtils.saveBitmap(bitmap);
        // A failed save or an empty saved file sends nothing.
        if (!StringUtils.isEmpty(savedPath) && new File(savedPath).length() > 0L) {
            ChatMessageModel message = TimMessageConverter.buildImageMessage(savedPath, bitmap.getWidth(),
                    bitmap.getHeight(), activityInfo.uid);
            filterAndAddMessage(message, true, false);
            ChatMessageSender.sendMessage(message, chatUser.friendState);
            ChallengeSdk.trackEvent("social_chat_message_send");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is built here if initViews has not yet created it, then registered with
        // PushMessageHandler until onStop.
        if (messageListener == null) {
            initMessageReceiver();
        }
        PushMessageHandler.addListener(messageListener);
        UserManager.getInstance().setMessageRead(activityInfo.uid, false);
        // Returning from a game re-enables opening one.
        isGameOpening = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page-view event is sent on every resume with the chat type, source, match status and
        // new or old flag.
        pageEventParams.clear();
        pageEventParams.put("type", String.valueOf(chatUser.getChatType()));
        pageEventParams.put("from", activityInfo.fromEvent);
        pageEventParams.put("match_status", getMatchStatus(chatUser));
        pageEventParams.put("status", isNewChat ? "new" : "old");
        ChallengeSdk.trackEventMap("chat_page_pv", pageEventParams);
        // ChatManager is reset when the activity finishes and by clearChat. The conversation is
        // reopened if no partner is set there.
        if (chatUser != null && ChatManager.getInstance().getMatchUser() == null) {
            ChatManager.getInstance().openConversation(chatUser);
        }
        checkOnlineStatus();
        // The countdown stopped in onStop is resumed from expireTime. A past or unknown expiry
        // goes to requestExpirationTime instead.
        if (chatUser.isDatingLiveUser()) {
            LogUtils.d("ChatActivity", "requestExpirationTime, onResume, check status");
            if (chatUser.expireTime > 0L && chatUser.expireTime - TimeUtils.nowMillis() / 1000L > 0L) {
                remainingSeconds = chatUser.expireTime - TimeUtils.nowMillis() / 1000L;
                startCountDown();
            } else {
                requestExpirationTime();
            }
        }
        isGameOpening = false;
        // 返回聊天页时结束残留的游戏进程.
        ActivityManager activityManager = (ActivityManager) getSystemService("activity");
        // Only the first process with the hard-coded name is killed, and the method returns right
        // after. Process.killProcess only affects processes running under this app's uid.
        if (activityManager != null && !CollectionUtils.isEmpty(activityManager.getRunningAppProcesses())) {
            for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
                if ("sweetchat.localdatingtinder.meet:game".equals(info.processName)) {
                    android.os.Process.killProcess(info.pid);
                    LogUtils.d("UfotoGame", "kill process \uff01\uff01\uff01");
                    return;
                }
            }
        }
    }

    /**
     * friendState 1 reports "matching". State 2 reports "matching" when isOldCloseUser is true,
     * otherwise "matched". Every other state reports "matched".
     */
    public String getMatchStatus(MatchUser user) {
        if (user.friendState == 1) {
            return "matching";
        }
        if (user.friendState == 2) {
            return user.isOldCloseUser() ? "matching" : "matched";
        }
        return "matched";
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The newest message is stored as the partner's recent message every time the screen
        // pauses.
        if (!CollectionUtils.isEmpty(messages)) {
            UserManager.getInstance().updateRecentMessage(activityInfo.uid, messages.get(messages.size() - 1));
        }
        if (isFinishing()) {
            // ChatManager's conversation state is cleared only when the activity is really
            // finishing, not on a simple pause.
            ChatManager.getInstance().reset();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pushes are not delivered to this screen while it is stopped. The countdown is paused as
        // well, and onResume restarts it.
        PushMessageHandler.removeListener(messageListener);
        if (countDownRunnable != null) {
            handler.removeCallbacks(countDownRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dialogs are cancelled and the game and voice helpers released. The penfriend background
        // bitmap is recycled only if it still exists and is not already recycled.
        if (timeUpDialog != null) {
            timeUpDialog.cancel();
            timeUpDialog = null;
        }
        if (matchDialog != null) {
            matchDialog.cancel();
            matchDialog = null;
        }
        if (gameInviteManager != null) {
            gameInviteManager.unregisterListener();
        }
        if (voiceCallsHelper != null) {
            voiceCallsHelper.destroy();
        }
        if (penfriendBackground != null && !penfriendBackground.isRecycled()) {
            penfriendBackground.recycle();
            penfriendBackground = null;
        }
    }

    @Override
    public void onBackPressed() {
        // A visible voice fragment whose onKeyBackPressed returns false consumes the press. Next,
        // an open panel is collapsed. Then a pending game invite asks before leaving; leaving
        // cancels it, responds with 2 and closes with type 1.
        if (voiceChatFragment != null && voiceChatFragment.isVisible() && !voiceChatFragment.onKeyBackPressed()) {
            return;
        }
        if (emojiPanel.collapsePanel()) {
            return;
        }
        if (emojiPanel.hasPendingGameInvite()) {
            DialogUtils.showConfirmMessageDialog(this, DisplayUtils.getString(this, R.string.sc_dialog_game_invite_leave),
                    DisplayUtils.getString(this, R.string.sc_dialog_game_invite_leave_button_leave),
                    DisplayUtils.getString(this, R.string.sc_dialog_game_invite_leave_button_later),
                    new DialogUtils.ConfirmListener() {
                        @Override
                        public void onConfirmClick() {
                            ChatActivity.this.emojiPanel.cancelGameInvite();
                            ChatActivity.this.gameInviteManager.respondToInvite(
                                    ChatActivity.this.gameInviteManager.getGameId(), 2);
                            ChatActivity.this.finishWithType(1);
                        }

                        @Override
                        public void onCancelClick() {
                        }
                    }).show();
            return;
        }
        finishWithType(1);
    }

    /**
     * Created once; later calls only point it at the current chat user. For a voice-call match a ready invite (state 3, own
     * request) is built and the call opened at once. Without microphone permission the invite
     * waits in pendingVoiceInvite for request 8195.
     */
    public void initVoiceCallsHelper() {
        if (voiceCallsHelper != null) {
            voiceCallsHelper.setFriendUid(chatUser.uid);
            voiceCallsHelper.setChatUid(chatUser.uid);
        }
        if (voiceCallsHelper == null) {
            voiceCallsHelper = new VoiceCallsHelper(this, new VoiceCallsHelper.VoiceCallsHelperListener() {
                @Override
                public void onActionCallBack(boolean isSuccess, int action, int code) {
                    ChatActivity.this.dismissLoadingDialog();
                    if (!isSuccess) {
                        if (code == 4001 && action == 1) {
                            ChatActivity.this.showToast(DisplayUtils.getString(ChatActivity.this,
                                    R.string.sc_toast_game_please_close));
                        } else if ((code != 4002 || action != 3 && code != 4) && (code != 4003 || action != 3)
                                && action != 4) {
                            if (action == 2 && code == 4003) {
                                ChatActivity.this.addSystemMessageWithId(601,
                                        ChatActivity.this.getString(R.string.sc_dialog_voice_call_invitation_you_miss),
                                        ChatMessageSender.generateMessageId());
                            } else if (action == 2 && (code == 4008 || code == 4007 || code == 4006)) {
                                ChatActivity.this.addSystemMessageWithId(601,
                                        ChatActivity.this.getString(R.string.sc_dialog_voice_call_invitation_you_miss),
                                        ChatMessageSender.generateMessageId());
                            } else {
                                ChatActivity.this.showToast(DisplayUtils.getString(ChatActivity.this,
                                        R.string.sc_toast_game_please_wait));
                            }
                        }
                    }
                    ChatActivity.this.hideVoiceCallsFragment();
                }

                @Override
                public void refreshInvite(VoiceCallsInviteInfo info) {
                    if (ChatActivity.this.isFinishing()) {
                        return;
                    }
                    if (!info.isMyInvite) {
                        if (info.state == 4) {
                            ChatActivity.this.addSystemMessageWithId(601,
                                    ChatActivity.this.getString(R.string.sc_dialog_voice_call_invitation_you_decline),
                                    info.msgId);
                            ChatActivity.this.hideVoiceCallsFragment();
                        } else if (info.state == 5) {
                            ChatActivity.this.addSystemMessageWithId(601,
                                    ChatActivity.this.getString(R.string.sc_dialog_voice_call_invitation_you_miss),
                                    info.msgId);
                            ChatActivity.this.hideVoiceCallsFragment();
                        }
                    } else if (info.state == 4) {
                        ChatActivity.this.addSystemMessageWithId(601,
                                String.format(ChatActivity.this.getString(R.string.sc_text_voice_call_other_cancel),
                                        ChatActivity.this.chatUser.userName), info.msgId);
                        ChatActivity.this.hideVoiceCallsFragment();
                    } else if (info.state == 5) {
                        ChatActivity.this.addSystemMessageWithId(601,
                                String.format(ChatActivity.this.getString(R.string.sc_text_voice_call_xx_is_busy_try_again),
                                        ChatActivity.this.chatUser.userName), info.msgId);
                        ChatActivity.this.hideVoiceCallsFragment();
                    }
                    if (info.state == 8) {
                        // State 8 adds a duration notice. Voice-call matches get system type 602.
                        // Other chats get a text message built with constructor value 11 for the
                        // user's own request or 10 otherwise, with the avatar chosen the same way.
                        if (ChatActivity.this.activityInfo.isVoiceCallMatch) {
                            ChatActivity.this.addSystemMessageWithId(602,
                                    String.format(ChatActivity.this.getString(R.string.sc_text_voice_call_duration),
                                            ChatTimeUtils.formatDuration(info.connectTime)), info.msgId);
                        } else {
                            ChatMessageModel message = new ChatMessageModel(info.isMyRequest ? 11 : 10);
                            message.msgId = info.msgId;
                            message.fromUid = UserManager.getInstance().getCurrentUser().uid;
                            message.toUid = ChatActivity.this.chatUser.uid;
                            message.msgType = 1;
                            ChatMsgText text = new ChatMsgText();
                            message.body = String.format(ChatActivity.this.getString(R.string.sc_text_voice_call_duration),
                                    ChatTimeUtils.formatDuration(info.connectTime));
                            text.mContent = message.body;
                            message.mChatMsg = text;
                            message.imageUrl = info.isMyRequest ? UserManager.getInstance().getCurrentUser().headImg
                                    : ChatActivity.this.chatUser.getHeadImageUrl();
                            ChatActivity.this.filterAndAddMessage(message, true, false);
                        }
                        ChatActivity.this.hideVoiceCallsFragment();
                    } else if (info.state == 1) {
                        if (info.isMyInvite) {
                            ChatActivity.this.dismissLoadingDialog();
                        }
                        // State 1 opens the call only with the microphone permission. Otherwise
                        // the invite is kept for the 8195 permission result.
                        if (!PermissionHelper.checkAndRequest(ChatActivity.this, "android.permission.RECORD_AUDIO", 8195)) {
                            ChatActivity.this.pendingVoiceInvite = info;
                            ToastUtils.showShort(ChatActivity.this, R.string.toast_request_permission);
                            return;
                        }
                        ChatActivity.this.openVoiceChat(info);
                    } else if (info.state == 3) {
                        if (ChatActivity.this.voiceChatFragment != null) {
                            ChatActivity.this.voiceChatFragment.setVoiceChatInfo(info);
                        }
                    } else if (info.state == 2) {
                        // State 2 adds the user's own cancel text or the partner-cancel text with
                        // the partner's name.
                        ChatActivity.this.addSystemMessageWithId(601,
                                info.isMyRequest ? ChatActivity.this.getString(R.string.sc_text_voice_call_you_cancel)
                                        : String.format(ChatActivity.this.getString(
                                                R.string.sc_dialog_voice_call_invitation_xxx_cancel),
                                        ChatActivity.this.chatUser.userName), info.msgId);
                        ChatActivity.this.hideVoiceCallsFragment();
                    }
                }

                @Override
                public void exceptionClose() {
                    ChatActivity.this.hideVoiceCallsFragment();
                }

                @Override
                public void onReceiveDatingMessage() {
                }

                @Override
                public void onStartVoiceCalls(VoiceCallsInviteInfo info) {
                }
            });
            voiceCallsHelper.setFriendUid(chatUser.uid);
            voiceCallsHelper.setChatUid(chatUser.uid);
            if (activityInfo.isVoiceCallMatch) {
                VoiceCallsInviteInfo info = new VoiceCallsInviteInfo();
                info.isMyRequest = true;
                info.isMyInvite = true;
                info.roomId = activityInfo.roomId;
                info.state = 3;
                info.userId = UserManager.getInstance().getCurrentUser().uid;
                info.friendId = chatUser.uid;
                info.inviteTime = TimeUtils.nowMillis() / 1000L;
                // Example: an invite at 1,000,000 s expires at 1,086,400 s.
                info.expiredTime = TimeUtils.nowMillis() / 1000L + 86400L;
                info.isMatchUser = true;
                voiceCallsHelper.setInviteInfo(info);
                if (!PermissionHelper.checkAndRequest(this, "android.permission.RECORD_AUDIO", 8195)) {
                    pendingVoiceInvite = info;
                    ToastUtils.showShort(this, R.string.toast_request_permission);
                    return;
                }
                openVoiceChat(info);
            }
        }
    }

    private void hideVoiceCallsFragment() {
        // Only a visible fragment is closed and hidden. commitAllowingStateLoss avoids the
        // exception a plain commit throws after state is saved, since invite callbacks can arrive
        // at any time.
        if (voiceChatFragment != null && voiceChatFragment.isVisible()) {
            voiceChatFragment.close();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(voiceChatFragment);
            transaction.commitAllowingStateLoss();
            titleBar.setVisibility(View.VISIBLE);
            findViewById(R.id.fl_voice_chat).setVisibility(View.GONE);
            LogUtils.d("ChatActivity", "hideVoiceCallsFragment");
        }
    }

    private void showVoiceCallsFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A hidden fragment that is already added is shown again. Otherwise it is added to
        // fl_voice_chat. The title bar stays hidden while the call container is visible.
        if (voiceChatFragment != null && voiceChatFragment.isHidden() && voiceChatFragment.isAdded()) {
            LogUtils.d("ChatActivity", "showVoiceCallsFragment");
            transaction.show(voiceChatFragment);
            transaction.commitAllowingStateLoss();
        } else {
            LogUtils.d("ChatActivity", "addVoiceCallsFragment");
            transaction.add(R.id.fl_voice_chat, voiceChatFragment);
            transaction.commitAllowingStateLoss();
        }
        titleBar.setVisibility(View.GONE);
        findViewById(R.id.fl_voice_chat).setVisibility(View.VISIBLE);
    }

    public void setGiftEnabled(boolean enabled) {
        // Gifts need the server switch and either the snap or the default package.
        boolean giftEnabled = enabled && (PackageHelper.isSnapPackage() || PackageHelper.isDefaultPackage());
        emojiPanel.setGiftEnabled(giftEnabled);
        // The guide is shown at most once, never on voice-call matches. It is posted to titleView,
        // and the flag is cleared right away, before the post runs.
        if (ChallengePrefs.shouldShowGiftGuide(this) && !activityInfo.isVoiceCallMatch) {
            final GiftGuideDialog guideDialog = new GiftGuideDialog(this);
            if (isFinishing()) {
                return;
            }
            titleView.post(new Runnable() {
                @Override
                public void run() {
                    if (ChatActivity.this.isFinishing()) {
                        return;
                    }
                    guideDialog.show();
                }
            });
            ChallengePrefs.setShowGiftGuide(this, false);
        }
    }

    private void setVoiceEnabled(boolean enabled) {
        boolean voiceEnabled = enabled && (PackageHelper.isSnapPackage() || PackageHelper.isDefaultPackage());
        emojiPanel.setVoiceEnabled(voiceEnabled);
    }

    public void setGameEnabled(boolean enabled) {
        // Games need the server switch and the default package; the voice check also accepts the
        // snap package.
        boolean gameEnabled = enabled && PackageHelper.isDefaultPackage();
        emojiPanel.setGameEnabled(gameEnabled);
        if (gameEnabled) {
            // The manager is created once. Its listener and the panel's game action callback are
            // wired here, and the current invite is fetched for the partner.
            if (gameInviteManager == null) {
                gameInviteManager = new GameInviteManager(this, new GameInviteManager.InviteCallback() {
                    @Override
                    public void onRequestResult(boolean isSuccess, int action, int code) {
                        // Failure handling: 4001 on action 1 toasts please-close. 4002 on actions
                        // 3 or 4 adds the cancel notice, and 4003 on action 3 the expire notice.
                        // Other failures on action 4 stay silent. Action 2 with 4003 only logs,
                        // with 4008 it clears the invite, and everything else clears it and toasts
                        // please-wait.
                        if (!isSuccess) {
                            if (code == 4001 && action == 1) {
                                ChatActivity.this.showToast(DisplayUtils.getString(ChatActivity.this,
                                        R.string.sc_toast_game_please_close));
                            } else if (code == 4002 && (action == 3 || action == 4)) {
                                ChatActivity.this.addSystemMessage(803,
                                        DisplayUtils.getString(ChatActivity.this, R.string.sc_text_game_cancel_invitation));
                            } else if (code == 4003 && action == 3) {
                                ChatActivity.this.addSystemMessage(803,
                                        DisplayUtils.getString(ChatActivity.this, R.string.sc_text_game_invitation_expire));
                            } else if (action != 4) {
                                if (action == 2 && code == 4003) {
                                    LogUtils.d("UfotoGame", "invite already invalid");
                                } else if (action == 2 && code == 4008) {
                                    LogUtils.d("UfotoGame", "invite already invalid");
                                    ChatActivity.this.gameInviteManager.inviteInfo = null;
                                    ChatActivity.this.emojiPanel.cancelGameInvite();
                                } else {
                                    ChatActivity.this.emojiPanel.setGameInvite((GameInviteInfo) null);
                                    ChatActivity.this.showToast(DisplayUtils.getString(ChatActivity.this,
                                            R.string.sc_toast_game_please_wait));
                                }
                            }
                        }
                    }

                    @Override
                    public void onGameStart(GameInviteInfo info) {
                        ChatActivity.this.emojiPanel.setGameInvite(info);
                        ChatActivity.this.openGame(info);
                    }

                    @Override
                    public void onInviteChanged(GameInviteInfo info) {
                        // A null invite clears the panel. For the partner's invite, state 2 adds
                        // the cancel notice and state 4 the decline notice, and the panel then
                        // shows the invite.
                        if (info == null) {
                            ChatActivity.this.emojiPanel.setGameInvite((GameInviteInfo) null);
                            return;
                        }
                        if (!info.isMyInvite) {
                            if (info.state == 2) {
                                ChatActivity.this.addSystemMessage(803,
                                        DisplayUtils.getString(ChatActivity.this, R.string.sc_text_game_cancel_invitation));
                            } else if (info.state == 4) {
                                ChatActivity.this.addSystemMessage(803,
                                        DisplayUtils.getString(ChatActivity.this, R.string.sc_text_game_decline_invitation));
                            }
                        }
                        ChatActivity.this.emojiPanel.setGameInvite(info);
                    }
                });
                gameInviteManager.setTargetUid(chatUser.uid);
                emojiPanel.setGameActionListener(new ChatActionCallback() {
                    @Override
                    public void onPlayClick(String inviteId) {
                        // handleInvite action codes wired here: 1 play, 2 cancel, 3 accept, 4
                        // refuse.
                        ChatActivity.this.gameInviteManager.respondToInvite(inviteId, 1);
                    }

                    @Override
                    public void onCancelClick(String inviteId) {
                        ChatActivity.this.gameInviteManager.respondToInvite(inviteId, 2);
                    }

                    @Override
                    public void onAcceptClick(String inviteId) {
                        ChatActivity.this.gameInviteManager.respondToInvite(inviteId, 3);
                    }

                    @Override
                    public void onRefuseClick(String inviteId) {
                        ChatActivity.this.gameInviteManager.respondToInvite(inviteId, 4);
                    }

                    @Override
                    public void onRetry() {
                        // The retry notice uses the user's own invitation-expired text when the
                        // panel says the invite was theirs.
                        String text = DisplayUtils.getString(ChatActivity.this,
                                ChatActivity.this.emojiPanel.isMyGameInvite ? R.string.sc_text_game_your_invitation_expire
                                        : R.string.sc_text_game_invitation_expire);
                        ChatActivity.this.addSystemMessage(803, text);
                    }
                });
                gameInviteManager.fetchGameInvite(chatUser.uid);
            }
            // The game card is shown unless the partner isDisable(), when ChallengePrefs asks for
            // it or a gameType was passed at launch, and the list then scrolls to the end.
            if (!chatUser.isDisable() && (ChallengePrefs.shouldShowGameCard(this)
                    || !StringUtils.isEmpty(activityInfo.gameType))) {
                emojiPanel.showGameCard(activityInfo.gameType);
                ChallengeSdk.trackEventWithExtras("chat_chat_game_card_pv", "page", "init");
                scrollToEnd();
            }
        }
    }

    private void addSystemMessage(int msgType, String body) {
        // A fresh id from ChatMessageSender is used, so each notice is distinct for the duplicate
        // check in addMessage.
        addSystemMessageWithId(msgType, body, ChatMessageSender.generateMessageId());
    }

    private void addSystemMessageWithId(int msgType, String body, String msgId) {
        // A local notice with constructor value 4, timestamped now. An empty msgId keeps whatever
        // id the constructor set. It is shown and saved.
        ChatMessageModel message = new ChatMessageModel(4);
        message.msgType = msgType;
        message.body = body;
        if (!TextUtils.isEmpty(msgId)) {
            message.msgId = msgId;
        }
        message.sendTime = TimeUtils.nowMillis() / 1000L;
        filterAndAddMessage(message, true, false);
    }

    private void openGame(GameInviteInfo info) {
        // Reentry is blocked until the game result or onStart clears the flag. The game opens in a
        // new task through the "chat/game" route with request code 4, and the extras carry the
        // ids, room, language, game type, token and chat type.
        if (isGameOpening) {
            return;
        }
        Locale locale = getResources().getConfiguration().locale;
        isGameOpening = true;
        LogUtils.d("UfotoGame", "open game from chat");
        Router.getInstance().build("chat/game").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("myUid", UserManager.getInstance().getCurrentUser().uid).putExtra("friendUid", chatUser.uid)
                .putExtra("roomId", info.roomId).putExtra("language", locale.getLanguage())
                .putExtra("gameType", info.gameId).putExtra("openChat", false)
                .putExtra("isBate", BuildUtils.isBeta())
                .putExtra("token", UserManager.getInstance().getCurrentUser().token)
                .putExtra("friendType", chatUser.getChatType())
                .exec(this, 4);
    }

    private void openVoiceChat(VoiceCallsInviteInfo info) {
        // The fragment and its arguments are built once. Later invites only update it through
        // setVoiceChatInfo before it is shown.
        if (voiceChatFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("CHAT_USER_KEY", chatUser);
            bundle.putString("myUid", UserManager.getInstance().getCurrentUser().uid);
            bundle.putString("friendUid", chatUser.uid);
            bundle.putString("roomId", info.roomId);
            bundle.putString("token", UserManager.getInstance().getCurrentUser().token);
            bundle.putSerializable("VOICE_CALLS_INVITE_INFO", info);
            bundle.putInt("friendType", chatUser.getChatType());
            voiceChatFragment = new VoiceChatFragment();
            voiceChatFragment.setArguments(bundle);
            voiceChatFragment.setListener(new VoiceChatFragment.OnVoiceCallsFragmentListener() {
                // The fragment's buttons map to helper actions: accept 3, cancel 2, refuse 4,
                // dropped 8 (after a toast), and timeout 5, which is sent only for the user's own
                // invite.
                @Override
                public void onAccept() {
                    ChatActivity.this.voiceCallsHelper.requestVoiceCallsInvite(3);
                }

                @Override
                public void onCancel() {
                    ChatActivity.this.voiceCallsHelper.requestVoiceCallsInvite(2);
                }

                @Override
                public void onRefuse() {
                    ChatActivity.this.voiceCallsHelper.requestVoiceCallsInvite(4);
                }

                @Override
                public void onDropped() {
                    ChatActivity.this.showToast(ChatActivity.this.getString(R.string.sc_toast_voice_call_ended));
                    ChatActivity.this.voiceCallsHelper.requestVoiceCallsInvite(8);
                }

                @Override
                public void onTimeout() {
                    if (ChatActivity.this.voiceCallsHelper.mIsMyInvite) {
                        ChatActivity.this.voiceCallsHelper.requestVoiceCallsInvite(5);
                    }
                }
            });
        } else {
            voiceChatFragment.setVoiceChatInfo(info);
        }
        showVoiceCallsFragment();
    }

    private void openMyProfile() {
        ChallengeRouter.openUserProfile(this, UserManager.getInstance().getCurrentUser().uid,
                UserManager.getInstance().getCurrentUser().userName, UserManager.getInstance().getCurrentUser().headImg,
                UserManager.getInstance().getCurrentUser().subType, "show_matcher_profile_from_chat");
    }

    private void handleTokenInvalid() {
        // For isSnapPackage it logs in again silently. Success re-requests the expiry and the
        // feature switches, while an error or cancel closes the screen. Other packages open the
        // login screen with argument 1.
        if (PackageHelper.isSnapPackage()) {
            showToast(DisplayUtils.getString(this, R.string.text_token_invalid));
            LoginManager2.autoLogin(this, new LoginCallback() {
                @Override
                public void onLoginSuccess(LoginResultModel result, boolean isNewUser) {
                    UserManager.getInstance().onLogin(result);
                    ChatActivity.this.requestExpirationTime();
                    ChatActivity.this.requestChatSwitch();
                }

                @Override
                public void onError(int code, String msg) {
                    ChatActivity.this.finish();
                }

                @Override
                public void onCancel() {
                    ChatActivity.this.finish();
                }

                @Override
                public void onUserInfo(UserInfoFromThirdPart userInfo) {
                }
            }, PackageHelper.detectPackageType());
        } else {
            showToast(DisplayUtils.getString(this, R.string.text_token_invalid));
            ChallengeSdk.openLoginActivity(this, 1);
        }
    }

    private void showFriendProfile() {
        // Dating users get a photo tip dialog instead of a profile. Their avatar is loaded at 100
        // × 100 when present and the activity is alive, and a placeholder image is used otherwise
        // or when loading fails.
        if (chatUser.isDatingUser()) {
            if (!StringUtils.isEmpty(chatUser.headImg) && !AppUtils.isActivityDestroyed(this)) {
                GlideBitmapLoader.of((Context) this).setUrl(chatUser.headImg).setScale(BitmapServerUtil.Scale.C_100_100)
                        .setCallback(new GlideBitmapLoader.LoadCallback() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, String url) {
                                // The loaded URL is compared with the current avatar, so a late
                                // load for a replaced partner shows nothing.
                                if (url.equals(ChatActivity.this.chatUser.headImg)) {
                                    String content = String.format(ChatActivity.this.getString(
                                            R.string.sc_dialog_wink_chat_photo_content_profile), EmojiUtils.getEmoji(128536));
                                    DialogUtils.showWinkPhotoTipsBitmap(ChatActivity.this,
                                            ChatActivity.this.getString(R.string.sc_dialog_wink_chat_photo_title_see_photo),
                                            content, bitmap, ChatActivity.this.chatUser.userName,
                                            ChatActivity.this.getString(R.string.sc_dialog_wink_chat_photo_button_got_it),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                }
                            }

                            @Override
                            public void onLoadFailed() {
                                String content = String.format(ChatActivity.this.getString(
                                        R.string.sc_dialog_wink_chat_photo_content_profile), EmojiUtils.getEmoji(128536));
                                DialogUtils.showWinkPhotoTips(ChatActivity.this,
                                        ChatActivity.this.getString(R.string.sc_dialog_wink_chat_photo_title_see_photo),
                                        content, R.drawable.sc_image_default_place_hold_100,
                                        ChatActivity.this.chatUser.userName,
                                        ChatActivity.this.getString(R.string.sc_dialog_wink_chat_photo_button_got_it),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                            }
                        }).load();
            } else {
                String content = String.format(getString(R.string.sc_dialog_wink_chat_photo_content_profile),
                        EmojiUtils.getEmoji(128536));
                DialogUtils.showWinkPhotoTips(this, getString(R.string.sc_dialog_wink_chat_photo_title_see_photo),
                        content, R.drawable.sc_image_default_place_hold_100, chatUser.userName,
                        getString(R.string.sc_dialog_wink_chat_photo_button_got_it),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            }
            return;
        }
        // Partners missing from the friend cache fall back to the launch data. The profile opens
        // with request code 9, whose result is handled in onActivityResult.
        MatchUser user = UserManager.getInstance().getFriend(activityInfo.uid);
        if (user == null) {
            user = new MatchUser();
            user.uid = activityInfo.uid;
            user.headImg = activityInfo.headImage;
            user.userName = activityInfo.userName;
        }
        ChallengeRouter.openUserProfile(this, user.uid, user.userName, user.headImg, user.subType,
                "show_matcher_profile_from_chat", 9);
    }

    private void reportUser() {
        DialogUtils.showReportDialog(this, activityInfo.uid, 2);
    }

    private void onMessageReceived(ChatMessageModel model) {
        if (chatUser != null) {
            model.imageUrl = chatUser.getHeadImageUrl();
        } else {
            model.imageUrl = BitmapServerUtil.getUrl(chatUser.getHeadImageUrl(), BitmapServerUtil.Scale.C_100_100,
                    BitmapServerUtil.Type.WEBP);
        }
        // Only a message from the launch uid is shown, and only while resumed. An entry already
        // marked 6 that equals it is skipped. Otherwise it is shown without saving and then marked
        // 6. When the screen is not resumed, the message is only marked 5 and not added here.
        if (model.fromUid.equals(activityInfo.uid) && resumed) {
            for (ChatMessageModel message : messages) {
                if (message.type == 6 && message.equals(model)) {
                    return;
                }
            }
            filterAndAddMessage(model, false, false);
            model.type = 6;
            // A 905 body is parsed as a GiftBean and played unless a gift animation is already
            // running. Activity gifts show their coupon 500 ms after playback finishes, and parse
            // errors are printed and ignored.
            if (model.msgType == 905) {
                try {
                    final GiftBean gift = JsonUtils.fromJson(model.body, GiftBean.class);
                    if (gift != null && !GiftEventBus.getInstance().isPlaying()) {
                        GiftEventBus.getInstance().setListener(new GiftEventBus.GiftEventListener() {
                            @Override
                            public void onFinished() {
                                if (gift.isActivityGift()) {
                                    DisplayUtils.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ChatActivity.this.showLotteryCode(gift.coupon);
                                        }
                                    }, 500L);
                                }
                            }
                        });
                        GiftHelper.showGift(this, gift, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            model.type = 5;
        }
    }

    private void showLotteryCode(String code) {
        // The dialog is reused. Nothing is shown or logged while the activity is finishing.
        if (lotteryDialog == null) {
            lotteryDialog = new LotteryGiftDialog(this);
        }
        if (!isFinishing()) {
            ChallengeSdk.trackEventWithExtras("lottery_code_show", "from", "chat_receive_gift");
            lotteryDialog.showCoupon(code);
        }
    }

    /**
     * Drops a model equal to one already listed. Otherwise it appends and scrolls to the end, or
     * inserts at index 0 and scrolls to the top, and saves the message when asked.
     */
    private void addMessage(ChatMessageModel model, boolean save, boolean insertAtTop) {
        for (ChatMessageModel message : messages) {
            if (message.equals(model)) {
                return;
            }
        }
        // 与上一条消息间隔超过 10 分钟时插入时间提示.
        if (messages.size() > 1 && Math.abs(model.sendTime - messages.get(messages.size() - 1).sendTime) > 600L
                && model.sendTime > 0L && model.sendTime < System.currentTimeMillis() / 1000L) {
            // A time tip needs more than one existing item, a positive sendTime that is not in the
            // future and is more than 600 s from the last item, and appending rather than
            // inserting at the top. Example: last at 10,000 and new at 10,700 gives 700, so a tip
            // with body "10700" is added.
            ChatMessageModel timeTip = new ChatMessageModel(7);
            timeTip.body = String.valueOf(model.sendTime);
            LogUtils.d("addTimeOverTips", "addMessage:" + timeTip.body);
            timeTip.msgType = -1;
            if (!insertAtTop) {
                messages.add(timeTip);
                adapter.notifyItemInserted(messages.size() - 1);
            }
        }
        if (insertAtTop) {
            messages.add(0, model);
            adapter.notifyItemInserted(0);
            scrollToTop();
        } else {
            messages.add(model);
            adapter.notifyItemInserted(messages.size() - 1);
            scrollToEnd();
        }
        if (save) {
            // Without a logged-in user the message stays on screen but is not saved.
            if (UserManager.getInstance().getCurrentUser() == null) {
                return;
            }
            ChatMessageHelper.saveMessage(UserManager.getInstance().getCurrentUser().uid, chatUser.uid, model);
        }
    }

    /**
     * Null is ignored. A text message whose mHasSensitiveWords is -1 reaches addMessage only from
     * the filter callback; every other message is added directly with the same arguments.
     */
    private void filterAndAddMessage(final ChatMessageModel model, final boolean save, final boolean insertAtTop) {
        if (model == null) {
            return;
        }
        if (model.msgType == 1 && model.mChatMsg instanceof ChatMsgText
                && ((ChatMsgText) model.mChatMsg).mHasSensitiveWords == -1) {
            SensitiveWordFilter.filterText(((ChatMsgText) model.mChatMsg).mContent, '*', 1,
                    new SensitiveWordFilter.SensitiveWordCallback() {
                        @Override
                        public void onTextFiltered(String mContent) {
                            ChatMsgText mChatMsg = (ChatMsgText) model.mChatMsg;
                            // A changed text means words were masked. If the filter left it
                            // unchanged but the text holds a web address, the whole text
                            // becomes six asterisks. Either way the flag becomes 1.
                            if (!mChatMsg.mContent.equals(mContent)) {
                                mChatMsg.mContent = mContent;
                                mChatMsg.mHasSensitiveWords = 1;
                            } else if (EmojiUtils.containsLink(mContent)) {
                                mChatMsg.mContent = "******";
                                mChatMsg.mHasSensitiveWords = 1;
                            }
                            ChatActivity.this.addMessage(model, save, insertAtTop);
                        }

                        @Override
                        public void onChatMessagesFiltered(List<ChatMessageModel> list) {
                        }

                        @Override
                        public void onMatchUsersFiltered(List<MatchUser> list) {
                        }
                    });
        } else {
            addMessage(model, save, insertAtTop);
        }
    }

    private void openGallery() {
        // On API 23 and above, a missing storage permission is requested with code 8193. The
        // picker result returns under request code 2.
        if (Build.VERSION.SDK_INT >= 23
                && !PermissionHelper.checkAndRequest(this, "android.permission.WRITE_EXTERNAL_STORAGE", 8193)) {
            showToast(R.string.toast_request_permission);
            return;
        }
        AppUtils.pickImage(this, 2);
    }

    private void unmatchWithReason(final String reason) {
        // Sends the reason and the current friendState. Success removes the friend and finishes
        // with RESULT_OK. Account errors re-authenticate, and other codes or failures offer a
        // retry with the same reason.
        String apiName = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/friends/%s/unmatch/%s",
                UserManager.getInstance().getCurrentUser().uid, activityInfo.uid));
        HashMap<String, Object> params = new HashMap<>();
        params.put("cancelReason", reason);
        params.put("friendType", chatUser.friendState);
        ServerApiFactory.getApi()
                .unmatchFriend(UserManager.getInstance().getCurrentUser().uid, activityInfo.uid, params,
                        UserManager.getInstance().getCurrentUser().uid, apiName)
                .enqueue(new ResponseCallback<BaseResponseModel<String>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<String> response) {
                        if (ChatActivity.this.isFinishing()) {
                            return;
                        }
                        UserManager.getInstance().removeFriend(ChatActivity.this.activityInfo.uid);
                        ChatActivity.this.finishWithResult();
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<String> response) {
                        if (ChatActivity.this.isFinishing()) {
                            return;
                        }
                        if (isAccountException(response.code)) {
                            ChatActivity.this.handleTokenInvalid();
                            return;
                        }
                        DialogUtils.showConfirmDialog(ChatActivity.this,
                                DisplayUtils.getString(ChatActivity.this, R.string.toast_network_error_and_retry),
                                DisplayUtils.getString(ChatActivity.this, R.string.text_dialog_cancel),
                                DisplayUtils.getString(ChatActivity.this, R.string.text_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ChatActivity.this.unmatchWithReason(reason);
                                    }
                                });
                    }

                    @Override
                    protected void onFail(int code, String msg) {
                        if (ChatActivity.this.isFinishing()) {
                            return;
                        }
                        DialogUtils.showConfirmDialog(ChatActivity.this,
                                DisplayUtils.getString(ChatActivity.this, R.string.toast_network_error_and_retry),
                                DisplayUtils.getString(ChatActivity.this, R.string.text_dialog_cancel),
                                DisplayUtils.getString(ChatActivity.this, R.string.text_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ChatActivity.this.unmatchWithReason(reason);
                                    }
                                });
                    }
                });
    }

    /**
     * Merges one page into messages. The page is cleaned, de-duplicated, sorted by sendTime and
     * prepended. A 904 entry is moved to index 0, and the list scrolls using refreshOffset.
     */
    private void addHistoryMessages(List<ChatMessageModel> list) {
        if (CollectionUtils.isEmpty(list)) {
            // A null or empty page clears the whole list, which clearChat relies on.
            LogUtils.d("UfotoMessage", "=========clear list=========");
            messages.clear();
            adapter.notifyDataSetChanged();
            return;
        }
        List<ChatMessageModel> newMessages = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ChatMessageModel model = list.get(i);
            // Items that are not received and have a non-zero type take the current user's avatar.
            // Received items and type-0 items take the partner's avatar.
            if (!model.isReceiveMessage() && model.type != 0) {
                if (model.isSendMessage()) {
                    model.imageUrl = UserManager.getInstance().getCurrentUser() == null ? ""
                            : UserManager.getInstance().getCurrentUser().headImg;
                    // A type-1 own message more than 15 s old is shown as type 3. Example:
                    // sendTime 1,000 seen at 1,020 gives 20, which is over 15.
                    if (model.type == 1 && TimeUtils.nowMillis() / 1000L - model.sendTime > 15L) {
                        model.type = 3;
                    }
                }
            } else {
                model.imageUrl = chatUser.headImg;
            }
            // Type-0 items other than 904, and 704 items sent by the current user, are deleted
            // from storage and not shown.
            if (model.type == 0 && model.msgType != 904) {
                deleteMessage(model);
            } else if (model.msgType != 704 || !model.fromUid.equals(UserManager.getInstance().getCurrentUser().uid)) {
                boolean exists = false;
                // When a page item equals one already shown, only its masked text is copied over,
                // and the item is not added again.
                for (int j = 0; j < messages.size(); j++) {
                    if (!model.equals(messages.get(j))) {
                        continue;
                    }
                    if (model.mChatMsg instanceof ChatMsgText) {
                        ChatMsgText mChatMsg = (ChatMsgText) model.mChatMsg;
                        if (mChatMsg.mHasSensitiveWords == 1) {
                            messages.get(j).mChatMsg = mChatMsg;
                        }
                    }
                    exists = true;
                    break;
                }
                for (int j = 0; j < newMessages.size(); j++) {
                    if (!model.equals(newMessages.get(j))) {
                        continue;
                    }
                    // For duplicates within the page, if either copy is deleted the kept copy is
                    // marked deleted and removed below. Otherwise only masked text is carried
                    // over.
                    if (!model.isDelete() && !newMessages.get(j).isDelete()) {
                        if (model.mChatMsg instanceof ChatMsgText) {
                            ChatMsgText mChatMsg = (ChatMsgText) model.mChatMsg;
                            if (mChatMsg.mHasSensitiveWords == 1) {
                                newMessages.get(j).mChatMsg = mChatMsg;
                            }
                        }
                    } else {
                        newMessages.get(j).isDelete = 1;
                    }
                    exists = true;
                    break;
                }
                if (!exists) {
                    newMessages.add(model);
                }
            } else {
                deleteMessage(model);
            }
        }
        Iterator<ChatMessageModel> iterator = newMessages.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isDelete()) {
                iterator.remove();
            }
        }
        // The anchor is taken from the page's incoming order before sorting, skipping a leading
        // 904, and only when the page has more than one item.
        if (newMessages.size() > 1) {
            if (newMessages.get(0).msgType == 904) {
                oldestMessage = newMessages.get(1);
            } else {
                oldestMessage = newMessages.get(0);
            }
        }
        sortMessages(newMessages);
        messages.addAll(0, newMessages);
        // 自我介绍卡片始终置顶.
        ChatMessageModel introduction = null;
        // Scans the whole list. Any text item lets the panel know text exists. Every 904 item is
        // removed, and only the last one found is put back at index 0.
        Iterator<ChatMessageModel> messageIterator = messages.iterator();
        while (messageIterator.hasNext()) {
            ChatMessageModel message = messageIterator.next();
            if (message.msgType == 1) {
                emojiPanel.markTextMessageExists();
            }
            if (message.msgType == 904) {
                messageIterator.remove();
                introduction = message;
            }
        }
        if (introduction != null) {
            messages.add(0, introduction);
        }
        adapter.setMessages(messages);
        LogUtils.d("UfotoMessage", "=========result : show=========");
        ChatTimeUtils.logMessages(messages);
        LogUtils.d("UfotoMessage", "=========result : show======end===");
        if (!CollectionUtils.isEmpty(messages)) {
            LogUtils.d("scrollToPosition", messages.size() - refreshOffset - 1);
            // On a first load refreshOffset is 0, so this lands on the last item.
            layoutManager.scrollToPosition(messages.size() - refreshOffset - 1);
        }
    }

    /**
     * Sorts ascending by sendTime. Collections.sort is stable, so equal times keep their incoming
     * order.
     */
    private void sortMessages(List<ChatMessageModel> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        Collections.sort(list, new Comparator<ChatMessageModel>() {
            @Override
            public int compare(ChatMessageModel first, ChatMessageModel second) {
                return (int) (first.sendTime - second.sendTime);
            }
        });
    }

    /**
     * 确认 删除聊天消息记录框.
     */
    public void confirmDeleteMessage(final ChatMessageModel model) {
        // Deletion happens only through the confirm button, which also toasts success. Cancel and
        // dismiss do nothing.
        DialogUtils.showConfirmDialogFull(this, getString(R.string.sc_dialog_chat_message_delete),
                getString(R.string.sc_dialog_chat_message_delete_this_message),
                getString(R.string.sc_dialog_chat_message_delete_button_cancel),
                getString(R.string.sc_dialog_chat_message_delete_button_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChatActivity.this.deleteMessage(model);
                        ChatActivity.this.showToast(R.string.sc_toast_chat_message_successfully_deleted);
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
    }

    public void deleteMessage(ChatMessageModel model) {
        // Removes the message from ChatManager and local storage and marks it deleted. The adapter
        // is asked to drop it from the screen.
        ChatManager.getInstance().deleteMessage(model);
        model.isDelete = 1;
        ChatMessageHelper.removeMessage(UserManager.getInstance().getCurrentUser().uid, chatUser.uid, model);
        adapter.removeMessage(model);
    }

    /**
     * 展示清空所有聊天信息框.
     */
    public void confirmClearChat() {
        // Logs the clear click. Only the confirm button runs clearChat and toasts success.
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("state", String.valueOf(chatUser.getChatType()));
        eventMap.put("from", "clear");
        ChallengeSdk.trackEventMap("chat_chat_user_click", eventMap);
        DialogUtils.showConfirmDialogFull(this, getString(R.string.sc_dialog_chat_message_delete_all),
                getString(R.string.sc_dialog_chat_message_delete_all_all_message_will),
                getString(R.string.sc_dialog_chat_message_delete_all_button_cancel),
                getString(R.string.sc_dialog_chat_message_delete_all_button_delete_all),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChatActivity.this.clearChat();
                        ChatActivity.this.showToast(R.string.sc_toast_chat_message_successfully_deleted);
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
    }

    /**
     * 聊天记录清空.
     */
    public void clearChat() {
        // Clears ChatManager (the conversation is opened again for the next messages), local
        // history and the screen, then asks the server to delete; the server's answer is not used.
        ChatManager.getInstance().reset();
        ChatManager.getInstance().openConversation(chatUser);
        ChatMessageHelper.clearMessageHistory(this, UserManager.getInstance().getCurrentUser().uid, chatUser.uid);
        addHistoryMessages(null);
        String url = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/chatmsg/%s/%s",
                UserManager.getInstance().getCurrentUser().uid, chatUser.uid));
        ServerApiFactory.getApi()
                .deleteChatHistory(UserManager.getInstance().getCurrentUser().uid, chatUser.uid, chatUser.friendState,
                        UserManager.getInstance().getCurrentUser().uid, url)
                .enqueue(new ResponseCallback<BaseResponseModel<String>>() {
                    @Override
                    protected void onFail(int code, String msg) {
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<String> response) {
                    }

                    @Override
                    protected void onSuccess(BaseResponseModel<String> response) {
                    }
                });
    }

    /**
     * Returns a result by reusing the launch intent's extras. Type 2 wins, then a set resultType,
     * then 6, then 1 for a non-dating partner not matched here when the type is not 5, and 5
     * otherwise. Example: a back press (type 1) on a dating chat reports 5. With no extras it
     * simply finishes.
     */
    private void finishWithType(int type) {
        if (isFinishing()) {
            return;
        }
        // 记录键盘状态.
        ChallengePrefs.savePanelState(this, emojiPanel.getPanelState());
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            finish();
            return;
        }
        if (type == 2) {
            extras.putInt("type", type);
        } else if (resultType != -1) {
            extras.putInt("type", resultType);
        } else if (type == 6) {
            extras.putInt("type", type);
        } else if (!chatUser.isDatingUser() && !isMatchedInChat && type != 5) {
            extras.putInt("type", 1);
        } else {
            extras.putInt("type", 5);
        }
        extras.putBoolean("isGroupChanged", isGroupChanged);
        if (chatUser == null) {
            finish();
            return;
        }
        // The newest message becomes the partner's recent message marked as read. sendType is
        // taken from the newest sent message, and updateTime moves forward if that message is
        // newer.
        if (!CollectionUtils.isEmpty(messages)) {
            ChatMessageModel message = messages.get(messages.size() - 1);
            chatUser.recentMsg = message;
            chatUser.recentMsg.isRead = 1;
            updateSendType();
            if (message.sendTime > chatUser.updateTime) {
                chatUser.updateTime = message.sendTime;
            }
        } else {
            chatUser.recentMsg = null;
        }
        // Types 2 and 6 remove the partner from the friend list. Every other type persists the
        // updated partner.
        if (type != 2 && type != 6) {
            UserManager.getInstance().updateFriend(chatUser);
        } else {
            UserManager.getInstance().removeFriend(chatUser.uid);
        }
        extras.putSerializable("data", chatUser);
        intent.putExtras(extras);
        setResult(RESULT_OK, intent);
        // super.onBackPressed normally finishes the activity. finish() follows anyway for the case
        // where the exception is caught.
        try {
            super.onBackPressed();
        } catch (NullPointerException ignored) {
            // 返回栈异常时直接结束页面.
        }
        finish();
    }

    /**
     * Scans from the newest message backwards and takes the first sent message's type. With no
     * sent message the value is 2.
     */
    private void updateSendType() {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).isSendMessage()) {
                chatUser.sendType = messages.get(i).type;
                return;
            }
        }
        chatUser.sendType = 2;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected boolean isStatusBarPadded() {
        return true;
    }

    @Override
    protected boolean isImmersiveEnabled() {
        return false;
    }

    /**
     * Launch arguments for this screen, read from the "Activity_Info" extra in onNewIntent.
     * friendType -1 means no type was passed. gameType opens the game card, isVoiceCallMatch and
     * roomId start a call at once, and sendImagePath is sent when the screen opens.
     */
    public static class ActivityBundleInfo extends BaseActivityInfo {
        private static final long serialVersionUID = 1L;
        public String fromEvent;
        public String gameType;
        public boolean isVoiceCallMatch;
        public String roomId;
        public String sendImagePath;
        public String userName = "";
        public String uid = "";
        public String headImage = "";
        public int friendType = -1;
    }
}
