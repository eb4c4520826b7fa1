/*
 * Takes one incoming push message from Firebase Cloud Messaging or the Tencent IM SDK, turns it
 * into a FireBaseMessage, and processes it once. The constructor prunes and records notify
 * history, and only when that record succeeds does it post routeMessage, which picks a handler by
 * message kind. Handlers pass the message to the static, shared ChatMessageListener list, save
 * chat records through ChatMessageHelper, and may fill notifyParams and give them to PushNotifier.
 * A handler that reads handled sees whether any listener consumed the message; notifyParams must
 * be filled before PushNotifier is created. Static helpers also pass send results to listeners and
 * manage FCM topic subscriptions.
 */
package com.cydelor.challenge.push.pushCore;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.database.NotifyHistoryUtil;
import com.cydelor.challenge.database.UserEventTable;
import com.cydelor.challenge.match.MatchDialogActivity;
import com.cydelor.challenge.push.NotifyConfig;
import com.cydelor.challenge.push.im.ChatMessageHelper;
import com.cydelor.challenge.push.im.ChatMessageListener;
import com.cydelor.challenge.push.im.emoji.GameAdapter;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.im.server.ChatMsgText;
import com.cydelor.challenge.push.systemPush.PushMessageModel;
import com.cydelor.challenge.server.model.GameInviteInfo;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.challenge.server.model.VoiceCallsInviteInfo;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.util.RemoteConfigManager;
import com.cydelor.challenge.util.SensitiveWordFilter;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.BuildUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DateUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.login.LoginController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each incoming message gets a new instance, and the constructor does all the work. The instance
 * fields carry that one message's state from the constructor, through the posted routeMessage
 * call, into whichever handler runs.
 */
public class PushMessageHandler {

    /**
     * Holds the converted message. It stays null when conversion fails, and in that case the
     * constructor returns before any code reads it.
     */
    private FireBaseMessage currentMessage;
    /**
     * Reset to false at the start of routeMessage. Handlers that check a listener's return value
     * set it to true, and most of them show a system notification only while it is still false.
     */
    private volatile boolean handled;
    /**
     * Filled by fillNotifyParams or handleNotify and then handed to PushNotifier. The keys used
     * are notifyId, messageType, userUid, messageId, title and description. Nothing clears it, so
     * it collects keys across calls on the same instance.
     */
    private Map<String, String> notifyParams = new HashMap<>();
    /**
     * Both constructors set this to false before routing, so within this class showSystemPush tags
     * every routed message as from_FCM.
     */
    private boolean fromMqtt = true;
    private Context context;
    /**
     * Static, so every instance and every static helper shares one list. Because it is
     * copy-on-write, a listener can add or remove itself while a loop is iterating without causing
     * a ConcurrentModificationException.
     */
    private static volatile List<ChatMessageListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set from the stored user by the constructors and again by routeMessage.
     */
    private String userUid;
    /**
     * Chat model after the word filter ran, read by handleChatMessage when set.
     */
    private ChatMessageModel filteredChatMessage;

    /**
     * Handles a message that arrives through FCM. A payload that does not convert is reported as
     * an fcm_data_empty event and dropped. Otherwise the history is pruned, the message is
     * recorded, and routing is posted only if the record was new. All exceptions are caught and
     * printed, so a bad message never escapes to the caller.
     */
    public PushMessageHandler(Context context, RemoteMessage remoteMessage) {
        LogUtils.log("FireBaseMessage", "receive message from fcm");
        this.context = context;
        try {
            currentMessage = ChatMessageHelper.convertRemoteMessage(remoteMessage);
            if (currentMessage == null) {
                LogUtils.log("FireBaseMessage", "onMessageReceived : data is nul");
                // Each identifier is added only when it is non-null, so the event carries just the
                // fields that FCM provided.
                Map<String, String> params = new HashMap<>();
                if (remoteMessage.getMessageId() != null) {
                    params.put("messageId", remoteMessage.getMessageId());
                }
                if (remoteMessage.getFrom() != null) {
                    params.put("from", remoteMessage.getFrom());
                }
                if (remoteMessage.getMessageType() != null) {
                    params.put("messageType", remoteMessage.getMessageType());
                }
                if (remoteMessage.getCollapseKey() != null) {
                    params.put("collapseKey", remoteMessage.getCollapseKey());
                }
                UserBaseInfo userBaseInfo = UserManager.loadUserFromPrefs(this.context);
                if (userBaseInfo != null) {
                    // The literal "null" is written for an empty uid, so the event still shows
                    // that a stored user existed but had no uid.
                    params.put("uid", StringUtils.isEmpty(userBaseInfo.uid) ? "null" : userBaseInfo.uid);
                }
                ChallengeSdk.trackEventMap("fcm_data_empty", params);
                return;
            }

            LogUtils.log("FireBaseMessage", "onMessageReceived : " + currentMessage.toString());
            // Server time is in seconds. The prune cutoff is 1209600 seconds before now, which is
            // 14 × 86400.
            long recordTime = TimeUtils.getServerTimeMillis() / 1000;
            // drop history older than two weeks
            UserBaseInfo storedUser = UserManager.loadUserFromPrefs(this.context);
            // The prune is scoped to the stored user's uid, and that uid is null when no user is
            // stored. routeMessage sets the same field again later.
            userUid = storedUser == null ? null : storedUser.uid;
            NotifyHistoryUtil.removeMessageListByTime(userUid,recordTime-1209600L);
            // The callback's false result is treated as a message that was already processed, for
            // example one delivered earlier through the other channel. In that case the message is
            // only logged and never routed.
            NotifyHistoryUtil.saveOrDeleteMessageHistory(ChatMessageHelper.toChatMessageModel(this.context,currentMessage), new NotifyHistoryUtil.ResultListener() {
                @Override
                public void onMessageListener(boolean addSuccess) {
                    if (addSuccess) {
                        fromMqtt = false;
                        // The no-argument Handler binds to the Looper of the thread that runs this
                        // callback, so that thread must have a Looper. The post defers routing
                        // until the history callback has returned.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                routeMessage();
                                if (BuildUtils.isDebugBuild()) {
                                    // The message is dumped to a file on external storage only in
                                    // debug builds, after routing has finished.
                                    writeFcmLog(currentMessage);
                                }
                            }
                        });
                    } else {
                        LogUtils.log("FireBaseMessage", "this message has done , discarded");
                    }
                }
            });
        } catch (ExceptionInInitializerError error) {
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a message that arrives through the Tencent IM SDK. The flow matches the FCM
     * constructor, plus a 60-second discard window measured from a stored first-message time.
     * Unlike the FCM constructor, nothing here is wrapped in a try block, so exceptions reach the
     * caller.
     */
    public PushMessageHandler(Context context, TIMMessage timMessage) {
        LogUtils.log("FireBaseMessage", "receive message from tim");
        this.context = context;
        currentMessage = ChatMessageHelper.convertTimMessage(timMessage);
        long delta = 0;
        // A stored value of 0 means no time has been recorded yet. The current wall-clock time is
        // then saved and becomes the start of the discard window.
        long newMsgTime = ChallengePrefs.getTimNewMsgTime(context);
        if (newMsgTime == 0) {
            newMsgTime = System.currentTimeMillis();
            ChallengePrefs.saveTimNewMsgTime(context, newMsgTime);
        }
        if (currentMessage == null) {
            LogUtils.log("FireBaseMessage", "onMessageReceived : data is nul");
            Map<String, String> params = new HashMap<>();
            // Only non-null fields are reported. The message locator is stored by its toString
            // form.
            if (timMessage.getMsgId() != null) {
                params.put("messageId", timMessage.getMsgId());
            }
            if (timMessage.getSender() != null) {
                params.put("from", timMessage.getSender());
            }
            if (timMessage.getMessageLocator() != null) {
                params.put("messageType", timMessage.getMessageLocator().toString());
            }
            // The uid reported here comes from the IM SDK's logged-in user, not from the stored
            // preferences.
            String uid = TIMManager.getInstance().getLoginUser();
            if (uid != null) {
                params.put("uid", uid);
            }
            ChallengeSdk.trackEventMap("tim_data_empty", params);
            return;
        } else {
            // When discarding is enabled and this is not a first install, messages that arrive
            // within 60 seconds of the stored time are dropped. For example, with a stored time of
            // 1,000,000 ms and a current time of 1,045,000 ms, delta is 45 and the message is
            // discarded. At 1,061,000 ms delta is 61 and the message is kept.
            if (ChallengePrefs.shouldDiscardTimMsg(context) && !AppUtils.isFirstInstall(context)) {
                // Integer division truncates, so 59.9 seconds counts as 59 and is still discarded.
                delta = (System.currentTimeMillis() - newMsgTime) / 1000;
                if (delta < 60) {
                    LogUtils.log("FireBaseMessage", "onMessageReceived : discard " + currentMessage.toString());
                    return;
                }
            }
        }

        LogUtils.log("FireBaseMessage", "onMessageReceived : " + currentMessage.toString());
        long recordTime = TimeUtils.getServerTimeMillis() / 1000;
        // drop history older than two weeks
        UserBaseInfo storedUser = UserManager.loadUserFromPrefs(this.context);
        userUid = storedUser == null ? null : storedUser.uid;
        // The same two-week cutoff as in the FCM path: server seconds minus 1209600.
        NotifyHistoryUtil.removeMessageListByTime(userUid,recordTime-1209600L);
        // This is recorded the same way as the FCM path, so a message already seen through FCM is
        // treated as a duplicate and not routed again.
        NotifyHistoryUtil.saveOrDeleteMessageHistory(ChatMessageHelper.toChatMessageModel(this.context,currentMessage), new NotifyHistoryUtil.ResultListener() {
            @Override
            public void onMessageListener(boolean addSuccess) {
                if (addSuccess) {
                    fromMqtt = false;
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            routeMessage();
                            if (BuildUtils.isDebugBuild()) {
                                writeFcmLog(currentMessage);
                            }
                        }
                    });
                } else {
                    LogUtils.log("FireBaseMessage", "this message has done , discarded");
                }
            }
        });
    }

    /**
     * Null callbacks are ignored, and a callback that is already registered (by equals) is not
     * added twice, so each listener receives one onReceive per dispatch.
     */
    public static void addListener(ChatMessageListener callback) {
        if (callback == null) {
            return;
        }
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    /**
     * Removes the callback by equals. Removing a callback that was never added has no effect.
     */
    public static void removeListener(ChatMessageListener callback) {
        listeners.remove(callback);
    }

    /**
     * Reports whether at least one callback is registered, with a null list counting as empty.
     */
    public static boolean hasListeners() {
        return !CollectionUtils.isEmpty(listeners);
    }

    /**
     * Dispatches the message by kind. The isChatMessage test comes first, so chat messages never
     * reach the numeric branches. Later branches match exact codes or hundreds ranges; for
     * example, 805 / 100 == 8 routes to handleGameInvite. Most branches drop the message when no
     * user is stored or when it is addressed to another uid. Branches 901, 601, 602, 902/903,
     * 1001/1002, 1003–1006 and 11 skip that check here, and the 904 and 905/906 handlers do their
     * own uid checks.
     */
    private void routeMessage() {
        // The stored user is loaded again here because routing runs later than the constructor. If
        // no user is stored, userUid keeps the value the constructor set.
        final UserBaseInfo userBaseInfo = UserManager.loadUserFromPrefs(this.context);
        if (userBaseInfo != null) {
            userUid = userBaseInfo.uid;
        }
        handled = false;
        if (currentMessage.isChatMessage()) {
            // A chat message that cannot be converted to a model is dropped without being saved or
            // passed to listeners.
            final ChatMessageModel chatMessage = ChatMessageHelper.toChatMessageModel(this.context,currentMessage);
            if (chatMessage == null) {
                return;
            }
            // Only text messages of type 1 go through the asynchronous word filter. For those, the
            // rest of the chat handling happens inside the callback, which is the only place
            // filteredChatMessage is set.
            if (currentMessage.msgType == 1 &&
                    chatMessage.mChatMsg instanceof ChatMsgText) {
                final ChatMsgText text = (ChatMsgText) chatMessage.mChatMsg;
                SensitiveWordFilter.filterText(text.mContent, '*', 1, new SensitiveWordFilter.SensitiveWordCallback() {
                    @Override
                    public void onTextFiltered(String content) {
                        // Changed text means words were masked. Text that holds a web address is
                        // also masked to six asterisks. The flag is 1 in both cases and 0 otherwise.
                        if (!text.mContent.equals(content)) {
                            text.mContent = content;
                            text.mHasSensitiveWords = 1;
                        } else if (EmojiUtils.hasLink(content)) {
                            text.mContent = "******";
                            text.mHasSensitiveWords = 1;
                        } else {
                            text.mHasSensitiveWords = 0;
                        }
                        // When the message is not for the stored user, the filtered text is still
                        // saved into the sender/recipient session, but no listener or notification
                        // sees it.
                        if (userBaseInfo == null || !userBaseInfo.uid.equals(currentMessage.toUid)) {
                            // update session
                            ChatMessageHelper.saveMessage(currentMessage.toUid, currentMessage.fromUid, chatMessage);
                            return;
                        }
                        // Stored so that handleChatMessage reuses this masked model instead of
                        // converting the raw message again and losing the masking.
                        filteredChatMessage = chatMessage;
                        handleChatMessage();
                    }

                    @Override
                    public void onChatMessagesFiltered(List<ChatMessageModel> chatMessageList) {

                    }

                    @Override
                    public void onMatchUsersFiltered(List<MatchUser> matchUserList) {

                    }
                });
            } else {
                // Non-text chat for another recipient is saved from a fresh conversion and goes no
                // further.
                if (userBaseInfo == null || !userBaseInfo.uid.equals(currentMessage.toUid)) {
                    // update session
                    ChatMessageHelper.saveMessage(currentMessage.toUid, currentMessage.fromUid,
                            ChatMessageHelper.toChatMessageModel(this.context,currentMessage));
                    return;
                }
                handleChatMessage();
            }
        } else if (currentMessage.msgType == 3) {
            if (userBaseInfo == null || !userBaseInfo.uid.equals(currentMessage.toUid)) {
                return;
            }
            // A match message is handled only when it is addressed to the stored user.
            handleMatch();
        } else if (currentMessage.msgType == 2) {
            if (userBaseInfo == null || !userBaseInfo.uid.equals(currentMessage.toUid)) {
                return;
            }
            // Super-like notifications depend on their own switch. When the switch is off, the
            // message is only logged.
            if (NotifyConfig.isSuperSwitchOn(context)) {
                handleSuperLike();
            } else {
                LogUtils.log("FireBaseMessage", "super like notify switch is close");
            }
        } else if (currentMessage.msgType == 5) {
            LogUtils.log("FireBaseMessage", "received msg msgType liked");
            if (userBaseInfo == null || !userBaseInfo.uid.equals(currentMessage.toUid)) {
                return;
            }
            // These handlers parse body JSON. The try block limits a bad payload to a printed
            // stack trace instead of an exception escaping the posted Runnable.
            try {
                handleBeLiked();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (currentMessage.msgType / 100 == 7) {
            LogUtils.log("FireBaseMessage", "received msg msgType dating");
            if (userBaseInfo == null || !userBaseInfo.uid.equals(currentMessage.toUid)) {
                return;
            }
            try {
                handleDating();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (currentMessage.msgType / 100 == 8) {//游戏
            LogUtils.log("FireBaseMessage", "received msg msgType game");
            if (userBaseInfo == null || !userBaseInfo.uid.equals(currentMessage.toUid)) {
                return;
            }
            try {
                handleGameInvite();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (currentMessage.msgType == 901) {
            LogUtils.log("FireBaseMessage", "received msg msgType notify");
            try {
                handleNotify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (currentMessage.msgType == 601) {
            handleVoiceCallState();
        } else if (currentMessage.msgType == 602) {
            LogUtils.log("FireBaseMessage", "MESSAGE_RING_CALLS");
            handleVoiceCallRing();
        } else if (currentMessage.msgType == 902||currentMessage.msgType == 903) {
            LogUtils.log("FireBaseMessage", "received msg msgType gold change");
            try {
                handleGoldChange();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (currentMessage.msgType == 904) {
            LogUtils.log("FireBaseMessage", "received msg msgType user introduce");
            try {
                handleUserIntroduce();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (currentMessage.msgType == 906 || currentMessage.msgType == 905) {
            LogUtils.log("FireBaseMessage", "received msg msgType user gift");
            try {
                handleUserGift();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (currentMessage.msgType == 1002 || currentMessage.msgType == 1001) {
            LogUtils.log("FireBaseMessage", "received msg push notify");
            try {
                showSystemPush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (currentMessage.msgType == 1003
                || currentMessage.msgType == 1004
                || currentMessage.msgType == 1005
                || currentMessage.msgType == 1006) {
            notifyListeners();
        } else if (currentMessage.msgType == 11) {
            updateSenderProfile();
        } else {
            //  Another messageType ,  save
            handleChatMessage();
            LogUtils.log("FireBaseMessage", "message msgType is wrong");
        }
    }

    /**
     * Reads a profile image and nickname from the body JSON. Messages sent by the current user, or
     * received when no user is loaded, are ignored. Otherwise the sender's friend record is loaded
     * asynchronously, any non-empty field overwrites the cached one, the record is written back,
     * and then every listener gets the message. If the friend lookup returns nothing, no listener
     * is called.
     */
    private void updateSenderProfile() {
        try {
            JSONObject json = new JSONObject(currentMessage.body);
            // optString with an empty default means a missing key leaves that field unchanged
            // later, because the empty-string checks skip it.
            final String imageUrl = json.optString("Tag_Profile_IM_Image", "");
            final String nick = json.optString("Tag_Profile_IM_Nick", "");
            if (UserManager.getInstance().getCurrentUser() == null) {
                return;
            }
            if (!currentMessage.fromUid.equals(UserManager.getInstance().getCurrentUser().uid)) {
                UserManager.getInstance().loadFriendAsync(currentMessage.fromUid, new UserManager.FriendListCallback() {
                    @Override
                    public void onFriendsLoaded(List<MatchUser> friendList) {
                        if (!CollectionUtils.isEmpty(friendList)) {
                            MatchUser friend = friendList.get(0);
                            if (!TextUtils.isEmpty(imageUrl)) {
                                friend.headImg = imageUrl;
                            }
                            if (!TextUtils.isEmpty(nick)) {
                                friend.userName = nick;
                            }
                            UserManager.getInstance().updateFriend(friend);
                            for (ChatMessageListener callback : listeners) {
                                callback.onReceive(currentMessage);
                            }
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the message to every listener and ignores their return values, so handled is
     * never set on this path.
     */
    private void notifyListeners() {
        for (ChatMessageListener callback : listeners) {
            callback.onReceive(currentMessage);
        }
    }


    /**
     * Handles system pushes. Receipt is always reported first with the source tag. Type 1001 is
     * shown only when its rules pass UserEventTable.checkRules, while 1002 has no rule check. A
     * listener that returns true suppresses the notification, but any message that is not rejected
     * is still saved under the current user and "systemUser".
     */
    private void showSystemPush() {
        ChatMessageModel chatMessageModel = ChatMessageHelper.toChatMessageModel(this.context,currentMessage);
        // Overrides the sender so that the saved record files under the "systemUser" session.
        chatMessageModel.fromUid = "systemUser";
        Map<String, String> params = new HashMap<>();
        params.put("message_from", fromMqtt ? "from_MQTT" : "from_FCM");
        ChallengeSdk.sendPushMessage("system_push_message_receive", chatMessageModel.msgId, params);
        if (currentMessage.msgType == 1001) {
            // The body is parsed as a PushMessageModel only for type 1001, to get its rules.
            PushMessageModel pushMessageModel = JsonUtils.fromJson(currentMessage.body, PushMessageModel.class);
            if (UserEventTable.checkRules(pushMessageModel.rules)) {
                LogUtils.log("FireBaseMessage", "push message show");
            } else {
                LogUtils.log("FireBaseMessage", "push message not match , discarded");
                return;
            }
        }
        // Both system codes are filled as type 1001, so 1001 and 1002 get the same notify
        // parameters.
        fillNotifyParams(1001);
        for (ChatMessageListener callback : listeners) {
            if (callback.onReceive(currentMessage)) {
                handled = true;
            }
        }
        if (!handled) {
            new PushNotifier(context, notifyParams);
        }
        ChatMessageHelper.saveMessage(userUid, "systemUser", chatMessageModel);
    }

    /**
     * Handles a gift message. Gifts the current user sent are ignored. The gift event is recorded,
     * and a notification is shown only when no listener consumed the gift and the match
     * notification switch is on.
     */
    private void handleUserGift() {
        if (userUid.equals(currentMessage.fromUid)) {//发送方不收到自己的通知
            return;
        }
        try {
            JSONObject json = new JSONObject(currentMessage.body);
            String goodsNo = json.optString("goodsNo", "");
            // Only this goodsNo value adds a free try. For example, dailyFreeTimes 2 becomes 3 in
            // memory and 3 is saved as the unread lottery number.
            if (goodsNo.equals("story_activity_2019")) {
                UserManager.getInstance().dailyFreeTimes++;
                ChallengePrefs.saveUnreadLotteryNumber(context, UserManager.getInstance().dailyFreeTimes);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UserEventTable.saveEvent(userUid, "receive_gift");
        // Type 906 is passed for both 905 and 906. The title branches inside fillNotifyParams
        // still look at currentMessage.msgType.
        fillNotifyParams(906);
        for (ChatMessageListener callback : listeners) {
            if (callback.onReceive(currentMessage)) {
                handled = true;
            }
        }

        if (!handled && NotifyConfig.isMatchSwitchOn(this.context)) {
            new PushNotifier(context, notifyParams);
        } else {
            LogUtils.log("FireBaseMessage", "match notify switch is close");
        }
    }

    /**
     * Handles an introduction message. It runs only when the message is addressed to the current
     * userUid. Listeners are called first, then the message is saved with type 0. No system
     * notification is shown on this path.
     */
    private void handleUserIntroduce() {
        if(!userUid.equals(currentMessage.toUid)) {
            return;
        }
        for (ChatMessageListener callback : listeners) {
            if (callback.onReceive(currentMessage)) {
                handled = true;
            }
        }
        ChatMessageModel chatMessageModel = ChatMessageHelper.toChatMessageModel(this.context,currentMessage);
        if (chatMessageModel == null) {
            return;
        }
        chatMessageModel.type = 0;
        ChatMessageHelper.saveMessage(chatMessageModel.toUid, chatMessageModel.fromUid, chatMessageModel);
    }


    /**
     * Reads coin and amount from the body and stores amount into UserManager's sessionStartTime. A
     * coin value of 0 ends the handler before any listener is called. If coin parses but amount is
     * missing, goldNum keeps the coin value and processing continues.
     */
    private void handleGoldChange() {
        int goldNum = 0;
        try {
            JSONObject json = new JSONObject(currentMessage.body);
            // getInt throws when the key is missing. A failure on coin leaves goldNum at 0, which
            // triggers the early return below.
            goldNum = json.getInt("coin");
            UserManager.getInstance().sessionStartTime = json.getInt("amount");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (goldNum == 0) {
            return;
        }
        // The combined condition passes only for 902. Code 903 skips all display and reaches only
        // the listeners.
        if (currentMessage.msgType != 903 && currentMessage.msgType == 902) {
            if (RemoteConfigManager.getInstance().isInBackground()) {
                // In the background, handled is still false here because listeners run afterwards,
                // so only the message switch decides whether a notification appears.
                if (!handled && NotifyConfig.isMessageSwitchOn(context)) {
                    fillNotifyParams(currentMessage.msgType);
                    new PushNotifier(context, notifyParams);
                }
            } else {
                // In the foreground the amount is shown as an animation instead. For example, coin
                // 50 shows "+ 50".
                String message = "+ " + goldNum;
                DialogUtils.showLottieMessage(context, message);
            }
        }
        for (ChatMessageListener callback : listeners) {
            if (callback.onReceive(currentMessage)) {
                handled = true;
            }
        }
    }

    /**
     * Builds a notification directly from the body's title and content, and sets no notifyId or
     * messageType. getString throws when either key is missing, and the JSONException then skips
     * the notification entirely. No listener is called on this path.
     */
    private void handleNotify() {

        notifyParams.put("messageId", "" + currentMessage.msgId);
        try {
            JSONObject jsonObject = new JSONObject(currentMessage.body);
            if (!StringUtils.isEmpty(jsonObject.getString("title"))) {
                notifyParams.put("title", jsonObject.getString("title"));
            }
            if (!StringUtils.isEmpty(jsonObject.getString("content"))) {
                notifyParams.put("description", jsonObject.getString("content"));
            }
            new PushNotifier(context, notifyParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles a game invite. Listeners see the invite first. The body's actionType decides the
     * rest: 1 shows a notification if no listener consumed it and stores the invite, 2 removes the
     * stored invite by gameId, and any other value only reaches the listeners. The invite
     * notification does not check the message switch.
     */
    private void handleGameInvite() {
        for (ChatMessageListener callback : listeners) {
            if (callback.onReceive(currentMessage)) {
                handled = true;
            }
        }

        GameInviteInfo invite = toGameInviteInfo(currentMessage);
        if (invite.state == 1) {
            if (!handled) {
                fillNotifyParams(currentMessage.msgType);
                new PushNotifier(context, notifyParams);
            }
            ChatMessageHelper.saveGameInvite(invite.userId, invite.friendId, invite);
        } else if (invite.state == 2) {
            ChatMessageHelper.removeGameInvite(invite.userId, invite.friendId, invite.gameId);
        }
    }

    /**
     * Handles a ringing voice call. A type-4 model is built with msgType 602 and the call state as
     * its body. After the listeners run, the caller's profile is fetched, and a call dialog for
     * the room opens only when the top activity's name is among ChatTimeUtils' recorded ids.
     */
    private void handleVoiceCallRing() {

        final VoiceCallsInviteInfo voiceCallsInfo = toVoiceCallsInviteInfo(currentMessage);
        final ChatMessageModel chatMessageModel = new ChatMessageModel(4);
        chatMessageModel.msgId = voiceCallsInfo.msgId;
        chatMessageModel.fromUid = voiceCallsInfo.friendId;
        chatMessageModel.toUid = voiceCallsInfo.userId;
        chatMessageModel.msgType = 602;
        chatMessageModel.body = String.valueOf(voiceCallsInfo.state);

        for (ChatMessageListener callback : listeners) {
            if (callback.onReceive(currentMessage)) {
                handled = true;
            }
        }

        // The model's msgType was set to 602 a few lines above, so this branch always runs.
        // handled is then set to true right after the fetch starts, so the notification block
        // below is never reached on this path.
        if (chatMessageModel.msgType == 602) {
            UserManager.getInstance().fetchUserInfo(chatMessageModel.fromUid, new UserManager.FriendListCallback() {

                @Override
                public void onFriendsLoaded(List<MatchUser> friendList) {
                    if (!CollectionUtils.isEmpty(friendList)) {
                        MatchUser matchUser = null;
                        // Prefers the profile whose uid matches the caller and falls back to the
                        // first profile returned.
                        for (MatchUser item : friendList) {
                            if (chatMessageModel.fromUid.equals(item.uid)) {
                                matchUser = item;
                                break;
                            }
                        }
                        if (matchUser == null) {
                            matchUser = friendList.get(0);
                        }
                        if (ChatTimeUtils.containsRecordedId(AppUtils.getTopActivityName(context))) {
                            MatchDialogActivity.startInRoom(context, matchUser, voiceCallsInfo.roomId);
                        }
                    }
                }

            });
            handled = true;
        }
        if (!handled && NotifyConfig.isMessageSwitchOn(context) && currentMessage.msgType != 702) {
            fillNotifyParams(currentMessage.msgType);
            new PushNotifier(context, notifyParams);
        }

    }

    /**
     * Handles codes in the 700s. Listeners run first. Code 703 fetches the sender and may open the
     * match dialog, code 702 marks a cached friend with status 1, and an unconsumed message other
     * than 702 shows a notification when the message switch is on. Saving then depends on the
     * code: 703 and 708 are not stored, 704 updates the existing record, and any other code is
     * saved.
     */
    private void handleDating() {
        ChatMessageModel chatMessageModel = ChatMessageHelper.toChatMessageModel(this.context,currentMessage);
        if (chatMessageModel == null) {
            return;
        }
        for (ChatMessageListener callback : listeners) {
            if (callback.onReceive(currentMessage)) {
                handled = true;
            }
        }
        if (chatMessageModel.msgType == 703) {
            UserManager.getInstance().fetchUserInfo(chatMessageModel.fromUid, new UserManager.FriendListCallback() {

                @Override
                public void onFriendsLoaded(List<MatchUser> friendList) {
                    if (!CollectionUtils.isEmpty(friendList)) {
                        MatchUser matchUser = friendList.get(0);
                        if (ChatTimeUtils.containsRecordedId(AppUtils.getTopActivityName(context))) {
                            MatchDialogActivity.startFromType(context, matchUser, 2);
                        }
                    }
                }

            });
            // Set synchronously, before the profile fetch returns, so a 703 message never produces
            // a system notification.
            handled = true;
        } else if (chatMessageModel.msgType == 702
                && UserManager.getInstance().getFriend(chatMessageModel.fromUid) != null) {
            // getFriend is called twice, relying on the cache returning the same object so that
            // the status change sticks.
            UserManager.getInstance().getFriend(chatMessageModel.fromUid).status = 1;
        }
        if (!handled && NotifyConfig.isMessageSwitchOn(context) && currentMessage.msgType != 702) {
            fillNotifyParams(currentMessage.msgType);
            new PushNotifier(context, notifyParams);
        }
        if (currentMessage.msgType != 703) {
            if (currentMessage.msgType == 704) {
                // For 704 the stored record is updated in place by time, and the same model is
                // passed as both arguments.
                ChatMessageHelper.updateMessageByTime(currentMessage.toUid, currentMessage.fromUid, chatMessageModel, chatMessageModel);
            } else if (currentMessage.msgType != 708) {
                ChatMessageHelper.saveMessage(currentMessage.toUid, currentMessage.fromUid, chatMessageModel);
            }
        }
    }

    /**
     * Handles a voice-call state change. It loads the friend asynchronously and drops the message
     * if nothing is found. A display model is built from actionType, invites are stored or
     * cleared, listeners are called, a notification may be shown, and finished-call states are
     * saved as chat records.
     */
    private void handleVoiceCallState() {

        final VoiceCallsInviteInfo voiceCallsInfo = toVoiceCallsInviteInfo(currentMessage);
        UserManager.getInstance().loadFriendAsync(voiceCallsInfo.friendId, new UserManager.FriendListCallback() {

            @Override
            public void onFriendsLoaded(List<MatchUser> friendList) {
                if (CollectionUtils.isEmpty(friendList)) {
                    return;
                }
                String message;
                ChatMessageModel chatMessageModel = new ChatMessageModel(5);
                // State 8 produces a duration text from connectTime. For a friend of type 3 it
                // uses a type-4 model with msgType 602. Otherwise it uses a type-10, msgType 1
                // model whose from and to are userId and friendId, the opposite order from the
                // non-8 branch.
                if (voiceCallsInfo.state == 8) {
                    //通话状态
                    if (UserManager.getInstance().getFriend(voiceCallsInfo.friendId).friendType == 3) {
                        chatMessageModel = new ChatMessageModel(4);
                        chatMessageModel.msgType = 602;
                        message = String.format(context.getString(R.string.sc_text_voice_call_duration), ChatTimeUtils.formatDuration(voiceCallsInfo.connectTime));
                        chatMessageModel.body = message;
                        chatMessageModel.msgId = voiceCallsInfo.msgId;
                    } else {
                        chatMessageModel.type = 10;
                        chatMessageModel.msgId = voiceCallsInfo.msgId;
                        chatMessageModel.fromUid = voiceCallsInfo.userId;
                        chatMessageModel.toUid = voiceCallsInfo.friendId;
                        chatMessageModel.msgType = 1;
                        message = String.format(context.getString(R.string.sc_text_voice_call_duration), ChatTimeUtils.formatDuration(voiceCallsInfo.connectTime));
                        chatMessageModel.body = message;
                    }
                } else {
                    //非通话状态
                    chatMessageModel = new ChatMessageModel(4);
                    chatMessageModel.msgId = voiceCallsInfo.msgId;
                    chatMessageModel.fromUid = voiceCallsInfo.friendId;
                    chatMessageModel.toUid = voiceCallsInfo.userId;
                    chatMessageModel.msgType = 601;
                    // Any state other than 2, 4 or 5 keeps the numeric state as the body text.
                    chatMessageModel.body = String.valueOf(voiceCallsInfo.state);

                    if (voiceCallsInfo.state == 2) {
                        chatMessageModel.body = String.format(context.getString(R.string.sc_dialog_voice_call_invitation_xxx_cancel), UserManager.getInstance().getFriend(voiceCallsInfo.friendId).userName);
                    } else if (voiceCallsInfo.state == 4) {
                        chatMessageModel.body = context.getString(R.string.sc_text_voice_call_you_cancel);
                    } else if (voiceCallsInfo.state == 5) {
                        chatMessageModel.body = context.getString(R.string.sc_dialog_voice_call_invitation_you_miss);
                    }
                }

                // With no listeners, every state except 1 and 3 saves the raw converted message
                // and stops. That also skips invite bookkeeping, the notification, and the
                // formatted record.
                if (CollectionUtils.isEmpty(listeners) && voiceCallsInfo.state != 1 && voiceCallsInfo.state != 3) {

                    ChatMessageHelper.saveMessage(currentMessage.toUid, currentMessage.fromUid,
                            ChatMessageHelper.toChatMessageModel(context,currentMessage));
                    return;
                }

                // State 1 stores the invite, while states 2 and 5 remove it by roomId. Other
                // states leave stored invites unchanged.
                if (voiceCallsInfo.state == 1) {
                    ChatMessageHelper.saveVoiceCallsInvite(voiceCallsInfo.userId, voiceCallsInfo.friendId, voiceCallsInfo);
                } else if (voiceCallsInfo.state == 5 || voiceCallsInfo.state == 2) {
                    ChatMessageHelper.removeVoiceCallsInvite(voiceCallsInfo.userId, voiceCallsInfo.friendId, voiceCallsInfo.roomId);
                }
                for (ChatMessageListener callback : listeners) {
                    if (callback.onReceive(currentMessage)) {
                        handled = true;
                    }
                }

                // A notification is shown when no listener consumed the message, or when the chat
                // screen is not in the foreground even though a listener did. For state 3,
                // fillNotifyParams is skipped, so PushNotifier receives the map still empty on
                // this path.
                if (!handled || !AppUtils.isForeground(context, "com.cydelor.challenge.chat.ChatActivity")) {
                    if (voiceCallsInfo.state != 3) {
                        fillNotifyParams(currentMessage.msgType);
                    }
                    new PushNotifier(context, notifyParams);
                }
                // Only states 8, 2, 5 and 4 leave a record in the chat session, using the model
                // built above.
                if (voiceCallsInfo.state == 8 || voiceCallsInfo.state == 2
                        || voiceCallsInfo.state == 5 || voiceCallsInfo.state == 4) {
                    ChatMessageHelper.saveMessage(currentMessage.toUid, currentMessage.fromUid, chatMessageModel);
                }
            }

        });
    }
    /**
     * Handles a chat message. The receive event is recorded and the filtered model is used when
     * the word filter produced one. With no listeners, the model is marked type 5 and saved
     * without a notification. Otherwise, an unconsumed message with the message switch on is
     * marked type 5 and notified. The model is saved in every case after a non-null conversion.
     */
    private void handleChatMessage() {
        UserEventTable.saveEvent(userUid, "receive_message");
        ChatMessageModel chatMessageModel = filteredChatMessage != null ? filteredChatMessage
                : ChatMessageHelper.toChatMessageModel(this.context,currentMessage);
        if (chatMessageModel == null) {
            return;
        }

        if (CollectionUtils.isEmpty(listeners)) {
            chatMessageModel.type = 5;
            ChatMessageHelper.saveMessage(currentMessage.toUid, currentMessage.fromUid,
                    chatMessageModel);
            return;
        }

        for (ChatMessageListener callback : listeners) {
            if (callback.onReceive(currentMessage)) {
                handled = true;
            }
        }
        if (!handled && NotifyConfig.isMessageSwitchOn(context)) {
            chatMessageModel.type = 5;
            fillNotifyParams(currentMessage.msgType);
            new PushNotifier(context, notifyParams);
        }

        ChatMessageHelper.saveMessage(currentMessage.toUid, currentMessage.fromUid, chatMessageModel);
    }

    /**
     * Handles a like. The stored like count is read before it is incremented, and a notification
     * appears only in the background when that count is 0, 4 or 9, which are the first, fifth and
     * tenth likes. For example, a stored 4 produces the title_5 notification and then saves 5.
     * Listener return values are ignored.
     */
    private void handleBeLiked() {
        // parseInt throws on a non-numeric stored value, and the try block in routeMessage catches
        // it.
        int beLikeNum = Integer.parseInt(LoginController.getPreference(context, "total_liked_num", "0"));
        LogUtils.log("FireBaseMessage", "dealBeLikedData beLikeNum  = " + beLikeNum);
        if (RemoteConfigManager.getInstance().isInBackground() && (beLikeNum == 0
                || beLikeNum == 4
                || beLikeNum == 9)) {
            LogUtils.log("FireBaseMessage", "dealBeLikedData isInBackground && ConfigManager , createNotificationData");
            // fillNotifyParams reads the same preference before the increment below, so its text
            // matches the count that was checked here.
            fillNotifyParams(5);
            new PushNotifier(context, notifyParams);
        }
        beLikeNum += 1;
        NotifyConfig.setAnalyticsProperty(context, "total_liked_num", String.valueOf(beLikeNum));
        LoginController.putPreference(context, "total_liked_num", String.valueOf(beLikeNum));
        LogUtils.log("FireBaseMessage", "dealBeLikedData invoke handler");

        for (ChatMessageListener callback : listeners) {
            callback.onReceive(currentMessage);
        }
    }

    /**
     * Handles a match. The event is recorded and the parameters are filled first. Every listener
     * is then called with its return value ignored, and the notification depends only on the match
     * switch, not on whether a listener consumed the message.
     */
    private void handleMatch() {
        UserEventTable.saveEvent(userUid, "match");
        fillNotifyParams(3);
        for (ChatMessageListener callback : listeners) {
            callback.onReceive(currentMessage);
        }
        if (NotifyConfig.isMatchSwitchOn(context)) {
            new PushNotifier(context, notifyParams);
        } else {
            LogUtils.log("FireBaseMessage", "match notify switch is close");
        }
    }

    /**
     * Shows a notification on every call. routeMessage has already checked the super-like switch
     * and the recipient.
     */
    private void handleSuperLike() {
        fillNotifyParams(2);
        UserEventTable.saveEvent(userUid, "receive_super_like");
        new PushNotifier(context, notifyParams);

    }

    /**
     * Builds an invite from the message. toUid becomes userId, fromUid becomes friendId, the whole
     * body is stored as gameName, and expiry is createTime plus GameAdapter.MAX_PROGRESS. gameFlag
     * and actionType are required. If either is missing, the exception leaves gameId and state
     * unset, while roomId, which defaults to null, is already assigned.
     */
    public static GameInviteInfo toGameInviteInfo(FireBaseMessage message) {
        GameInviteInfo invite = new GameInviteInfo();
        invite.userId = message.toUid;
        invite.friendId = message.fromUid;
        invite.gameName = message.body;
        invite.inviteTime = message.createTime;
        invite.expiredTime = message.createTime + GameAdapter.MAX_PROGRESS;

        try {
            JSONObject json = new JSONObject(message.body);
            invite.roomId = json.optString("roomId", null);
            invite.gameId = json.getString("gameFlag");
            invite.state = json.getInt("actionType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return invite;
    }

    /**
     * Builds call info with the same addressing and expiry as an invite, plus msgId. optString and
     * optInt return an empty string or 0 for missing keys, so only a body that is not JSON at all
     * throws. For example, {"roomId":"r1","actionType":5} gives state 5 and connectTime 0.
     */
    public static VoiceCallsInviteInfo toVoiceCallsInviteInfo(FireBaseMessage message) {
        VoiceCallsInviteInfo voiceCallsInviteInfo = new VoiceCallsInviteInfo();
        voiceCallsInviteInfo.userId = message.toUid;
        voiceCallsInviteInfo.friendId = message.fromUid;
        voiceCallsInviteInfo.voiceCallsBody = message.body;
        voiceCallsInviteInfo.inviteTime = message.createTime;
        voiceCallsInviteInfo.expiredTime = message.createTime + GameAdapter.MAX_PROGRESS;
        voiceCallsInviteInfo.msgId = message.msgId;

        try {
            JSONObject json = new JSONObject(message.body);
            voiceCallsInviteInfo.roomId = json.optString("roomId");
            voiceCallsInviteInfo.state = json.optInt("actionType");
            voiceCallsInviteInfo.connectTime = json.optInt("connectTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return voiceCallsInviteInfo;
    }

    /**
     * Fills notifyParams for the given type. notifyId is "1" for chat, "3" for dating, and the
     * type otherwise. messageType is the type unless the message is chat or
     * FireBaseMessage.isNotSupport(type) is true, in which case it is "1". userUid is set when
     * fromUid is neither blank nor "0". Title and description come from the first matching branch,
     * with types 3, 2 and 5 checked before the chat test, and most later branches read
     * currentMessage.msgType rather than the type argument.
     */
    private void fillNotifyParams(int type) {

        if (currentMessage.isChatMessage()) {
            notifyParams.put("notifyId", "1");
        } else if (currentMessage.isDatingMessage()) {
            notifyParams.put("notifyId", "3");
        } else {//其余
            notifyParams.put("notifyId", type + "");
        }
        if (!currentMessage.isChatMessage() && !FireBaseMessage.isNotSupport(type)) {
            notifyParams.put("messageType", type + "");
        } else {
            notifyParams.put("messageType", "1");
        }
        if (!StringUtils.isBlank(currentMessage.fromUid) && !"0".equals(currentMessage.fromUid)) {
            notifyParams.put("userUid", currentMessage.fromUid + "");
        }
        notifyParams.put("messageId", "" + currentMessage.msgId);
        if (type == 3) {
            // Casting Math.random() * 2 to int gives 0 or 1 with equal chance, which picks one of
            // two title/description pairs.
            int title = (int) (Math.random() * 2);
            if (title == 0) {
                notifyParams.put("title", DisplayUtils.getString(context, R.string.text_like_notify_title_1));
                notifyParams.put("description", DisplayUtils.getString(context, R.string.text_like_notify_context_1));
            } else {
                notifyParams.put("title", DisplayUtils.getString(context, R.string.text_like_notify_title_2));
                notifyParams.put("description", DisplayUtils.getString(context, R.string.text_like_notify_context_2));
            }
        } else if (type == 2) {
            // The same cast over 3 gives 0, 1 or 2, which picks one of three super-like texts.
            int title = (int) (Math.random() * 3);
            if (title == 0) {
                notifyParams.put("title", DisplayUtils.getString(context, R.string.text_super_like_notify_title_1));
                String displayString = new String(Character.toChars(0x1F493)) + new String(Character.toChars(0x1F493)) + new String(Character.toChars(0x1F493)) + DisplayUtils.getString(context, R.string.text_super_like_notify_context_1);
                notifyParams.put("description", displayString);
            } else if (title == 1) {
                String notify = DisplayUtils.getString(context, R.string.text_super_like_notify_title_2)
                        + new String(Character.toChars(0x1F60D));
                notifyParams.put("title", notify);
                notifyParams.put("description",
                        new String(Character.toChars(0x1F61C)) + DisplayUtils.getString(context, R.string.text_super_like_notify_context_2));
            } else {
                String notify = DisplayUtils.getString(context, R.string.text_super_like_notify_title_3)
                        + new String(Character.toChars(0x1F493))
                        + new String(Character.toChars(0x1F493))
                        + new String(Character.toChars(0x1F493));
                notifyParams.put("title", notify);
                notifyParams.put("description",
                        DisplayUtils.getString(context, R.string.text_super_like_notify_context_3));
            }
        } else if (type == 5) {
            // Counts other than 0, 4 and 9 add no title or description here. handleBeLiked calls
            // this only for those three counts.
            int beLikeNum = Integer.parseInt(LoginController.getPreference(context, "total_liked_num", "0"));
            if (beLikeNum == 0) {
                notifyParams.put("title", DisplayUtils.getString(context, R.string.notify_be_liked_title_1));
                String emoji = new String(Character.toChars(0x2764));
                String description = String.format(DisplayUtils.getString(context, R.string.notify_be_liked_content_1), emoji, emoji, emoji);
                notifyParams.put("description", description);
            } else if (beLikeNum == 4) {
                String emoji = new String(Character.toChars(0x1F48E));
                String title = String.format(DisplayUtils.getString(context, R.string.notify_be_liked_title_5), emoji, emoji, emoji);
                notifyParams.put("title", title);
                String description = DisplayUtils.getString(context, R.string.notify_be_liked_content_5);
                notifyParams.put("description", description);
            } else if (beLikeNum == 9) {
                String emoji = new String(Character.toChars(0x2728));
                String title = String.format(DisplayUtils.getString(context, R.string.notify_be_liked_title_10), emoji, emoji, emoji);
                notifyParams.put("title", title);
                String description = DisplayUtils.getString(context, R.string.notify_be_liked_content_10);
                notifyParams.put("description", description);
            }
        } else if (currentMessage.isChatMessage()) {
            // A chat-type gift message gets the gift texts, which matches the gift branch further
            // down for non-chat messages.
            if (currentMessage.msgType == 905) {
                notifyParams.put("title", String.format(
                        DisplayUtils.getString(context, R.string.sc_text_push_gift_wow), EmojiUtils.toEmojiString(0x1F60D)));
                notifyParams.put("description",
                        DisplayUtils.getString(context, R.string.sc_text_push_gift_open));
            } else {
                notifyParams.put("title", DisplayUtils.getString(context, R.string.text_chat_notify_title));
                // With the center switch on, text shows the real body, while types 6, 4 and 7 show
                // fixed descriptions. With it off, every chat shows the generic content text, so
                // the message body never appears.
                if (NotifyConfig.isCenterSwitchOn(context)) {
                    if (type == 6) {
                        String description = DisplayUtils.getString(context, R.string.text_voice_des);
                        notifyParams.put("description", description);
                    } else if (type == 4) {
                        String description = DisplayUtils.getString(context, R.string.text_image_des);
                        notifyParams.put("description", description);
                    } else if (type == 7) {
                        String description = DisplayUtils.getString(context, R.string.text_gif_des);
                        notifyParams.put("description", description);
                    } else {
                        String description = currentMessage.body;
                        notifyParams.put("description", description);
                    }
                } else {
                    String description = DisplayUtils.getString(context, R.string.text_chat_notify_content);
                    notifyParams.put("description", description);
                }
            }
        } else if (type == 701) {
            if (!StringUtils.isEmpty(currentMessage.fromUid)) {
                notifyParams.put("userUid", currentMessage.fromUid);
            }
            notifyParams.put("title", DisplayUtils.getString(context, R.string.sc_notify_wink_be_liked_title));
            String description = String.format(DisplayUtils.getString(context, R.string.sc_notify_wink_be_liked_content),
                    EmojiUtils.toEmojiString(0x1F61C),
                    EmojiUtils.toEmojiString(0x1F60D),
                    EmojiUtils.toEmojiString(0x1F60D));
            notifyParams.put("description", description);
        } else if (type == 703) {
            if (!StringUtils.isEmpty(currentMessage.fromUid)) {
                notifyParams.put("userUid", currentMessage.fromUid);
            }
            notifyParams.put("title", DisplayUtils.getString(context, R.string.sc_notify_wink_match_successful_title));
            String description = String.format(DisplayUtils.getString(context, R.string.sc_notify_wink_match_successful_content),
                    EmojiUtils.toEmojiString(0x1F604),
                    EmojiUtils.toEmojiString(0x1F604),
                    EmojiUtils.toEmojiString(0x1F604));
            notifyParams.put("description", description);
        } else if (type == 704) {
            if (!StringUtils.isEmpty(currentMessage.fromUid)) {
                notifyParams.put("userUid", currentMessage.fromUid);
            }
            notifyParams.put("title", DisplayUtils.getString(context, R.string.sc_notify_wink_match_successful_title));
            String description = String.format(DisplayUtils.getString(context, R.string.sc_notify_wink_match_successful_content),
                    EmojiUtils.toEmojiString(0x1F604),
                    EmojiUtils.toEmojiString(0x1F604),
                    EmojiUtils.toEmojiString(0x1F604));
            notifyParams.put("description", description);
        } else if (currentMessage.msgType / 100 == 8) {
            notifyParams.put("title", DisplayUtils.getString(context, R.string.sc_notify_game_invite_join_game));
            notifyParams.put("description", DisplayUtils.getString(context, R.string.sc_notify_game_join_now));
        } else if (currentMessage.msgType == 708) {
            notifyParams.put("title", String.format(DisplayUtils.getString(context, R.string.sc_notify_wink_one_hours_left_title),
                    EmojiUtils.toEmojiString(0x1F60D)));
            notifyParams.put("description", DisplayUtils.getString(context, R.string.sc_notify_wink_one_hours_left_content));
        } else if (currentMessage.msgType == 906 || currentMessage.msgType == 905) {
            notifyParams.put("title", String.format(DisplayUtils.getString(context, R.string.sc_text_push_gift_wow), EmojiUtils.toEmojiString(0x1F60D)));
            notifyParams.put("description", DisplayUtils.getString(context, R.string.sc_text_push_gift_open));
        } else if (currentMessage.msgType == 902) {
            // The coin value is parsed again from the body. A parse failure leaves 0 in the
            // formatted description.
            int gold = 0;
            try {
                JSONObject json = new JSONObject(currentMessage.body);
                gold = json.getInt("coin");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyParams.put("title", DisplayUtils.getString(context, R.string.text_chat_notify_title));
            notifyParams.put("description",
                    String.format(DisplayUtils.getString(context, R.string.sc_notify_coins_you_get_coins), gold));
        } else {
            notifyParams.put("title", DisplayUtils.getString(context, R.string.text_chat_notify_title));
            String description = DisplayUtils.getString(context, R.string.text_chat_notify_content);
            notifyParams.put("description", description);
        }
    }

    /**
     * Appends one line per message to fcmlog.txt in the external storage root. The line holds the
     * current time, fromUid, toUid, body, formatted createTime and msgType. The file is created if
     * missing and opened in append mode. Every failure is swallowed, so logging never affects
     * routing.
     */
    private static void writeFcmLog(FireBaseMessage firebaseMessage) {
        // 调试使用：把消息内容直接放到内存卡

        try {
            File messageFile = new File(Environment.getExternalStorageDirectory(), "fcmlog.txt");
            if (!messageFile.exists()) {
                try {
                    messageFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Checked again because createNewFile can fail. In that case nothing is written.
            if (messageFile.exists()) {
                FileWriter messageFileWriter = null;
                try {
                    messageFileWriter = new FileWriter(Environment.getExternalStorageDirectory() + "/fcmlog.txt", true);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (messageFileWriter != null && firebaseMessage != null) {
                    try {
                        String writeStr;
                        StringBuffer str = new StringBuffer();
                        str.append(DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
                        str.append(" fromId : " + firebaseMessage.fromUid);
                        str.append(" toUid : " + firebaseMessage.toUid);
                        str.append(" msg : " + firebaseMessage.body);
                        str.append(" time : " + DateUtils.format(Long.valueOf(firebaseMessage.createTime), "yyyy-MM-dd HH:mm:ss"));
                        str.append(" msgType : " + firebaseMessage.msgType);
                        str.append("\n");
                        writeStr = str.toString();

                        messageFileWriter.write(writeStr);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        //do noting
                    }
                }
                // Closed in its own step so the writer is released even when the write itself
                // failed.
                if (messageFileWriter != null) {
                    try {
                        messageFileWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            //do noting
        }
    }

    /**
     * Receives the outcome of subscribeTopic. At most one method is called, and only after the
     * subscription task completes.
     */
    public interface SubscribeCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Sends a send error to every non-null listener. It does nothing when no listeners are
     * registered or the model is null.
     */
    public static void notifyError(int errorCode, ChatMessageModel chatMessageModel) {
        if (CollectionUtils.isEmpty(listeners) || chatMessageModel == null) {
            return;
        }
        for (ChatMessageListener listener : listeners) {
            if (listener != null) {
                listener.onError(errorCode, chatMessageModel);
            }

        }
    }

    /**
     * Sends a successful send to every non-null listener, under the same empty-list and null-model
     * guards as notifyError.
     */
    public static void notifySendSuccess(ChatMessageModel chatMessageModel) {
        if (CollectionUtils.isEmpty(listeners) || chatMessageModel == null) {
            return;
        }
        for (ChatMessageListener listener : listeners) {
            if (listener != null) {
                listener.onSendSuccess(chatMessageModel);
            }

        }
    }

    /**
     * Subscribes asynchronously and reports the result through the callback when one is given. A
     * NullPointerException while getting the FirebaseMessaging instance is swallowed, and in that
     * case the callback is never called.
     */
    public static void subscribeTopic(String topic, final SubscribeCallback callback) {
        LogUtils.log("FireBaseMessage", "订阅主题 ： " + topic);
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            LogUtils.log("FireBaseMessage", task.isSuccessful() ? "订阅成功！！！" : "订阅失败！！！");
                            if (callback != null) {
                                if (task.isSuccessful()) {
                                    callback.onSuccess();
                                } else {
                                    callback.onFailure();
                                }
                            }
                        }
                    });
        } catch (NullPointerException e) {
            //do noting
        }
    }

    /**
     * Unsubscribes asynchronously with no callback, so the outcome is visible only in the log.
     */
    public static void unsubscribeTopic(String topic) {
        LogUtils.log("FireBaseMessage", "退订主题 ： " + topic);
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            LogUtils.log("FireBaseMessage", task.isSuccessful() ? "退订成功！！！" : "退订失败！！！");
                        }
                    });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
