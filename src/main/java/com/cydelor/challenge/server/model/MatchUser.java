/*
 * Extends the list user model with a friend classification built from an instant-messaging friend
 * record. covertTIMFriend fills the inherited fields from the friend's add source, custom info
 * entries, group names and profile. The predicate methods then classify the user from friendState,
 * friendType, status, fromType and subType. Because later steps in covertTIMFriend overwrite
 * earlier ones, the predicates depend on the order of its assignments. Online state, dating
 * action, send type, update time and expiry are not assigned here beyond their defaults.
 */
package com.cydelor.challenge.server.model;

import com.tencent.imsdk.friendship.TIMFriend;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.user.UserInListModel;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.common.utils.LogUtils;

public class MatchUser extends UserInListModel {
    // Friend Group
    public static final int FRIEND_GROUP_ALL = -1;
    public static final int FRIEND_GROUP_ACTIVE = 0;
    public static final int FRIEND_GROUP_TEMP = 1;
    public static final int FRIEND_GROUP_NOT_ACTIVE = 2;
    /**
     * FRIEND_GROUP_ALL and FRIEND_GROUP_NOT_FRIEND are both -1, so a friendState of -1 cannot tell
     * them apart.
     */
    public static final int FRIEND_GROUP_NOT_FRIEND = -1;
    // Friend Type
    public static final int FRIEND_TYPE_ALL = -1;
    public static final int FRIEND_TYPE_NONE = 0;
    public static final int FRIEND_TYPE_WINK = 1;
    public static final int FRIEND_TYPE_GAME = 2;
    public static final int FRIEND_TYPE_RING = 3;
    public static final int FRIEND_TYPE_PENFRIEND = 4;
    public static final int FRIEND_TYPE_MONEYTREE = 5;
    public static final int FRIEND_TYPE_MOOD_WALL = 6;

    // temp friend status
    public static final int FRIEND_TEMP_STATUS_DATE_ING = 0;
    public static final int FRIEND_TEMP_STATUS_DISLIKE = 1;
    public static final int FRIEND_TEMP_STATUS_TIME_OVER = 2;
    public static final int FRIEND_TEMP_STATUS_MATCHED = 3;

    public static final int FRIEND_DELETE_STATE_NORMAL = 0;
    public static final int FRIEND_DELETE_STATE_HAS_DELETE = 1;


    // is_new
    public static final int IS_NEW_TYPE_NEW = 0;

    public static final int FRIEND_FROM_CHAT = 0;
    public static final int FRIEND_FROM_DATING = 1;

    public static final int ONLINE_STATE = 1;
    public static final int OFFLINE_STATE = 0;

    // 约会的状态
    public static final int DATING_ACTION_NORMAL = 0;
    public static final int DATING_ACTION_SEND_LIKE = 1;
    public static final int DATING_ACTION_BE_LIKED = 2;

    /**
     * -1 is neither ONLINE_STATE nor OFFLINE_STATE, so isOnline stays false until a real state is
     * stored.
     */
    public int onlineState = -1;
    public long onlineStateRequestTime = -1;
    public int datingActionStatus = DATING_ACTION_NORMAL;


    /**
     * Set only from the friend's first group name; it stays -1 unless that name is formal or temp.
     */
    public int localFriendState = -1;

    /**
     * Returns this for chaining; a null friend leaves every field unchanged.
     */
    public MatchUser covertTIMFriend(TIMFriend friend) {
        if (friend == null) {
            return this;
        }

        // First pass on friendState: the five match sources give the temp group, formal gives
        // active, and any other source, including bLetter or null, gives not active.
        if ("AddSource_Type_ring".equals(friend.getAddSource()) || "AddSource_Type_game".equals(friend.getAddSource()) || "AddSource_Type_wink".equals(friend.getAddSource()) ||
                "AddSource_Type_letter".equals(friend.getAddSource()) || "AddSource_Type_ctree".equals(friend.getAddSource())) {
            friendState = FRIEND_GROUP_TEMP;
        } else if ("AddSource_Type_formal".equals(friend.getAddSource())) {
            friendState = FRIEND_GROUP_ACTIVE;
        } else {
            friendState = FRIEND_GROUP_NOT_ACTIVE;
        }

        // The Top value is decoded with the platform default charset and parsed to an int; when
        // the key is missing, isTop is reset to 0.
        if (friend.getCustomInfo().containsKey("Top")) {
            isTop = EmojiUtils.parseInt(new String(friend.getCustomInfo().get("Top")));
        } else {
            isTop = 0;
        }

        userName = friend.getTimUserProfile().getNickName();
        gender = friend.getTimUserProfile().getGender();
        headImg = friend.getTimUserProfile().getFaceUrl();
        uid = friend.getIdentifier();
        birthTime = friend.getTimUserProfile().getBirthday();
        createTime = friend.getAddTime();
        // Tostatus 1 and 3 set type to 1 and 2; both 2 and 4 mark the friend deleted and set
        // status to 1; other values change nothing.
        if (friend.getCustomInfo().containsKey("Tostatus")) {
            byte[] ts = friend.getCustomInfo().get("Tostatus");
            int status = EmojiUtils.parseInt(new String(ts));
            if (status == 1) {
                type = 1;
            } else if (status == 3) {
                type = 2;
            } else if (status == 2) {
                beDelete = FRIEND_DELETE_STATE_HAS_DELETE;
                this.status = 1;
            } else if (status == 4) {
                beDelete = FRIEND_DELETE_STATE_HAS_DELETE;
                this.status = 1;
            }
        }

        // Status 1 sets status to 2, overwriting any 1 written by the Tostatus step just above.
        if (friend.getCustomInfo().containsKey("Status")) {
            int s = EmojiUtils.parseInt(new String((friend.getCustomInfo().get("Status"))));
            if (s == 1) {
                status = 2;
            }
        }

        // Runs after the add-source and Status steps, so a first group named formal wins:
        // friendState becomes active and status 3 replaces what was set before. For example,
        // source ring with group formal ends active, not temp, yet friendType below still becomes
        // RING.
        if (friend.getGroupNames() != null && friend.getGroupNames().size() > 0) {
            if ("formal".equals(friend.getGroupNames().get(0))) {
                friendState = FRIEND_GROUP_ACTIVE;
                localFriendState = FRIEND_GROUP_ACTIVE;
                status = 3;
            } else if ("temp".equals(friend.getGroupNames().get(0))) {
                friendState = FRIEND_GROUP_TEMP;
                localFriendState = FRIEND_GROUP_TEMP;
            }
        }

        // isNew reuses the add time.
        isNew = friend.getAddTime();
        // The profile level is turned into a string and parsed back; isVip tests the resulting
        // subType against 1.
        subType = EmojiUtils.parseInt(String.valueOf(friend.getTimUserProfile().getLevel()));
        LogUtils.log("subType", userName + ":" + subType);

        // bLetter maps to MOOD_WALL here even though the first pass left it out of the temp group;
        // unknown sources leave friendType as it was.
        if (friend.getAddSource() != null) {
            if ("AddSource_Type_ring".equals(friend.getAddSource())) {
                friendType = FRIEND_TYPE_RING;
            } else if ("AddSource_Type_game".equals(friend.getAddSource())) {
                friendType = FRIEND_TYPE_GAME;
            } else if ("AddSource_Type_wink".equals(friend.getAddSource())) {
                friendType = FRIEND_TYPE_WINK;
            } else if ("AddSource_Type_letter".equals(friend.getAddSource())) { // 笔友匹配的好友
                friendType = FRIEND_TYPE_PENFRIEND;
            } else if ("AddSource_Type_ctree".equals(friend.getAddSource())) { // 摇树匹配的好友
                friendType = FRIEND_TYPE_MONEYTREE;
            } else if ("AddSource_Type_bLetter".equals(friend.getAddSource())) {
                friendType = FRIEND_TYPE_MOOD_WALL;
            }
        }
        return this;
    }

    public boolean isDatingUser() {
        // True for any temp friend, or for a not-active friend whose fromType is dating.
        return friendState == FRIEND_GROUP_TEMP || (friendState == FRIEND_GROUP_NOT_ACTIVE && fromType == FRIEND_FROM_DATING);
    }

    public boolean isDatingUserByPlayland() {
        // Tests the type only, not the group, and leaves out MOOD_WALL and NONE.
        return friendType == FRIEND_TYPE_WINK || friendType == FRIEND_TYPE_GAME || friendType == FRIEND_TYPE_RING || friendType == FRIEND_TYPE_PENFRIEND || friendType == FRIEND_TYPE_MONEYTREE;
    }

    /**
     * systemUser is checked first because it is not numeric and would otherwise count as illegal;
     * null, empty, "0" and any non-numeric id are illegal.
     */
    public static boolean isIllegalUid(String uid) {
        if ("systemUser".equals(uid)) {
            return false;
        }

        return uid == null || "".equals(uid) || "0".equals(uid) || !EmojiUtils.isNumeric(uid);
    }

    public boolean isDatingLiveUser() {
        return friendState == FRIEND_GROUP_TEMP && status == FRIEND_TEMP_STATUS_DATE_ING;
    }

    public boolean isAliveUser() {
        // Alive covers active friends, temp friends still at status 0, and not-active friends who
        // came from chat.
        return friendState == FRIEND_GROUP_ACTIVE || isDatingLiveUser() || (friendState == FRIEND_GROUP_NOT_ACTIVE && fromType == FRIEND_FROM_CHAT);
    }

    public boolean isVip() {
        return subType == 1;
    }

    public boolean isWinkUser() {
        return friendState == FRIEND_GROUP_TEMP && friendType == FRIEND_TYPE_WINK;
    }

    public boolean isGameUser() {
        return friendState == FRIEND_GROUP_TEMP && friendType == FRIEND_TYPE_GAME;
    }

    public boolean isRingUser() {
        return friendState == FRIEND_GROUP_TEMP && friendType == FRIEND_TYPE_RING;
    }

    public boolean isPenUser() {
        return friendState == FRIEND_GROUP_TEMP && friendType == FRIEND_TYPE_PENFRIEND;
    }

    public String getHeadImageUrl() {
        return headImg;
    }

    public boolean isOldCloseUser() {
        return friendState == FRIEND_GROUP_NOT_ACTIVE && fromType == FRIEND_FROM_DATING;
    }

    /**
     * A temp friend reports its friendType, for example ring gives 3; a not-active friend from
     * dating reports WINK; everyone else, including active friends, reports NONE.
     */
    public int getChatType() {
        if (friendState == FRIEND_GROUP_TEMP) {
            return friendType;
        } else if (friendState == FRIEND_GROUP_NOT_ACTIVE) {
            return isOldCloseUser() ? FRIEND_TYPE_WINK : FRIEND_TYPE_NONE;
        }
        return FRIEND_TYPE_NONE;
    }

    // 是否在线
    public boolean isOnline() {
        return onlineState == ONLINE_STATE;
    }

    private static long defaultVersion = 1;

    public int sendType = 2;

    public long updateTime = -1;

    public long expireTime = Long.MIN_VALUE;

    public ChatMessageModel recentMsg = new ChatMessageModel(5);

    /**
     * Builds a one-line summary of the classification fields for logging.
     */
    public String logUser() {
        StringBuilder sb = new StringBuilder();
        sb.append(" uid :").append(uid).append(" group:").append(friendState)
                .append(" type:").append(friendType).append(" fIsDelete:").append(beDelete)
                .append(" status:").append(status).append(" fromType:").append(fromType);


        return sb.toString();
    }
}
