/*
 * Holds the logged-in user's session state in one process-wide singleton. It keeps the current
 * user record as JSON in SharedPreferences, an in-memory friend map keyed by uid that is mirrored
 * into a local friend database, and the daily like, cancel and match allowances and counters.
 * Friend data arrives from several sources: paged server group sync, IM conversation lists and
 * lookups, push messages, and single-user status calls. Each source is merged into friendMap, and
 * many paths also write the change through FriendDataBaseUtil. init must be called first to set
 * the application context. loadUserData then, after a short delay, registers the push listener,
 * loads friends from the database and restores the counters, while login, logout and
 * profile-completeness checks read and write the current user held here.
 */
package com.cydelor.challenge.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.friendship.TIMFriendCheckInfo;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.addressBook.IndexBar.bean.SimpleFriendBean;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.database.FriendDataBaseUtil;
import com.cydelor.challenge.database.MessageHistoryUtil;
import com.cydelor.challenge.database.UserEventTable;
import com.cydelor.challenge.push.im.ChatMessageHelper;
import com.cydelor.challenge.push.im.ChatMessageListener;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.pushCore.FireBaseMessage;
import com.cydelor.challenge.push.pushCore.PushMessageHandler;
import com.cydelor.challenge.push.systemPush.PushTopicHelper;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.ChallengeInitResult;
import com.cydelor.challenge.server.model.FriendListResult;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.user.FriendStatusResult;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.user.UserInListModel;
import com.cydelor.challenge.user.UserProfileInfo;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.DialogUtils;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.challenge.util.SensitiveWordFilter;
import com.cydelor.challenge.util.TaskExecutor;
import com.cydelor.challenge.vote.GameStatusResponse;
import com.cydelor.common.network.RetrofitFactory;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.chat.ChatManager;
import com.cydelor.im.callback.MessageCallback;
import com.cydelor.im.conversation.ConversationManager;
import com.cydelor.im.client.chat.message.TimMessageConverter;
import com.cydelor.login.LoginController;
import com.cydelor.login.LoginManager2;
import com.cydelor.login.server.LoginResultModel;
import com.cydelor.login.thirdLogin.LoginCallback;
import com.cydelor.login.thirdLogin.UserInfoFromThirdPart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.RejectedExecutionException;

public class UserManager {

    /**
     * Assigned during class initialisation by calling getInstance itself, so the singleton exists
     * as soon as the class is loaded. Being volatile makes the reference written by one thread
     * visible to every other thread that reads it.
     */
    private static volatile UserManager instance = getInstance();
    public long lastRequestTime;
    public MatchUser systemUser;
    public int tabIndex;
    public long sessionStartTime;
    public int swipeCount;
    public int cardIndex;
    public String lastSentUid;
    public String lastMatchUid;
    public boolean hasChanged;
    private UserBaseInfo currentUser;  // 当前用户基本信息
    private UserProfileInfo userProfile;
    /**
     * Created lazily by addUserInfoListener and notified from setCurrentUser. It stays null until
     * the first listener registers, which is why setCurrentUser checks it with
     * CollectionUtils.isEmpty.
     */
    private List<UserInfoListener> userInfoListeners;
    /**
     * A concurrent sorted map, so iteration sees entries in ascending uid order and may run while
     * other threads put or remove entries. saveFriendListIfSynced and saveFriendList with
     * updateAll replace the whole reference, so a caller that kept the old map would keep reading
     * stale entries.
     */
    public Map<String, MatchUser> friendMap = new ConcurrentSkipListMap<>();
    public long lastFriendSyncTime;
    /**
     * These three flags record which friendType group has finished paging in syncFriendGroup: type
     * 0, type 1, and any other type. saveFriendListIfSynced acts only when all three are true, and
     * it resets them afterwards.
     */
    private boolean friendSyncDone0;
    private boolean friendSyncDone1;
    private boolean friendSyncDone2;
    /**
     * Collects the pages returned by every syncFriendGroup call until saveFriendListIfSynced
     * converts them into friendMap and clears the list.
     */
    private List<UserInListModel> UserInListModelList = new ArrayList<>();
    /**
     * Set to true by loadUserData. It is cleared when a group request fails or gets an unexpected
     * code, or when all groups finish in saveFriendListIfSynced.
     */
    private boolean isSyncing = false;
    /**
     * A value of -1 means the count has not been read yet; getReceiveLikeCount and
     * getSuperLikeCount then load it from ChallengePrefs on first access.
     */
    private int receiveLikeCount = -1;
    private int superLikeCount = -1;
    /**
     * Date string from ChatTimeUtils.todayDateString. getChallengeInit compares it with today's
     * string to decide when to reset the daily allowances. loadUserData records it before
     * restoring those allowances.
     */
    private String lastDayStamp = "";
    public int chatRefreshSeconds = 60;
    public int dailyLimit;
    public int superLikeLimit = 15;
    public int cancelLimit = 20;
    public int swipeLimit = 50;
    public int likeLimit = 100;
    /**
     * Stays null until initChallengeTimes restores or builds it, or until setChallengeInit
     * replaces it. getChallengeInit never hands out null.
     */
    private ChallengeInitResult challengeInit = null;
    private Context context;
    private FriendListCallback friendListListener;
    /**
     * Holds the uid that loadUserData last finished loading. A second call for the same uid
     * returns at once, and logout resets it so the next login loads again.
     */
    private String lastUid = "";
    public int selectedIndex = -1;
    public boolean isRefreshing = false;

    public int dailyFreeTimes = 0;

    /**
     * 单例获取方法
     *
     * @return 单例
     */
    public static UserManager getInstance() {
        // Double-checked locking. The outer test skips the lock on the usual path, and the inner
        // test stops a second instance when two threads both passed the outer test while it was
        // null.
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }

    private UserManager() {
    }

    public Context getContext() {
        return context;
    }

    /**
     * Each call adds another listener to PushMessageHandler. Only onReceive does work: it hands
     * every incoming push to handlePushMessage, and the send callbacks are left empty.
     */
    private void registerMessageListener() {
        PushMessageHandler.addListener(new ChatMessageListener() {
            @Override
            public void onSendSuccess(ChatMessageModel messageModel) {
            }

            @Override
            public void onError(int code, ChatMessageModel messageModel) {
            }

            @Override
            public boolean onReceive(FireBaseMessage firebaseMessage) {
                UserManager.this.handlePushMessage(firebaseMessage);
                return false;
            }
        });
    }


    /**
     * Builds address-book entries (uid, head image, name) from every friend except the system user
     * entry. The result is a new list, and an empty map gives an empty list.
     */
    public ArrayList<SimpleFriendBean> getSimpleFriends() {
        ArrayList<SimpleFriendBean> addressItems = new ArrayList<>();
        try {
            for (Map.Entry<String, MatchUser> entry : friendMap.entrySet()) {
                if (entry.getValue().uid.equals("systemUser")) {
                    continue;
                }
                SimpleFriendBean item = new SimpleFriendBean();
                item.uid = entry.getValue().uid;
                item.headImage = entry.getValue().headImg;
                item.userName = entry.getValue().userName;
                addressItems.add(item);
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        return addressItems;
    }

    /**
     * 根据 friendState 获取某一类
     */
    public List<MatchUser> getFriendsByState(int friendState) {
        if (friendMap == null) {
            return new ArrayList<>();
        }
        List<MatchUser> list = new ArrayList<>();
        try {
            for (Map.Entry<String, MatchUser> entry : friendMap.entrySet()) {
                if (entry.getValue().friendState == friendState) {

                    MatchUser match = entry.getValue();
                    list.add(match);
                    LogUtils.d("UserManager", match.logUser());
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        LogUtils.d("UserManager", "========end : " + list.size() + "=============");
        return list;
    }

    /**
     * 根据 friendType 获取某一类
     */
    public List<MatchUser> getFriendsByType(int friendType) {
        if (friendMap == null) {
            return new ArrayList<>();
        }
        List<MatchUser> list = new ArrayList<>();
        try {
            Iterator<Map.Entry<String, MatchUser>> iterator = friendMap.entrySet().iterator();
            LogUtils.d("UserManager", "=========getType : " + friendType + "===============");
            while (iterator.hasNext()) {
                Map.Entry<String, MatchUser> entry = iterator.next();
                if (entry.getValue().friendState == 1
                        && entry.getValue().friendType == friendType) {

                    MatchUser match = entry.getValue();
                    list.add(match);
                    LogUtils.d("UserManager", match.logUser());
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        LogUtils.d("UserManager", "========end : " + list.size() + "=============");
        return list;
    }

    /**
     * Stops at the first entry whose friendState matches. An empty map returns false without
     * scanning.
     */
    public boolean hasFriendState(int friendState) {
        if (CollectionUtils.isEmpty(friendMap)) {
            return false;
        }
        try {
            for (Map.Entry<String, MatchUser> entry : friendMap.entrySet()) {
                if (entry.getValue().friendState == friendState) {
                    return true;
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only when an entry of the given state has a recentMsg and that message reports
     * isNewMessage. Entries without a recent message are skipped.
     */
    public boolean hasNewMessage(int friendState) {
        if (CollectionUtils.isEmpty(friendMap)) {
            return false;
        }
        try {
            for (Map.Entry<String, MatchUser> entry : friendMap.entrySet()) {
                if (entry.getValue().friendState == friendState && entry.getValue().recentMsg != null &&
                        entry.getValue().recentMsg.isNewMessage()) {
                    return true;
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * These three wrappers select states 2, 0 and 1 of getFriendsByState.
     */
    public List<MatchUser> getRequestFriends() {
        return getFriendsByState(2);
    }

    public List<MatchUser> getStrangerFriends() {
        return getFriendsByState(0);
    }

    public List<MatchUser> getMatchedFriends() {
        return getFriendsByState(1);
    }

    /**
     * 所有的陌生人加朋友
     */
    public List<MatchUser> getVisibleFriends() {
        List<MatchUser> list = new ArrayList<>();
        try {
            for (Map.Entry<String, MatchUser> entry : friendMap.entrySet()) {
                if ((entry.getValue().friendState == 0
                        && entry.getValue().beDelete == 0)
                        || (entry.getValue().friendState == 1
                        && entry.getValue().isDatingLiveUser())) {

                    if (entry.getValue().uid.equals("systemUser")) {
                        continue;
                    }
                    if (entry.getValue().isDatingLiveUser() && (TimeUtils.currentTime() / 1000L)
                            > entry.getValue().expireTime) {
                        continue;
                    }

                    MatchUser match = entry.getValue();
                    list.add(match);
                    LogUtils.d("UserManager", match.logUser());
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }

        LogUtils.d("UserManager", "========end : " + list.size() + "=============");
        return list;
    }

    @Deprecated
    public void syncAllFriendGroups() {
        // Requires a valid gender and birthday for the current user. It then starts three
        // independent paged syncs from time 0, one per friendType, and the last group to finish
        // triggers the merge in saveFriendListIfSynced.
        if (!isFullyRegistered()) {
            return;
        }
        getInstance().syncFriendGroup(0, 0, 0L);
        getInstance().syncFriendGroup(0, 1, 0L);
        getInstance().syncFriendGroup(0, 2, 0L);
    }

    /**
     * 同步好友列表 每类好友分类同步
     */
    @Deprecated
    public void syncFriendGroup(final int friendState, final int friendType, final long lastTime) {

        // The uid of the current user is used three times below, as path segment and as two
        // request parameters. Without a user there is nothing to build the URL from, so the method
        // returns.
        if (getInstance().getCurrentUser() == null) {
            return;
        }

        String url = buildApiUrl(String.format(Locale.ENGLISH, "/friends/%s/group", getInstance().getCurrentUser().uid));
        ServerApiFactory.getApi().getFriendGroups(getInstance().getCurrentUser().uid, friendState, friendType, lastTime, getInstance().getCurrentUser().uid, url).enqueue(new ResponseCallback<BaseResponseModel<FriendListResult>>() {
            @Override
            protected void onSuccess(BaseResponseModel<FriendListResult> baseResponseModel) {
                // Every page is appended to the shared buffer. A flag of 1 requests the next page
                // using the returned timeStamp as the cursor, and a flag of 0 ends this group. Any
                // other flag leaves the group neither continued nor marked done.
                if (!CollectionUtils.isEmpty(baseResponseModel.data.friendsList)) {
                    UserManager.this.UserInListModelList.addAll(baseResponseModel.data.friendsList); //加入到大列表
                }
                if (baseResponseModel.data.flag == 1) { //继续拉取更多
                    syncFriendGroup(friendState, friendType, baseResponseModel.data.timeStamp);
                } else if (baseResponseModel.data.flag == 0) { // 某块拉取完成
                    long time = baseResponseModel.data.timeStamp;
                    // A non-positive server timestamp falls back to the current time in seconds,
                    // so a timeStamp of 0 is saved as now/1000. Type 0 stores the friend sync
                    // time, type 1 stores the active-friend sync time, and other types store
                    // nothing.
                    time = time <= 0 ? TimeUtils.currentTime() / 1000L : time;

                    if (friendType == 0) {
                        friendSyncDone0 = true;
                        ChallengePrefs.saveFriendSyncTime(context, time);
                    } else if (friendType == 1) {
                        friendSyncDone1 = true;
                        ChallengePrefs.saveActiveFriendSyncTime(context, time);
                    } else {
                        friendSyncDone2 = true;
                    }
                    saveFriendListIfSynced();
                }
            }

            @Override
            protected void onOtherCode(BaseResponseModel<FriendListResult> baseResponseModel) {
                LogUtils.d("SyncFriendList", "request from server other code");
                // On an unexpected code or a failure only isSyncing is cleared. Pages already
                // collected and the flags of other groups stay as they are.
                isSyncing = false;
            }

            @Override
            protected void onFail(int errorCode, String message) {
                LogUtils.d("SyncFriendList", "request from server fail");
                isSyncing = false;
            }
        });
    }

    /**
     * 转换为新的好友类型
     */
    public List<MatchUser> convertToMatchUsers(List<UserInListModel> models) {

        if (CollectionUtils.isEmpty(models)) {
            return new ArrayList<>();
        }
        List<MatchUser> matches = new ArrayList<>();

        for (UserInListModel model : models) {
            MatchUser match = convertToMatchUser(model);
            if (match != null) {
                matches.add(match);
            }
        }
        return matches;
    }

    /**
     * Builds a fresh MatchUser from the server model. It then copies the locally tracked fields
     * (send type, expiry, online state and its request time, dating action status, status) from
     * the existing friendMap entry, so a server refresh does not wipe them.
     */
    private MatchUser convertToMatchUser(UserInListModel model) {
        if (model.friendState == -1) {
            return null;
        }
        MatchUser match;
        MatchUser oldMatch = friendMap.get(model.uid);
        match = model.toMatchUser();
        // 保留本地已有的数据
        if (oldMatch != null) {
            match.sendType = oldMatch.sendType;
            match.expireTime = oldMatch.expireTime; // 过期时间
            match.onlineState = oldMatch.onlineState; // 联系人的在线状态
            match.onlineStateRequestTime = oldMatch.onlineStateRequestTime; // 拉取在线状态的时间
            match.datingActionStatus = oldMatch.datingActionStatus;
            match.status = oldMatch.status;
        }

        // The update time is chosen as follows. A chat recentMsg newer than updateTime wins;
        // otherwise a negative updateTime falls back to the model's createTime. For example,
        // updateTime -1 with a chat message sent at 500 becomes 500, and updateTime -1 with no
        // message becomes createTime. An updateTime of 300 with no newer chat message stays 300.
        if (match.updateTime < 0 || (match.recentMsg != null && match.recentMsg.sendTime > match.updateTime && match.recentMsg.isChatMessage())) {
            if (match.recentMsg != null && match.recentMsg.sendTime > match.updateTime && match.recentMsg.isChatMessage()) {
                match.updateTime = match.recentMsg.sendTime;
            } else {
                match.updateTime = model.createTime;
            }
        }

        // A state-2 entry with fromType 1 that still has status 0 after the copy above is moved to
        // status 2.
        if (match.friendState == 2 && match.fromType == 1 && match.status == 0) {
            match.status = 2;
        }
        return match;
    }

    /**
     * Works like convertToMatchUsers, but mergeMatchUser returns the same object it was given. The
     * MatchUser instances in the input list are therefore changed in place, and those same
     * instances end up in the result.
     */
    public List<MatchUser> mergeMatchUsers(List<MatchUser> lists) {
        if (CollectionUtils.isEmpty(lists)) {
            return new ArrayList<>();
        }
        List<MatchUser> matches = new ArrayList<>();

        for (MatchUser list : lists) {
            MatchUser match = mergeMatchUser(list);
            if (match != null) {
                matches.add(match);
            }
        }
        return matches;
    }

    private MatchUser mergeMatchUser(MatchUser matchUser) {
        if (matchUser.friendState == -1) {
            return null;
        }
        // Uses the same preservation and update-time rules as convertToMatchUser. The only
        // difference is that the fallback createTime comes from the MatchUser itself.
        MatchUser oldMatch = friendMap.get(matchUser.uid);
        // 保留本地已有的数据
        if (oldMatch != null) {
            matchUser.sendType = oldMatch.sendType;
            matchUser.expireTime = oldMatch.expireTime; // 过期时间
            matchUser.onlineState = oldMatch.onlineState; // 联系人的在线状态
            matchUser.onlineStateRequestTime = oldMatch.onlineStateRequestTime; // 拉取在线状态的时间
            matchUser.datingActionStatus = oldMatch.datingActionStatus;
            matchUser.status = oldMatch.status;
        }

        if (matchUser.updateTime < 0 || (matchUser.recentMsg != null && matchUser.recentMsg.sendTime > matchUser.updateTime && matchUser.recentMsg.isChatMessage())) {
            if (matchUser.recentMsg != null && matchUser.recentMsg.sendTime > matchUser.updateTime && matchUser.recentMsg.isChatMessage()) {
                matchUser.updateTime = matchUser.recentMsg.sendTime;
            } else {
                matchUser.updateTime = matchUser.createTime;
            }
        }

        if (matchUser.friendState == 2 && matchUser.fromType == 1 && matchUser.status == 0) {
            matchUser.status = 2;
        }
        return matchUser;
    }

    /**
     * 更新最近消息
     */
    public void updateRecentMessage(String uid, final ChatMessageModel recentMsg) {
        // An unknown uid or a null map ends the call with nothing saved.
        if (friendMap == null || uid == null) {
            return;
        }
        final MatchUser match = friendMap.get(uid);
        if (match == null) {
            return;
        }
        if (recentMsg != null) {
            // sendType always takes the new message's type. recentMsg is replaced only by a
            // strictly newer sendTime, so a message with an equal timestamp keeps the old one.
            match.sendType = recentMsg.type;

            if (match.recentMsg == null || recentMsg.sendTime > match.recentMsg.sendTime) {
                match.recentMsg = recentMsg;
            }
        }
        friendMap.put(match.uid, match);
        // Persistence runs in the background and checks for a current user only when it runs. The
        // captured match is the same object held in friendMap, so it is saved in whatever state
        // that object is in at that moment.
        DisplayUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (UserManager.this.currentUser != null) {
                    FriendDataBaseUtil.saveOrUpdateFriendInfo(UserManager.this.currentUser.uid, match);
                }
            }
        });
    }

    public void removeRecentMessage(String uid, ChatMessageModel chatMessageModel) {
        final MatchUser match = friendMap.get(uid);
        if (match == null) {
            return;
        }
        // With a message given, recentMsg is cleared only when ChatMessageHelper.toFireBaseMessage
        // of it equals the stored recentMsg. A null argument clears it unconditionally.
        if (chatMessageModel != null) {
            if (ChatMessageHelper.toFireBaseMessage(chatMessageModel).equals(match.recentMsg)) {
                match.recentMsg = null;
            }
        } else {
            match.recentMsg = null;
        }
        friendMap.put(match.uid, match);
        DisplayUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (UserManager.this.currentUser != null) {
                    FriendDataBaseUtil.saveOrUpdateFriendInfo(UserManager.this.currentUser.uid, match);
                }
            }
        });
    }

    /**
     * 所有分组都同步完成时保存朋友列表
     */
    private void saveFriendListIfSynced() {
        // Nothing happens until every group has reported done, and a logged-out user skips the
        // merge altogether.
        if (currentUser == null) {
            return;
        }

        if (friendSyncDone0 && friendSyncDone1 && friendSyncDone2) {
            LogUtils.d("SyncFriendList", "user list size = " + UserInListModelList.size());
            LogUtils.d("FriendList", "======request from server all == done=======");

            LogUtils.d("SyncFriendList", "======start update friend list======");
            LogUtils.beginTrace("SyncFriendList");

            // The new map is filled completely before the swap below. Readers therefore see either
            // the old map or the finished new one, never a half-built map. A uid repeated across
            // pages keeps the last converted entry.
            Map<String, MatchUser> newMatches = new ConcurrentSkipListMap<>();
            List<MatchUser> matches = convertToMatchUsers(UserInListModelList);

            for (MatchUser match : matches) {
                newMatches.put(match.uid, match);
                LogUtils.d("SyncFriendList", match.logUser());
            }

            // Database rows for uids that the server no longer returns are deleted before the
            // in-memory map is replaced.
            for (String uid : friendMap.keySet()) {
                if (newMatches.get(uid) == null) {
                    // 已经不是你的好友了，删除
                    FriendDataBaseUtil.removeFriend(currentUser.uid, uid);
                }
            }
            friendMap = newMatches;
            // The buffer and flags are reset so that a later syncAllFriendGroups starts collecting
            // from scratch.
            UserInListModelList.clear();
            friendSyncDone0 = false;
            friendSyncDone1 = false;
            friendSyncDone2 = false;

            FriendDataBaseUtil.saveFriendList(currentUser.uid, getFriendListCopy());
            LogUtils.endTrace("SyncFriendList");
            if (friendListListener != null) {
                friendListListener.onFriendsLoaded(getStrangerFriends());
            }
            isSyncing = false;
        }
    }

    public void updateConversations(List<TIMConversation> list) {

        // Null or empty lists are ignored. For each conversation, the first message converted from
        // its last IM message becomes the recent message.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        for (TIMConversation conversation : list) {
            List<ChatMessageModel> messages = TimMessageConverter.convertMessage(conversation.getLastMsg());
            if (CollectionUtils.isEmpty(messages)) {
                continue;
            }

            // admin 和 ufoto 的会话更新到系统用户，其它更新到好友列表
            if (conversation.getPeer().equals("admin") || conversation.getPeer().equals("ufoto")) {
                if (systemUser == null) {
                    continue;
                }
                if (conversation.getUnreadMessageNum() > 0) {
                    systemUser.unRead = (int) conversation.getUnreadMessageNum();
                }
                systemUser.recentMsg = messages.get(0);
            } else {
                // Peers that are not already in friendMap are skipped; no entry is created for
                // them here.
                final MatchUser match = friendMap.get(conversation.getPeer());
                if (match == null) {
                    continue;
                }
                // The unread count is overwritten only when the conversation reports a positive
                // number. A zero leaves the earlier count in place.
                if (conversation.getUnreadMessageNum() > 0) {
                    match.unRead = (int) conversation.getUnreadMessageNum();
                }
                match.recentMsg = messages.get(0);

                if (match.recentMsg != null) {
                    final ChatMessageModel recentMsg = match.recentMsg;
                    // The body is masked with '*' by the filter. updateFriend, which also persists
                    // the entry, runs only from the onTextFiltered callback.
                    SensitiveWordFilter.filterText(match.recentMsg.body, '*', 1, new SensitiveWordFilter.SensitiveWordCallback() {
                        @Override
                        public void onTextFiltered(String text) {

                            recentMsg.body = text;
                            updateFriend(match);
                        }

                        @Override
                        public void onChatMessagesFiltered(List<ChatMessageModel> messageModels) {

                        }

                        @Override
                        public void onMatchUsersFiltered(List<MatchUser> matchUsers) {

                        }
                    });
                }
            }
        }
    }

    /**
     * 合并保存
     */
    private void saveFriendList(List<MatchUser> serverList, boolean updateAll) {

        // Merges a list that came from IM. updateAll true makes it the complete friend set, while
        // false only adds or replaces the listed users.
        if (currentUser == null) {
            return;
        }

        Map<String, MatchUser> newMatches = new ConcurrentSkipListMap<>();
        List<MatchUser> matches = mergeMatchUsers(serverList);

        for (MatchUser match : matches) {
            // The two system peers never enter the friend map from this path; they are shown
            // through systemUser.
            if ("admin".equals(match.uid)  // admin 和 ufoto 不进好友列表
                    || "ufoto".equals(match.uid)) {
                continue;
            }
            if (newMatches.get(match.uid) != null) {
                LogUtils.d("UserManager", match.uid + "  重复");
            }

            // When the incoming user has no recent message, the recent message, unread count and
            // expiry of the existing entry are carried over. A newer IM result therefore keeps the
            // conversation preview it already had.
            if (match.recentMsg == null && friendMap.get(match.uid) != null && friendMap.get(match.uid).recentMsg != null) {
                match.recentMsg = friendMap.get(match.uid).recentMsg;
                match.unRead = friendMap.get(match.uid).unRead;
                match.expireTime = friendMap.get(match.uid).expireTime;
            }

            // Dating-live users without a known positive expiry ask the server for their status.
            // The answer arrives asynchronously and updates the entry through updateFriend.
            if (match.isDatingLiveUser() && match.expireTime <= 0) {
                syncDatingStatus(match.uid);
            }

            newMatches.put(match.uid, match);
            LogUtils.d("UserManager", match.logUser());
        }
        LogUtils.d("UserManager", "原始数据 ： " + serverList.size() + " 真实长度 ：" + newMatches.size());

        if (updateAll) {
            LogUtils.d("UserManager", "================ update all ==================");
            // Only with updateAll are uids missing from the new set removed from the database,
            // before the map reference is swapped.
            for (String uid : friendMap.keySet()) {
                //删除
                if (newMatches.get(uid) == null) {
                    FriendDataBaseUtil.removeFriend(currentUser.uid, uid);
                    LogUtils.d("UserManager", "remove" + uid);
                }
            }
            friendMap = newMatches;
        } else {
            LogUtils.d("UserManager", "================ update some body ==================");
            for (Map.Entry<String, MatchUser> entry : newMatches.entrySet()) {
                MatchUser matchUser = entry.getValue();
                friendMap.put(matchUser.uid, matchUser);
                LogUtils.d("UserManager", matchUser.logUser());
            }
        }
        LogUtils.d("UserManager", "================ done ==================");

        // Only the users in this batch are written to the database, not the whole map.
        FriendDataBaseUtil.saveFriendList(currentUser.uid, new ArrayList<>(newMatches.values()));

        // The system user is put back into the map after the swap, because newMatches never
        // contains it.
        if (systemUser != null) {
            FriendDataBaseUtil.saveOrUpdateFriendInfo(currentUser.uid, systemUser);
            friendMap.put(systemUser.uid, systemUser);
        }

        if (friendListListener != null) {
            friendListListener.onFriendsLoaded(getStrangerFriends());
        }
    }

    private void handlePushMessage(final FireBaseMessage firebaseMessage) {

        if (firebaseMessage == null) {
            return;
        }

        // Chat pushes are converted and given type 5. They are cached in the message history
        // before the sender check, so a message from someone not yet in friendMap is still stored.
        if (firebaseMessage.isChatMessage()) {

            ChatMessageModel chatMessageModel = ChatMessageHelper.toChatMessageModel(context, firebaseMessage);
            if (chatMessageModel == null) {
                return;
            }
            chatMessageModel.type = 5;

            MessageHistory.cacheMessage(context, chatMessageModel.toUid, chatMessageModel.fromUid, chatMessageModel);

            if (friendMap == null || friendMap.get(chatMessageModel.fromUid) == null) {
                return;
            }
            // For a known sender the push becomes the recent message, marked unread, and the
            // conversation-wide unread count rises by one. Nothing is written to the friend
            // database here.
            MatchUser user = friendMap.get(chatMessageModel.fromUid);
            user.recentMsg = chatMessageModel;
            user.recentMsg.isRead = 0;
            ConversationManager.Companion.getInstance().addUnreadCount(1);
        } else if (firebaseMessage.msgType == 3) {
            // For msgType 3 from an unknown sender, a minimal entry is added that has only the uid
            // and isNew set to 0.
            if (friendMap.get(firebaseMessage.fromUid) == null) {
                MatchUser user = new MatchUser();
                user.uid = firebaseMessage.fromUid;
                user.isNew = 0L;
                synchronized (friendMap) {
                    friendMap.put(user.uid, user);
                }
            }
        } else if (firebaseMessage.isDatingMessage()) {//更新dating信息
            // Dating pushes act only on a known friend whose status is still 0. Each of the three
            // handled types changes different fields, and other dating types do nothing.
            MatchUser matchUser = getFriend(firebaseMessage.fromUid);
            if (matchUser == null) {
                return;
            }
            switch (firebaseMessage.msgType) {
                case 701:
                    if (matchUser.status == 0) {
                        matchUser.datingActionStatus = 2;
                    }
                    break;

                case 702:
                    if (matchUser.status == 0) {
                        matchUser.status = 1;
                    }
                    break;

                case 704:
                    if (matchUser.status == 0) {
                        matchUser.status = 3;
                        matchUser.friendState = 0;
                    }
                    break;
            }
        }
    }

    public void init(Context context) {
        // The application context is kept rather than the argument, so a short-lived Activity
        // passed in is not held by the singleton. The user saved in preferences is loaded straight
        // away.
        this.context = context.getApplicationContext();
        currentUser = loadUserFromPrefs(this.context);

    }

    private void initChallengeTimes() {

        // Needs a logged-in user. The user's stored JSON, when there is any, is restored as is.
        if (currentUser == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("sp_name_user", Context.MODE_PRIVATE);
        String times = prefs.getString("sp_key_user_times_data", "");
        if (!StringUtils.isEmpty(times)) {
            challengeInit = JsonUtils.fromJson(times, ChallengeInitResult.class);
        }
        // The defaults apply when nothing could be restored. Likes start at 100, super likes at 6
        // for VIP users and 1 otherwise, cancels at 1, both activity counters at 3, and everything
        // else at zero or false, with currentTime set to now in seconds.
        if (challengeInit == null) {
            challengeInit = new ChallengeInitResult();
            challengeInit.likeNum = 100;
            challengeInit.buyLikeNum = 0;
            challengeInit.superLikeNum = (currentUser != null && currentUser.isVipUser()) ? 6 : 1;
            challengeInit.buySuperLikeNum = 0;
            challengeInit.cancelNum = 1;
            challengeInit.buyCancelNum = 0;
            challengeInit.ttl = 0;
            challengeInit.headIllegal = false;
            challengeInit.currentTime = TimeUtils.currentTime() / 1000L;
            challengeInit.likeNum = 100;
            challengeInit.beLikedNum = 0;
            challengeInit.beSuperLikedNum = 0;
            challengeInit.sentSuperLIkedNum = 0;
            challengeInit.matchNum = 0;
            challengeInit.activity2019Times = 3;
            challengeInit.activity2019TaskRemain = 3;
        }
    }

    public void loadUserData() {
        // Returns early when the data for this uid is already loaded. lastUid is set only inside
        // the delayed task below.
        if (currentUser != null && lastUid.equals(currentUser.uid)) {
            return;
        }
        isSyncing = true;
        // Runs after 500 ms. The task checks currentUser and context again, because either may
        // have changed during the delay.
        DisplayUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentUser == null || context == null) {
                    return;
                }
                dailyFreeTimes = ChallengePrefs.getUnreadLotteryNumber(context);
                registerMessageListener();//注册监听器，准备接收消息
                instance.loadFriendsFromDb();
                // The date stamp is recorded before initChallengeTimes. getChallengeInit then sees
                // today's date and does not reset the allowances just restored.
                lastDayStamp = ChatTimeUtils.todayDateString();//记录当前日期

                initChallengeTimes();//初始化challenge times
                lastUid = currentUser.uid;

                sessionStartTime = ChallengePrefs.getGoldCoinAmount(context);

                // The system user comes from the database when it is stored there. Otherwise it is
                // requested from the server, with no callback.
                systemUser = FriendDataBaseUtil.getFriendInfo(currentUser.uid, "systemUser");
                if (systemUser == null) {
                    loadSystemUser(null);
                }
            }
        }, 500L);
    }

    public void setMessageRead(String uid, boolean isMe) {

        // Each step looks the friend up again through the singleton. A missing friend or a friend
        // without a recent message leaves everything unchanged.
        if (UserManager.getInstance().getFriend(uid) == null) {
            return;
        }

        if (UserManager.getInstance().getFriend(uid).recentMsg == null) {
            return;
        }
        //设置已读标记
        UserManager.getInstance().getFriend(uid).recentMsg.isRead = isMe ? 0 : 1;
        // An isNew of 0 is replaced by the friend's createTime.
        if (UserManager.getInstance().getFriend(uid).isNew == 0L) {
            UserManager.getInstance().getFriend(uid).isNew = UserManager.getInstance()
                    .getFriend(uid).createTime;
        }
    }

    public void setRecentMessage(String uid, ChatMessageModel recentMsg) {
        if (UserManager.getInstance().getFriend(uid) == null) {
            return;
        }

        // A null recentMsg is stored as given and so clears the current one.
        UserManager.getInstance().getFriend(uid).recentMsg = recentMsg;
    }

    /**
     * Shorthand for buildSignedUrl with version "v1".
     */
    public static String buildApiUrl(String path) {
        return buildSignedUrl(path, "v1");
    }

    public static String buildSignedUrl(String path, String version) {
        // Returns null when no user is logged in or the token is empty, so callers get no URL
        // rather than an unsigned one.
        if (getInstance().getCurrentUser() == null || StringUtils.isEmpty(getInstance().getCurrentUser().token)) {
            return null;
        }
        String commonPath;
        // The prefix depends on the package type. For example, path "/friends/u1/group" with
        // version "v1" in the snap package becomes "/snap/v1/friends/u1/group?token=" plus the
        // token, and that string is passed to RetrofitFactory.sign.
        if (PackageHelper.isSelfiePackage()) {
            commonPath = "/selfie/" + version + path;
        } else if (PackageHelper.isSnapPackage()) {
            commonPath = "/snap/" + version + path;
        } else {
            commonPath = "/social/" + version + path;
        }
        LogUtils.d("netWorkSign", commonPath);
        return RetrofitFactory.sign(commonPath + "?token=" + getInstance().getCurrentUser().token);
    }

    /**
     * 拼接应用路径和 token 后签名
     */
    public static String signUrl(String apiUrl) {
        // Same prefix choice as buildSignedUrl but with no version segment. Unlike buildSignedUrl,
        // it does not check for a current user first, so it requires one.
        String commonPath;
        if (PackageHelper.isSelfiePackage()) {
            commonPath = "/selfie";
        } else if (PackageHelper.isSnapPackage()) {
            commonPath = "/snap";
        } else {
            commonPath = "/social";
        }
        return RetrofitFactory.sign(commonPath + apiUrl + "?token=" + UserManager.getInstance().getCurrentUser().token);
    }

    public UserBaseInfo getCurrentUser() {
        // When the field is empty and init has run, the user saved in preferences is loaded and
        // kept. So this method can return a user even when getLoggedInUser returns null.
        if (currentUser == null && context != null) {
            currentUser = loadUserFromPrefs(context);
        }
        return currentUser;
    }

    /**
     * The user already set in this process, without loading a login saved since (LoginController
     * saves the login result under the same key before it reaches onLogin).
     */
    public UserBaseInfo getLoggedInUser() {
        return currentUser;
    }

    public static UserBaseInfo loadUserFromPrefs(Context context) {
        // Reads the JSON saved by saveUserInfo. A missing or empty value returns null.
        SharedPreferences prefs = context.getSharedPreferences("sp_name_user", Context.MODE_PRIVATE);
        String json = prefs.getString("sp_key_user_info", "");
        if (StringUtils.isEmpty(json)) {
            LogUtils.d("AcmeLogin", "user info in SharedPreferences is null");
            return null;
        }
        UserBaseInfo currentUser = JsonUtils.fromJson(json, UserBaseInfo.class);
        if (currentUser != null) {
            // A stored age of 0 is recomputed from birthTime unless birthTime holds
            // Long.MIN_VALUE, which this code uses for an unknown birth date.
            if (currentUser.age == 0 && currentUser.birthTime != Long.MIN_VALUE) {
                // 计算年龄
                currentUser.age = AppUtils.getAge(currentUser.birthTime);
            }
            // The first image of the head-image list fills an empty headImg and an empty
            // firstImage. After that, firstImage fills headImg if headImg is still empty. For
            // example, with no list, headImg empty and firstImage "a.jpg", headImg becomes
            // "a.jpg".
            if (currentUser.mHeadImageList != null && currentUser.mHeadImageList.size() > 0) {
                String headImg = currentUser.mHeadImageList.get(0).mUrl;
                if (TextUtils.isEmpty(currentUser.headImg)) {
                    currentUser.headImg = headImg;
                }
                if (TextUtils.isEmpty(currentUser.firstImage)) {
                    currentUser.firstImage = headImg;
                }
            }
            if (!TextUtils.isEmpty(currentUser.firstImage) && TextUtils.isEmpty(currentUser.headImg)) {
                currentUser.headImg = currentUser.firstImage;
            }
        }
        return currentUser;
    }

    /**
     * 同步单个朋友的状态
     */
    public void syncOtherUserStatus(final String uid, final FriendListCallback friendListCallback) {

        // Uses currentUser directly, so a logged-in user is required.
        String url = buildApiUrl(String.format("/friends/%s/sync/%s", currentUser.uid, uid));
        ServerApiFactory.getApi().syncFriendStatus(currentUser.uid, uid, currentUser.uid, url).enqueue(new ResponseCallback<BaseResponseModel<FriendStatusResult>>() {
            @Override
            protected void onSuccess(BaseResponseModel<FriendStatusResult> response) {
                UserInListModel userInListModel = response.data.toUserInListModel();
                if (userInListModel != null) {
                    LogUtils.d("timFriend", uid + "," + userInListModel.userName + " syncOtherUserInfoStatusFromServer is success");
                    userInListModel.uid = uid;
                    userInListModel.type = 1;
                    userInListModel.fromType = 0;

                    // A friendState of -1 from the server removes the friend everywhere through
                    // removeFriend, then calls back with null.
                    if (userInListModel.friendState == -1) {
                        removeFriend(uid);
                        if (friendListCallback != null) {
                            friendListCallback.onFriendsLoaded(null);
                        }

                    } else {
                        //更新好友的信息
                        MatchUser resultUser = UserManager.this.convertToMatchUser(userInListModel);
                        updateFriend(resultUser);
                        List<MatchUser> list = new ArrayList<>();
                        list.add(resultUser);
                        if (friendListCallback != null) {
                            friendListCallback.onFriendsLoaded(list);
                        }
                    }

                } else {
                    if (friendListCallback != null) {
                        LogUtils.d("timFriend", uid + ", syncOtherUserInfoStatusFromServer is null");
                        friendListCallback.onFriendsLoaded(null);
                    }
                }
            }

            @Override
            protected void onOtherCode(BaseResponseModel<FriendStatusResult> baseResultModel) {
                if (friendListCallback != null) {
                    friendListCallback.onFriendsLoaded(null);
                }
            }

            @Override
            protected void onFail(int errorCode, String message) {
                if (friendListCallback != null) {
                    friendListCallback.onFriendsLoaded(null);
                }
            }
        });
    }


    /**
     * Receives null from most failure paths, but an empty list when the IM lookup in fetchUserInfo
     * fails. Implementations have to handle both.
     */
    public interface FriendListCallback {

        void onFriendsLoaded(List<MatchUser> friends);
    }

    public void fetchUserInfo(final String uid, final FriendListCallback friendListCallback) {
        // An illegal uid or a missing user answers null straight away.
        if (MatchUser.isIllegalUid(uid) || getCurrentUser() == null) {
            if (friendListCallback != null) {
                friendListCallback.onFriendsLoaded(null);
            }
            return;
        }
        // The system user is loaded by its own server request rather than through IM.
        if (uid.equals("systemUser")) {
            loadSystemUser(friendListCallback);
            return;
        }
        TIMFriendCheckInfo friendCheckInfo = new TIMFriendCheckInfo();

        ArrayList<String> users = new ArrayList<>();
        users.add(uid);
        friendCheckInfo.setUsers(users);
        friendCheckInfo.setCheckType(1);

        // Only the single uid is sent to the IM lookup. A non-empty result is merged without
        // removing other friends, and the raw result is then handed to the callback.
        ConversationManager.Companion.getInstance().fetchFriendsByIds(users, new MessageCallback() {
            @Override
            public void onResult(Object result) {
                List<MatchUser> matchUserList = (List<MatchUser>) result;
                if (!CollectionUtils.isEmpty(matchUserList)) {
                    saveFriendList(matchUserList, false);
                }

                if (friendListCallback != null) {
                    friendListCallback.onFriendsLoaded(matchUserList);
                }
            }

            @Override
            public void onFailure(String module, int errCode, String d) {
                if (friendListCallback != null) {
                    friendListCallback.onFriendsLoaded(new ArrayList<MatchUser>());
                }
            }
        });
    }

    /**
     * Turns the fixed "systemUser" key into the stored system friend's numeric id as a string, or
     * null if none is stored. Every other uid comes back unchanged.
     */
    public static String resolveUid(String uid) {
        if ("systemUser".equals(uid)) {
            MatchUser user = getInstance().getFriend("systemUser");
            return user == null ? null : String.valueOf(user.id);
        }
        return uid;
    }

    /**
     * Matches either the fixed key or the numeric id of the stored system friend.
     */
    public static boolean isSystemUser(String uid) {
        if ("systemUser".equals(uid)) {
            return true;
        }
        MatchUser user = getInstance().getFriend("systemUser");
        return user != null && String.valueOf(user.id).equals(uid);
    }

    public MatchUser getFriend(String uid) {
        // An empty uid or "0" returns null without touching the map.
        if (StringUtils.isEmpty(uid) || "0".equals(uid)) {
            return null;
        }
        return friendMap.get(uid);
    }

    /**
     * Without a callback nothing is done. Lookup goes from memory to the local database to IM. A
     * memory hit calls back at once on the calling thread, and the database result is delivered on
     * the UI thread.
     */
    public void loadFriendAsync(final String uid, final FriendListCallback friendListCallback) {
        if (friendListCallback == null) {
            return;
        }

        if (MatchUser.isIllegalUid(uid)) {
            LogUtils.d("SyncFriendList", uid + " is illegal !!!!! ");
            friendListCallback.onFriendsLoaded(null);
            return;
        }
        //如果自己信息卡里有，就不取了
        if (friendMap.get(uid) == null) {
            try {
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the TaskExecutor thread and reads currentUser at that point.
                        final MatchUser matchUser = FriendDataBaseUtil.getFriendInfo(currentUser.uid, uid);
                        DisplayUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Not in the database either, so the user is fetched through IM by
                                // fetchUserInfo.
                                if (matchUser == null) {
                                    UserManager.this.fetchUserInfo(uid, friendListCallback);
                                } else {
                                    UserManager.getInstance().updateFriend(matchUser);
                                    LogUtils.d("TIM LOG", " load FriendList from localdb success" + matchUser.logUser());

                                    List<MatchUser> list = new ArrayList<>();
                                    list.add(matchUser);
                                    friendListCallback.onFriendsLoaded(list);
                                }
                            }
                        });
                    }
                });
            } catch (RejectedExecutionException e) {
                // If the executor refuses the task, a full IM friend reload is started instead.
                e.printStackTrace();
                loadFriendListFromTim();
            }
        } else {
            List<MatchUser> list = new ArrayList<>();
            list.add(friendMap.get(uid));
            friendListCallback.onFriendsLoaded(list);
        }
    }

    public void loadFriendListFromTim() {

        LogUtils.d("UserManager", "load friend list from tim");
        LogUtils.beginTrace("UserManager.loadFriendListFromTim");
        // A full reload. On success the sync time is stored, in seconds, and the result replaces
        // the whole friend map through saveFriendList with updateAll.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ConversationManager.Companion.getInstance().loadConversations(new MessageCallback() {
                    @Override
                    public void onResult(Object data) {
                        ChallengePrefs.saveFriendSyncTime(context, TimeUtils.currentTime() / 1000L);
                        List<MatchUser> matches = (List<MatchUser>) data;
                        saveFriendList(matches, true);
                        LogUtils.endTrace("UserManager.loadFriendListFromTim");
                        LogUtils.d("UserManager", "load friend list from tim success : " + matches.size());
                    }

                    @Override
                    public void onFailure(String module, int errCode, String d) {
                        LogUtils.d("UserManager", "load friend list from tim fail : " + d);
                        // After an IM failure, the server group sync is used only when no friends
                        // are held at all.
                        if (CollectionUtils.isEmpty(friendMap)) {
                            syncAllFriendGroups();
                        }
                    }
                });
            }
        });

    }

    public void loadFriendsFromTim(List<String> uids, final MessageCallback messageCallback) {
        // An empty or null list returns without calling the callback.
        if (CollectionUtils.isEmpty(uids)) {
            return;
        }

        final List<String> newUids = new ArrayList<>(100);
        // Long uid lists are cut to a fixed prefix before the request, and the rest is dropped and
        // logged.
        if (uids.size() > 100) {
            newUids.addAll(uids.subList(0, 99));
            LogUtils.d("UserManager", "give up more request");
        } else {
            newUids.addAll(uids);
        }
        LogUtils.d("UserManager", "load some friend list from tim size ：" + newUids.size());
        LogUtils.beginTrace("UserManager.loadFriendListFromTim");
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ConversationManager.Companion.getInstance().fetchFriendsByIds(newUids, new MessageCallback() {
                    @Override
                    public void onResult(Object data) {
                        List<MatchUser> matches = (List<MatchUser>) data;

                        // Only a non-empty result is merged, without removing friends that are not
                        // listed. The callback is still posted to the UI thread with the raw data,
                        // even when it is empty.
                        if (!CollectionUtils.isEmpty(matches)) {
                            saveFriendList(matches, false);
                            LogUtils.endTrace("UserManager.loadFriendListFromTim");
                            LogUtils.d("UserManager", "load friend list from tim success : " + matches.size());
                        }
                        if (messageCallback != null) {
                            final Object d = data;
                            DisplayUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    messageCallback.onResult(d);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(final String module, final int errCode, final String d) {
                        LogUtils.d("UserManager", "load friend list from tim fail : " + d);
                        if (messageCallback != null) {
                            DisplayUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    messageCallback.onFailure(module, errCode, d);
                                }
                            });
                        }
                    }
                });
            }
        });

    }

    private void syncDatingStatus(final String uid) {
        // Runs only for a friend already in the map and while a user is logged in.
        if (getInstance().getFriend(uid) == null
                || getInstance().getCurrentUser() == null) {
            return;
        }

        Locale cl = Locale.ENGLISH;
        String url = buildApiUrl(String.format(cl,
                "/square/%s/activity/%s/status",
                getInstance().getCurrentUser().uid, uid));
        ServerApiFactory.getApi().getSquareActivityStatus(getInstance().getCurrentUser().uid,
                uid, getInstance().getCurrentUser().uid, url).enqueue(new ResponseCallback<BaseResponseModel<GameStatusResponse>>() {
            @Override
            protected void onSuccess(BaseResponseModel<GameStatusResponse> response) {
                // The friend is looked up again, because it may have been removed or replaced
                // while the request was in flight.
                MatchUser matchUser = getInstance().getFriend(uid);
                if (matchUser == null) {
                    return;
                }
                // The server gives the remaining time in seconds, which is turned into an absolute
                // second timestamp. For example, now at 1,700,000,000 s plus 3600 gives
                // 1,700,003,600. A non-positive value sets expireTime to 0, and for dating-live
                // users also sets status 2.
                if (response.data.expireTime > 0) {
                    matchUser.expireTime = TimeUtils.currentTime() / 1000 +
                            response.data.expireTime;
                    matchUser.friendType = response.data.friendType;
                } else {
                    if (matchUser.isDatingLiveUser()) {
                        matchUser.status = 2;
                    }
                    matchUser.expireTime = 0;
                }
                // expireTime is now 0 or more, so the negative-expiry check in updateFriend does
                // not start another status request.
                updateFriend(matchUser);
            }

            @Override
            protected void onOtherCode(BaseResponseModel<GameStatusResponse> response) {
            }

            @Override
            protected void onFail(int errorCode, String message) {
            }
        });
    }

    private void loadFriendsFromDb() {

        // init has to run first, because the database lookup and sensitive-word filtering rely on
        // it.
        if (context == null) {
            LogUtils.e("Acme", "please call UserManager.getInstance.init(appContext) first!!");
            return;
        }

        if (currentUser == null) {
            currentUser = getInstance().getCurrentUser();
        }
        if (currentUser == null) {
            return;
        }

        // friend map 为空时从数据库加载
        if (CollectionUtils.isEmpty(friendMap)) {
            LogUtils.d("SyncFriendList", "======load from DB=========");
            List<MatchUser> matches = FriendDataBaseUtil.getFriendInfoList(currentUser.uid);
            if (!CollectionUtils.isEmpty(matches)) {
                LogUtils.d("SyncFriendList", "get user list size = " + matches.size());
                SensitiveWordFilter.filterMatchUsers(matches, '*', 1, new SensitiveWordFilter.SensitiveWordCallback() {
                    @Override
                    public void onTextFiltered(String text) {

                    }

                    @Override
                    public void onChatMessagesFiltered(List<ChatMessageModel> chatMessageModel) {

                    }

                    @Override
                    public void onMatchUsersFiltered(List<MatchUser> matchUsers) {

                        // The filtered users are added to the existing map. Null entries and the
                        // two system peers are skipped.
                        for (MatchUser match : matchUsers) {
                            if (match != null && !"admin".equals(match.uid)  // admin 和 ufoto 不进好友列表
                                    && !"ufoto".equals(match.uid)) {
                                friendMap.put(match.uid, match);
                                LogUtils.d("SyncFriendList", match.logUser());
                            }
                        }
                    }
                });

                LogUtils.d("SyncFriendList", "======load done=========");
            } else {
                LogUtils.d("SyncFriendList", "get user list size null");
            }
        }
    }

    /**
     * 登录成功保存用户信息
     */
    public void onLogin(LoginResultModel loginInfo) {
        if (loginInfo == null) {
            return;
        }
        // Converts the login result and applies it through setCurrentUser.
        setCurrentUser(UserBaseInfo.copyFromLoginResult(loginInfo));
    }

    public void setCurrentUser(UserBaseInfo user) {
        if (user == null) {
            return;
        }
        // For the same uid, a clone of the user is stored and saved, and listeners receive
        // onUserInfoRefreshed. Request times and push subscriptions are left as they were.
        if (currentUser != null && user.uid.equals(this.currentUser.uid)) {
            // 同一用户，信息变更，通知监听者
            currentUser = user.clone();
            //更新并保存用户信息
            saveUserInfo();
            if (!CollectionUtils.isEmpty(userInfoListeners)) {
                for (UserInfoListener listener : userInfoListeners) {
                    listener.onUserInfoRefreshed(this.currentUser);
                }
            }
            return;
        }
        // A new or first user is stored as given. Request times are cleared, listeners receive
        // onUserInfoSet, push subscriptions are updated for the new user, and the user is saved.
        currentUser = user;
        ChallengePrefs.clearRequestTime(getInstance().getContext());
        if (!CollectionUtils.isEmpty(userInfoListeners)) {
            for (UserInfoListener listener : userInfoListeners) {
                listener.onUserInfoSet(this.currentUser);
            }
        }
        PushTopicHelper.updateSubscription(context);
        //保存用户信息
        saveUserInfo();
    }

    public void saveUserInfo() {
        // Before init there is no context, so nothing is written.
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("sp_name_user", Context.MODE_PRIVATE).edit();
        // 无当前用户时删除保存的信息
        if (currentUser == null) {
            editor.remove("sp_key_user_info");
            editor.apply();
            return;
        }

        // apply() writes the change to disk asynchronously, while the in-memory preference value
        // changes at once.
        editor.putString("sp_key_user_info", JsonUtils.toJson(currentUser));
        editor.apply();
    }

    public void saveUserProfile(UserProfileInfo userInfo) {
        if (userInfo == null) {
            return;
        }
        // The copy is cached in memory and also written as JSON under its own key.
        userProfile = userInfo.copy();
        SharedPreferences.Editor editor = context.getSharedPreferences("sp_name_user", Context.MODE_PRIVATE).edit();
        if (userProfile == null) {
            editor.remove("sp_key_user_info_detail");
            return;
        }
        editor.putString("sp_key_user_info_detail", JsonUtils.toJson(userProfile));
        editor.apply();
    }

    public UserProfileInfo getUserProfile() {
        UserProfileInfo userProfileInfo;
        // On a cache miss the saved JSON is parsed, and uid is set from the current user. The
        // result is not cached, so each such call parses again until saveUserProfile runs.
        if (userProfile == null) {
            SharedPreferences prefs = context.getSharedPreferences("sp_name_user", Context.MODE_PRIVATE);
            String json = prefs.getString("sp_key_user_info_detail", "");
            if (StringUtils.isEmpty(json)) {
                LogUtils.d("AcmeLogin", "user info in SharedPreferences is null");
                return null;
            }
            userProfileInfo = JsonUtils.fromJson(json, UserProfileInfo.class);
            userProfileInfo.uid = getCurrentUser().uid;
        } else {
            userProfileInfo = userProfile;
        }
        return userProfileInfo;
    }

    /**
     * 判断是否为未成年人
     *
     * @return true 未成年
     */
    public boolean isMinor() {
        if (currentUser == null) {
            return false;
        }
        // 未知年龄默认走不做任何限制流程
        return currentUser.age > 0 && currentUser.age < 13;
    }

    /**
     * 获取当前第三方登录信息
     */
    public UserInfoFromThirdPart getThirdPartInfo(Context context) {
        // Simply returns whatever LoginController has saved for the third-party login.
        UserInfoFromThirdPart thirdPartInfo = LoginController.getSavedThirdPartInfo(context);
        return thirdPartInfo;
    }

    /**
     * 更新好友信息
     */
    public void updateFriend(final MatchUser userInfo) {
        // Null input and the two system peers are ignored.
        if (userInfo == null || "admin".equals(userInfo.uid) || "ufoto".equals(userInfo.uid)) {
            return;
        }

        // The map changes at once, while the database write happens later in the background.
        friendMap.put(userInfo.uid, userInfo);

        // A dating-live user with a negative expiry starts a server status sync. Its answer comes
        // back through this method with a non-negative expiry.
        if (userInfo.isDatingLiveUser() && userInfo.expireTime < 0) {
            syncDatingStatus(userInfo.uid);
        }

        LogUtils.d("UserManager", " update : " + userInfo.logUser());

        DisplayUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (currentUser != null) {
                    FriendDataBaseUtil.saveOrUpdateFriendInfo(currentUser.uid, userInfo);
                }
            }
        });
    }

    /**
     * 删除好友及其本地数据
     *
     * @param uid 好友 uid
     */
    public void removeFriend(String uid) {

        // Requires a logged-in user and a non-empty uid.
        if (currentUser == null) {
            return;
        }

        if (StringUtils.isEmpty(uid)) {
            return;
        }

        // Entries whose key equals uid are removed through the iterator, so the removal does not
        // break the iteration.
        for (Iterator<Map.Entry<String, MatchUser>> iterator = friendMap.entrySet().iterator(); iterator.hasNext(); ) {
            try {
                Map.Entry<String, MatchUser> entry = iterator.next();
                if (entry.getKey().equals(uid)) {
                    iterator.remove();
                    LogUtils.d("UserManager", "remove ： " + entry.getValue().logUser());
                }
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
        }
        // Chat history, the database row and the IM conversation are cleared even if the uid was
        // not in the map.
        ChatMessageHelper.clearMessageHistory(context, currentUser.uid, uid);
        FriendDataBaseUtil.removeFriend(currentUser.uid, uid);
        ConversationManager.Companion.getInstance().deleteConversation(uid);
    }

    /**
     * 保存当期喜欢次数和每日数据
     *
     * @param likeNum      喜欢的次数
     * @param cancelNum    不喜欢的次数
     * @param matchedCount 匹配的次数
     */
    public void saveDailyCounts(int likeNum, int cancelNum, int matchedCount) {

        // Adds today's like, cancel and match numbers to the per-day counters. Likes and cancels
        // are also added to lifetime totals. All values are stored as strings and reported through
        // trackEventData.
        String lastDateStr = LoginController.getPreference(context,
                "like_num_last_date", "0");
        String totalStr = LoginController.getPreference(context,
                "total_send_like_num", "0");
        int lastDate = 0;
        int total = 0;
        // If the first parse fails, the second is skipped too, so both values stay 0. For example,
        // "3" and "x" give lastDate 3 and total 0, and then total is saved as just likeNum.
        try {
            lastDate = Integer.parseInt(lastDateStr);
            total = Integer.parseInt(totalStr);
        } catch (NumberFormatException ignored) {
        }
        LoginController.putPreference(context,
                "like_num_last_date", String.valueOf(lastDate + likeNum));
        LoginController.putPreference(context,
                "total_send_like_num", String.valueOf(total + likeNum));

        ChallengeSdk.trackEventData("like_num_last_date",
                String.valueOf(lastDate + likeNum));

        lastDateStr = LoginController.getPreference(context,
                "dislike_num_last_date", "0");
        totalStr = LoginController.getPreference(context,
                "total_dislike_num", "0");
        lastDate = 0;
        total = 0;
        try {
            lastDate = Integer.parseInt(lastDateStr);
            total = Integer.parseInt(totalStr);
        } catch (NumberFormatException ignored) {
        }
        LoginController.putPreference(context,
                "dislike_num_last_date",
                String.valueOf(lastDate + cancelNum));
        LoginController.putPreference(context,
                "total_dislike_num", String.valueOf(total + cancelNum));
        ChallengeSdk.trackEventData("dislike_num_last_date",
                String.valueOf(lastDate + cancelNum));

        // Matches have only a per-day counter here; their lifetime total is written by
        // saveTotalCounts.
        lastDateStr = LoginController.getPreference(context,
                "matched_num_last_date", "0");
        lastDate = 0;
        try {
            lastDate = Integer.parseInt(lastDateStr);
        } catch (NumberFormatException ignored) {
        }
        LoginController.putPreference(context,
                "matched_num_last_date",
                String.valueOf(lastDate + matchedCount));
        ChallengeSdk.trackEventData("matched_num_last_date",
                String.valueOf(lastDate + matchedCount));
    }

    /**
     * 检查每日数据是否需要重置
     */
    public void checkDailyReset(long time) {

        // The argument is in seconds and is turned into milliseconds before formatting it as
        // yyyyMMdd in the default time zone.
        time = time * 1000L;
        Date date = new Date();
        date.setTime(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        String dateStr = sdf.format(date);

        // 第一次打开应用
        String firstDate = LoginController.getPreference(context, "first_open_date", "");
        // The first open date is recorded only once, the first time any date is seen.
        if (StringUtils.isEmpty(firstDate)) {
            LoginController.putPreference(context,
                    "first_open_date", dateStr);
            ChallengeSdk.trackEventData("first_open_date", dateStr);
        }
        String lastDate = LoginController.getPreference(context,
                "last_open_date", "");
        // On a new day the per-day like, dislike and match counters go back to "0", and lifetime
        // totals are kept. saveDailyCounts adds onto whatever these keys hold.
        if (!lastDate.equals(dateStr)) {
            LoginController.putPreference(context,
                    "last_open_date", dateStr);
            LoginController.putPreference(context, "like_num_last_date", "0");
            LoginController.putPreference(context,
                    "dislike_num_last_date", "0");
            LoginController.putPreference(context,
                    "matched_num_last_date", "0");
            ChallengeSdk.trackEventData("last_open_date", dateStr);
        }
    }

    public int getIntPref(String pref, String dft) {
        // Integer.parseInt throws NumberFormatException if the stored or default value is not a
        // number. Unlike saveDailyCounts, nothing catches it here.
        return Integer.parseInt(LoginController.getPreference(context, pref, dft));
    }

    /**
     * 保存累计喜欢次数等
     *
     * @param liked        累计喜欢数
     * @param matched      累计匹配数
     * @param superLike    超级喜欢次数
     * @param dislikeTimes 撤销次数
     */
    public void saveTotalCounts(int liked, int matched, int superLike,
                                int dislikeTimes) {
        // Overwrites the lifetime totals with the values given instead of adding to them, and
        // reports each one.
        LoginController.putPreference(context,
                "total_liked_num", String.valueOf(liked));
        ChallengeSdk.trackEventData("total_liked_num",
                String.valueOf(liked));

        LoginController.putPreference(context,
                "total_matched_num", String.valueOf(matched));
        ChallengeSdk.trackEventData("total_matched_num",
                String.valueOf(matched));

        LoginController.putPreference(context,
                "total_super_like_num", String.valueOf(superLike));
        ChallengeSdk.trackEventData("total_super_like_num",
                String.valueOf(superLike));

        LoginController.putPreference(context,
                "total_rewind_num", String.valueOf(dislikeTimes));
        ChallengeSdk.trackEventData("total_rewind_num",
                String.valueOf(dislikeTimes));
    }

    public ChallengeInitResult getChallengeInit() {
        // On a new day the daily allowances are reset in place: likes 100, super likes 6 for VIP
        // users or 1 otherwise, cancels 1, activity counters 3. Purchased amounts and other fields
        // keep their values.
        if (!lastDayStamp.equals(ChatTimeUtils.todayDateString())) {
            // 日期变了，重置次数
            lastDayStamp = ChatTimeUtils.todayDateString();
            if (challengeInit == null) {
                initChallengeTimes();
            } else {
                challengeInit.likeNum = 100;
                challengeInit.superLikeNum = (currentUser != null && currentUser.isVipUser())
                        ? 6
                        : 1;
                challengeInit.cancelNum = 1;
                challengeInit.activity2019Times = 3;
                challengeInit.activity2019TaskRemain = 3;
            }
        }
        if (challengeInit == null) {
            initChallengeTimes();
        }
        // Without a logged-in user initChallengeTimes leaves the field null. A fresh default
        // object is then returned without being stored, so changes to it are lost.
        return challengeInit == null ? new ChallengeInitResult() : challengeInit;
    }

    /**
     * Null is ignored. The new value stays in memory until saveChallengeInit writes it.
     */
    public void setChallengeInit(ChallengeInitResult challengeInit) {
        if (challengeInit == null) {
            return;
        }
        this.challengeInit = challengeInit;
    }

    public void saveChallengeInit() {
        if (challengeInit == null) {
            return;
        }
        // Saves the allowances under the key that initChallengeTimes reads at the next load.
        SharedPreferences prefs = context.getSharedPreferences("sp_name_user", Context.MODE_PRIVATE);
        prefs.edit().putString("sp_key_user_times_data", JsonUtils.toJson(challengeInit)).apply();
    }

    public void clearChallengeInit() {
        // Only the saved copy is cleared; the in-memory allowances stay until they are replaced.
        SharedPreferences prefs = context.getSharedPreferences("sp_name_user", Context.MODE_PRIVATE);
        prefs.edit().putString("sp_key_user_times_data", "").apply();
    }

    public void clearGroup(final int friendState) {
        LogUtils.d("SyncFriendList", "======clear group :" + friendState + "============");
        // Runs in the background, so the entries are still in the map right after this returns.
        // For each friend in the given state, it deletes the database row, the message-list time
        // and the message history.
        DisplayUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                for (Iterator<Map.Entry<String, MatchUser>> iterator = friendMap.entrySet().iterator(); iterator.hasNext(); ) {
                    try {
                        Map.Entry<String, MatchUser> entry = iterator.next();
                        if (entry.getValue().friendState == friendState) {
                            iterator.remove();
                            FriendDataBaseUtil.removeFriend(currentUser.uid, entry.getKey());
                            ChallengePrefs.clearMessageListTime(context, currentUser.uid, entry.getKey());
                            MessageHistoryUtil.removeMessageHistory(currentUser.uid, entry.getKey());
                        }
                    } catch (ConcurrentModificationException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * @return 用户的年龄，不存在返回-1, 不要返回0
     */
    public int getAge() {
        // Never returns 0. A positive stored age is returned as is; otherwise the age is computed
        // from a positive birthTime, and anything else gives -1.
        if (getCurrentUser() == null) {
            return -1;
        }

        if (getCurrentUser().age > 0) {
            return getCurrentUser().age;
        }

        if (getCurrentUser().birthTime > 0) {
            return AppUtils.getAge(currentUser.birthTime);
        }

        return -1;
    }

    /**
     * The parameter hides the friendListListener field of the same name, so only the caller's
     * callback is used here.
     */
    public void loadSystemUser(final FriendListCallback friendListListener) {
        if (getInstance().getCurrentUser() == null) {
            return;
        }
        final String uid = getCurrentUser().uid;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the TaskExecutor thread. The database is tried first, and the server is
                // asked only when no system user is stored.
                if (systemUser == null) {
                    systemUser = FriendDataBaseUtil.getFriendInfo(uid, "systemUser");
                }
                if (systemUser != null) {
                    return;
                }
                Locale locale = getContext().getResources().getConfiguration().locale;
                // The request uses the device language. For example, locale "en" gives the path
                // "/user/<uid>/sys/en".
                String url = buildApiUrl(String.format(Locale.ENGLISH, "/user/%s/sys/%s", uid, locale.getLanguage()));
                ServerApiFactory.getApi().getSysUsersByLang(uid, locale.getLanguage(), uid, url).enqueue(new ResponseCallback<BaseResponseModel<UserInListModel>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<UserInListModel> baseResponseModel) {

                        LogUtils.d("SyncSysUser", String.valueOf(baseResponseModel.data));
                        if (baseResponseModel.data != null) {
                            // A background read of the stored record may overwrite the field
                            // meanwhile, so the loaded user is kept in its own variable.
                            final MatchUser loaded = baseResponseModel.data.toMatchUser();
                            systemUser = loaded;
                            // The stored system user always uses the fixed key "systemUser", with
                            // state 0, isTop 1 and status 3.
                            loaded.uid = "systemUser";
                            loaded.friendState = 0;
                            loaded.isTop = 1;
                            loaded.status = 3;
                            List<MatchUser> matches = new ArrayList<>();
                            // The callback gets a converted copy whose updateTime is the recent
                            // message's sendTime, otherwise a positive isNew, otherwise
                            // createTime. The object saved and put into the map is the loaded user
                            // itself.
                            MatchUser matchUser = loaded.toMatchUser();
                            if (matchUser.recentMsg != null && matchUser.recentMsg.sendTime != Long.MIN_VALUE) {
                                matchUser.updateTime = matchUser.recentMsg.sendTime;
                            } else if (matchUser.isNew > 0) {
                                matchUser.updateTime = matchUser.isNew;
                            } else {
                                matchUser.updateTime = matchUser.createTime;
                            }
                            FriendDataBaseUtil.saveOrUpdateFriendInfo(uid, loaded);
                            friendMap.put(loaded.uid, loaded);
                            matches.add(matchUser);
                            if (friendListListener != null) {
                                friendListListener.onFriendsLoaded(matches);
                            }
                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<UserInListModel> baseResponseModel) {
                        LogUtils.d("SyncSysUser", "request from server other code");
                    }

                    @Override
                    protected void onFail(int errorCode, String message) {
                        LogUtils.d("SyncSysUser", "request from server fail" + errorCode + message);
                    }
                });
            }
        });
    }

    /**
     * Returns a new list of the current values. The MatchUser objects in it are the same ones held
     * in the map.
     */
    private List<MatchUser> getFriendListCopy() {
        if (friendMap == null) {
            return new ArrayList<>();
        }

        List<MatchUser> list = new ArrayList<>();
        try {
            for (Map.Entry<String, MatchUser> entry : friendMap.entrySet()) {
                list.add(entry.getValue());
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 用户接收的喜欢数
     */
    public int getReceiveLikeCount() {
        //如果为 -1,重新读取
        if (receiveLikeCount == -1) {
            receiveLikeCount = ChallengePrefs.getPushLikedCount(context);
        }
        return receiveLikeCount;
    }

    public void setReceiveLikeCount(int count) {
        // 两次数不一致时保存并上报数据
        if (count != receiveLikeCount) {
            ChallengePrefs.savePushLikedCount(context, count);
            if (currentUser != null) {
                UserEventTable.updateEvent(currentUser.uid, "receive_like", count);
            }
        }
        this.receiveLikeCount = count;
    }

    /**
     * 用户接收的超喜欢数
     */
    public int getSuperLikeCount() {
        //如果为 -1,重新读取
        if (superLikeCount == -1) {
            superLikeCount = ChallengePrefs.getPushBeLikedCount(context);
        }
        return superLikeCount;
    }

    public void setSuperLikeCount(int count) {
        // 两次数不一致时保存
        if (count != superLikeCount) {
            ChallengePrefs.savePushBeLikedCount(context, count);
        }
        this.superLikeCount = count;
    }

    /**
     * dating 的红点
     */
    public int countDatingNewMessages() {
        // Counts dating-live friends whose recent message reports isNewMessage.
        int count = 0;
        if (friendMap != null) {
            for (String key : friendMap.keySet()) {
                MatchUser match = friendMap.get(key);
                if (match.isDatingLiveUser() && match.recentMsg != null && match.recentMsg
                        .isNewMessage()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 某一类好友新消息的红点
     */
    public int countNewMessagesByType(int friendType) {
        int count = 0;
        if (friendMap != null) {
            for (String key : friendMap.keySet()) {
                MatchUser match = friendMap.get(key);
                if (match.friendType == friendType && match.recentMsg != null && match.recentMsg
                        .isNewMessage()) {
                    // Friends of the type with a new message count unless they are dating users
                    // that are no longer live.
                    if (!match.isDatingUser() || match.isDatingLiveUser()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    public void logout(Activity activity) {
        // Clears profile-update state and request times, then logs out of login and chat. The
        // in-memory friends, user and lastUid go last, so the next loadUserData runs in full.
        ChallengeSdk.clearUserProfileUpdate(activity);
        ChallengePrefs.clearRequestTime(activity);
        LoginManager2.logout(activity);
        ChatManager.logout();
        friendMap.clear();
        currentUser = null;
        lastUid = "";
    }

    public static boolean isLoggedIn() {
        // Goes through getCurrentUser, so a user saved in preferences counts as logged in even
        // before the field is set.
        return getInstance().getCurrentUser() != null;
    }

    public boolean hasAvatar() {
        return currentUser != null && !StringUtils.isEmpty(currentUser.firstImage);
    }

    public boolean hasUserName() {
        return currentUser != null && !StringUtils.isEmpty(currentUser.userName);
    }

    public boolean hasAge() {
        return currentUser != null && currentUser.age > 0;
    }

    public boolean hasGender() {
        return currentUser != null && (currentUser.gender == 2 || currentUser.gender == 1);
    }

    public boolean isAdult() {
        // True when birthTime is known and on or before the cutoff, or when it falls on the same
        // calendar day as the cutoff. So someone born later on that day still passes.
        long upper = TimeUtils.currentTime() - 410227200000L; // 13年前
        return currentUser == null
                ? false
                : (currentUser.birthTime != Long.MIN_VALUE && currentUser.birthTime <= upper)
                || AppUtils.isSameDay(upper, currentUser.birthTime);
    }

    public boolean hasPhoto() {
        return currentUser != null && !StringUtils.isEmpty(currentUser.firstImage);
    }

    public boolean isProfileComplete(boolean checkPhoto) {
        // The snap package needs a positive age; other packages need a birth date that passes
        // isAdult. The photo is required only when checkPhoto is true.
        if (PackageHelper.isSnapPackage()) {
            return hasUserName() && hasGender() && hasAge() &&
                    !(checkPhoto && !hasPhoto());
        } else {
            return hasUserName() && hasGender() && isAdult() &&
                    !(checkPhoto && !hasPhoto());
        }
    }

    public boolean isProfileIncomplete() {
        // A null user counts as complete here, whereas needsProfileComplete treats a null user or
        // context as needing completion.
        return isUserInfoIncomplete(currentUser);
    }

    public boolean needsProfileComplete(Context context) {
        if (currentUser == null || context == null) {
            return true;
        }
        return isUserInfoIncomplete(currentUser);
    }

    public static boolean isUserInfoIncomplete(UserBaseInfo user) {
        if (user == null) {
            return false;
        }
        long upper = TimeUtils.currentTime() - 410227200000L; // 13年前

        // Incomplete if any of these holds: no first image, gender other than 1 or 2, empty name,
        // unknown birthTime, or a birthTime after the cutoff.
        return StringUtils.isEmpty(user.firstImage) ||
                (user.gender != 1 && user.gender != 2) ||
                StringUtils.isEmpty(user.userName) ||
                user.birthTime == Long.MIN_VALUE ||
                user.birthTime > upper;
    }

    public boolean needsUserDetails() {
        if (currentUser == null) {
            return false;
        }
        // Details are needed when the name, gender or age is missing, or when there is no first
        // image.
        return needsGenderOrName() || StringUtils.isEmpty(currentUser.firstImage);
    }

    public boolean needsGenderOrName() {
        if (currentUser == null) {
            return false;
        }
        return StringUtils.isEmpty(currentUser.userName) || lacksGenderOrAge(currentUser);
    }

    public static boolean lacksGenderOrAge(UserBaseInfo user) {
        if (user == null) {
            return false;
        }
        // Because && binds tighter than ||, this means gender is neither 1 nor 2, or the age is 0.
        return user.gender != 1 && user.gender != 2 || user.age == 0;
    }

    public boolean hasValidGender() {
        return checkGender(currentUser);
    }

    public boolean hasValidBirthday() {
        return checkBirthday(currentUser);
    }

    private boolean checkBirthday(UserBaseInfo user) {
        long upper = TimeUtils.currentTime() - 410227200000L; // 13年前
        // isLoggedIn checks the current user, not the argument. So isValidUser on another user
        // still fails when nobody is logged in.
        return isLoggedIn() && (user.birthTime != Long.MIN_VALUE && user.birthTime <= upper
                || AppUtils.isSameDay(upper, user.birthTime));
    }

    private boolean checkGender(UserBaseInfo user) {
        return isLoggedIn() && (user.gender == 2 || user.gender == 1);
    }

    public boolean isFullyRegistered() {
        // Used as the gate for syncAllFriendGroups, and it needs both checks to pass for the
        // current user.
        return hasValidGender() && hasValidBirthday();
    }

    public boolean isValidUser(UserBaseInfo user) {
        return checkGender(user) && checkBirthday(user);
    }

    public void addUserInfoListener(UserInfoListener listener) {
        if (userInfoListeners == null) {
            userInfoListeners = new ArrayList<>();
        }
        // A listener already present, by equals, is not added twice.
        if (!userInfoListeners.contains(listener)) {
            userInfoListeners.add(listener);
        }
    }

    /**
     * onUserInfoSet fires when a different user is set, and onUserInfoRefreshed fires when the
     * same uid is updated.
     */
    public interface UserInfoListener {

        void onUserInfoSet(UserBaseInfo user);

        void onUserInfoRefreshed(UserBaseInfo user);
    }

    public static void loginIfNeeded(final Activity activity, final LoginCallback callback) {
        // No callback at all when the activity is missing or finishing, or when there is no
        // callback.
        if (activity == null || activity.isFinishing() || callback == null) {
            return;
        }

        // With no logged-in user and no network, error code 5 is returned before any dialog is
        // shown.
        if (UserManager.getInstance().getCurrentUser() == null &&
                !NetworkUtils.isNetworkAvailable(activity)) {
            callback.onError(5, "无网络");
            return;
        }

        // An existing user aged 1 to 12 gets error code 7. Any other existing user succeeds at
        // once with isAutoLogin false.
        if (UserManager.getInstance().getCurrentUser() != null) { // 已登录返回
            if (UserManager.getInstance().getCurrentUser().age > 0 &&
                    UserManager.getInstance().getCurrentUser().age < 13) {
                callback.onError(7, "未成年不能使用");
            } else {
                callback.onLoginSuccess(UserManager.getInstance().getCurrentUser().toLoginModel(), false);
            }
            return;
        }
        // 用户触发登录
        final Dialog dialog = DialogUtils.createBaseDialog(activity);
        // Each callback returns without doing anything if the activity is finishing. Otherwise it
        // dismisses the dialog before passing the result on.
        LoginManager2 loginManager2 = new LoginManager2(activity, new LoginCallback() {
            @Override
            public void onUserInfo(final UserInfoFromThirdPart userInfo) {
                if (activity.isFinishing()) {
                    return;
                }
                DialogUtils.dismissQuietly(dialog);
                callback.onUserInfo(userInfo);
            }

            @Override
            public void onLoginSuccess(final LoginResultModel userInfo, boolean isAutoLogin) {
                if (activity.isFinishing()) {
                    return;
                }
                UserEventTable.saveEvent(userInfo.uid,
                        "create_account");
                DialogUtils.dismissQuietly(dialog);
                // The login result is stored through onLogin before the caller's callback, so the
                // caller already sees the new current user.
                UserManager.getInstance().onLogin(userInfo);
                ChallengeSdk.trackEvent("activity_join_page_login_success");
                callback.onLoginSuccess(userInfo, isAutoLogin);
            }

            @Override
            public void onCancel() {
                if (activity.isFinishing()) {
                    return;
                }
                DialogUtils.dismissQuietly(dialog);
                callback.onCancel();
            }

            @Override
            public void onError(int errorCode, final String errorMessage) {
                if (activity.isFinishing()) {
                    return;
                }
                DialogUtils.dismissQuietly(dialog);
                ChallengeSdk.trackEventWithExtras("activity_join_page_login_fail", "reason", errorMessage);
                callback.onError(errorCode, errorMessage);
            }
        });
        // Starts a visitor login for the detected package type and then shows the dialog, which
        // each login callback dismisses.
        loginManager2.startVisitorLogin(PackageHelper.detectPackageType());
        dialog.show();
    }
}
