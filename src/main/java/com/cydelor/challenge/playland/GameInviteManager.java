/*
 * Tracks one game invitation between the current user and a friend, combining server requests with
 * incoming push messages and reporting each outcome to an InviteCallback. The field inviteInfo
 * holds the invite in progress. Push handling, checkRoomValid, sendGameInvite, exitSquare and
 * respondToInvite all read or replace it, and many paths set it to null once the callback has been
 * told. Incoming game messages are filtered by targetUid and then start a room check, end the
 * invite or start the game. The constructor already adds the push listener; registerListener and
 * unregisterListener add and remove that same instance.
 */
package com.cydelor.challenge.playland;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.push.im.ChatMessageHelper;
import com.cydelor.challenge.push.im.ChatMessageListener;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.pushCore.FireBaseMessage;
import com.cydelor.challenge.push.pushCore.PushMessageHandler;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.GameInviteInfo;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInviteManager {

    /**
     * onRequestResult carries an action and a result code. In the paths here, 200 marks a local
     * success and 0 marks a transport failure; any other value is the server's code.
     */
    public interface InviteCallback {
        void onGameStart(GameInviteInfo inviteInfo);

        void onInviteChanged(GameInviteInfo inviteInfo);

        void onRequestResult(boolean isInviteViewer, int action, int code);
    }

    /**
     * The invite in progress, or null when there is none. Both push handling and network callbacks
     * write it, and later callbacks read the current value rather than the one the request started
     * with.
     */
    public GameInviteInfo inviteInfo;
    Context context;
    ChatMessageListener pushListener;
    InviteCallback callback;
    /**
     * The chat partner whose game messages are handled. While it is empty, the only message taken
     * is a state-3 message that arrives after sendGameInvite has succeeded.
     */
    String targetUid = "";
    /**
     * The other side of the current invite. fetchGameInvite and every handled push message set it,
     * and respondToInvite does nothing while it is empty.
     */
    public String friendUid;
    /**
     * Set when the square request in sendGameInvite succeeds, and cleared only by a successful
     * exitSquare.
     */
    public boolean inviteSent = false;

    public GameInviteManager(Context context, InviteCallback callback) {
        this.context = context;
        this.callback = callback;
        registerPushListener();
    }

    /**
     * To acquire invite information from server
     * @param targetUid to get friend uid
     */
    public void fetchGameInvite(String targetUid) {
        // friendUid is replaced before the load starts, so respondToInvite targets this user even
        // if no invite is found.
        this.friendUid = targetUid;
        ChatMessageHelper.loadGameInvite(UserManager.getInstance().getCurrentUser().uid, friendUid, new ChatMessageHelper.GameInviteCallback() {
            @Override
            public void onGameInviteLoaded(GameInviteInfo gameInvite) {
                // A null result leaves inviteInfo unchanged. A found invite is first verified with
                // the server, and only then does a callback fire.
                if (gameInvite != null) {
                    LogUtils.log("SquareGame", "get game invite roomId :" + gameInvite.roomId);
                    checkRoomValid(gameInvite);
                }
            }
        });
    }

    public void setTargetUid(String uid) {
        targetUid = uid;
    }

    private void registerPushListener() {
        // The listener is built only once, so repeated calls reuse the same instance and
        // removeListener can match it.
        if (pushListener == null) {
            pushListener = new ChatMessageListener() {
                @Override
                public boolean onReceive(FireBaseMessage msg) {

                    if (!msg.isGameMessage()) {
                        return false;
                    }
                    LogUtils.log("SquareGame", "receive game message" + msg.toString());
                    // inviteInfo is replaced only once the sender check below has passed.
                    GameInviteInfo info = PushMessageHandler.toGameInviteInfo(msg);
                    // Every invite built from a push message is marked as not the user's own,
                    // whatever state it carries.
                    info.isMyInvite = false;
                    // The state decides the branch taken below: 1 goes to a room check, and 2, 3
                    // and 4 follow the inline labels.
                    int action = info.state;

                    // invite accepted while no chat target is set and the square was entered
                    if (StringUtils.isEmpty(targetUid) && inviteSent && action == 3) {
                        // This branch runs before the sender check, so while targetUid is empty a
                        // state-3 message from any sender becomes the current invite.
                        inviteInfo = info;
                        friendUid = msg.fromUid;
                        handleInviteMessage(msg);
                        return true;
                    }

                    // fromUid must be non-null here. A message from anyone other than the chat
                    // target leaves inviteInfo and friendUid as they are.
                    if (!msg.fromUid.equals(targetUid)) {
                        return false;
                    }
                    inviteInfo = info;
                    friendUid = msg.fromUid;
                    // An incoming state-1 invite reaches the callback only after checkRoomValid
                    // finds users in the room.
                    if (action == 1) {
                        checkRoomValid(inviteInfo);
                    } else {
                        // Cancel and reject clear inviteInfo after notifying, so a later
                        // respondToInvite with action 2, 3 or 4 returns early.
                        if (action == 2) { // cancel
                            if (callback != null) {
                                callback.onInviteChanged(inviteInfo);
                            }
                            inviteInfo = null;
                        } else if (action == 3) { // accept
                            handleInviteMessage(msg);
                        } else if (action == 4) { // reject
                            if (callback != null) {

                                callback.onInviteChanged(inviteInfo);
                            }
                            inviteInfo = null;
                        }
                    }
                    return true;
                }

                @Override
                public void onError(int errorCode, ChatMessageModel msg) {

                }

                @Override
                public void onSendSuccess(ChatMessageModel msg) {

                }

            };
        }

        PushMessageHandler.addListener(pushListener);
    }

    /**
     * Times are compared in seconds. For example, createTime 1000 and a current time of 1065 give
     * 65 > 60, so the room is checked with the server instead of the game starting at once.
     */
    private void handleInviteMessage(FireBaseMessage msg) {
        if (TimeUtils.currentTimeMillis()/1000 - msg.createTime > 60) {
            LogUtils.log("SquareGame", "more than 60s , need check");
            if (inviteInfo != null) {
                checkRoomValid(inviteInfo);
            }
        } else {
            if (callback != null) {
                // A fresh message starts the game with a copy. inviteInfo is cleared only when a
                // callback exists, so without one the invite stays current.
                callback.onGameStart(inviteInfo.copy());
                inviteInfo = null;
            }
        }
    }

    /**
     * The invite is stored before the checks, so even one without a roomId becomes current. For a
     * valid one, the server is asked for the room's user count.
     */
    private void checkRoomValid(final GameInviteInfo gameInvite) {
        inviteInfo = gameInvite;
        if (gameInvite == null || TextUtils.isEmpty(gameInvite.roomId)) {

            return;
        }

        String body = String.format(Locale.ENGLISH, "/chatmsg/game/%s", gameInvite.roomId);
        String url = UserManager.buildApiUrl(body);
        ServerApiFactory.getApi().getGameRoomInfo(
                gameInvite.roomId,
                UserManager.getInstance().getCurrentUser().uid,
                url)
                .enqueue(new ResponseCallback<BaseResponseModel<String>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<String> response) {
                        int userCount = 0;
                        try {
                            // A body that is not a number is ignored, which leaves inviteInfo as
                            // it is and fires no callback.
                            userCount = Integer.parseInt(response.data);
                            if (userCount > 0) { // 房间有效
                                // Reads inviteInfo rather than gameInvite. An invite stored while
                                // the request was in flight is the one reported, and one cleared
                                // in the meantime stops here.
                                if (inviteInfo == null) {
                                    return;
                                }
                                LogUtils.log("SquareGame", "mRoomId = " + inviteInfo.roomId + "gameType = " + inviteInfo.gameId);
                                // State 1 is reported as a pending invite and state 3 starts the
                                // game with a copy. Any other state produces no callback.
                                if (inviteInfo.state == 1) {
                                    if (callback != null) {
                                        callback.onInviteChanged(inviteInfo);
                                    }
                                } else if (inviteInfo.state == 3) {
                                    if (callback != null) {
                                        callback.onGameStart(inviteInfo.copy());
                                        inviteInfo = null;
                                    }
                                }
                            } else {// 房间无效
                                LogUtils.log("SquareGame", "message time out");
                            }
                        } catch (NumberFormatException e) {
                        }

                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<String> response) {
                    }

                    @Override
                    protected void onFail(int code, String message) {

                    }
                });

    }

    /**
     * Replaces any current invite with a fresh one for gameId and enters the square. The flag
     * value 1 in this request is the same argument that exitSquare sends as 0.
     */
    public void sendGameInvite(String gameId) {
        inviteInfo = new GameInviteInfo(gameId);
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        // Only the language part of the configuration locale is sent, for example "en".
        Locale locale = conf.locale;
        String body = String.format(Locale.ENGLISH, "/square/%s/game/%s", UserManager.getInstance().getCurrentUser().uid, inviteInfo.gameId);
        String url = UserManager.buildApiUrl(body);
        ServerApiFactory.getApi().getSquareGame(
                UserManager.getInstance().getCurrentUser().uid,
                inviteInfo.gameId,
                ChallengePrefs.getGenderDatingWant(context),
                UserManager.getInstance().getCurrentUser().gender,
                (UserManager.getInstance().getCurrentUser().isVipUser() ? 1 : 0),
                1,
                locale.getLanguage(),
                UserManager.getInstance().getCurrentUser().uid,
                url)
                .enqueue(new ResponseCallback<BaseResponseModel<String>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<String> response) {
                        if (callback != null) {
                            callback.onInviteChanged(inviteInfo);
                        }
                        // Set after the callback runs. From then on, a state-3 message from any
                        // sender is taken while no chat target is set.
                        inviteSent = true;
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<String> response) {
                        // Code 8003 is reported through onInviteChanged like a success but leaves
                        // inviteSent false. Code 1004 goes to onRequestResult, and any other code
                        // reports a null invite.
                        if (response.code == 8003) {
                            if (callback != null) {
                                callback.onInviteChanged(inviteInfo);
                            }
                        } else if (response.code == 1004) {
                            if (callback != null) {
                                callback.onRequestResult(true, 2, response.code);
                            }
                        } else {
                            if (callback != null) {
                                callback.onInviteChanged(null);
                            }
                        }
                    }

                    @Override
                    protected void onFail(int code, String message) {
                        if (callback != null) {
                            callback.onInviteChanged(null);
                        }
                    }
                });
    }


    /**
     * With no current invite nothing is sent, and success (200) is reported at once.
     */
    public void exitSquare() {
        if (inviteInfo == null) {
            if (callback != null) {
                callback.onRequestResult(true, 2,200);
            }
            return;
        }

        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        Locale locale = conf.locale;
        String body = String.format(Locale.ENGLISH, "/square/%s/game/%s", UserManager.getInstance().getCurrentUser().uid, inviteInfo.gameId);
        String url = UserManager.buildApiUrl(body);
        ServerApiFactory.getApi().getSquareGame(
                UserManager.getInstance().getCurrentUser().uid,
                inviteInfo.gameId,
                ChallengePrefs.getGenderDatingWant(context),
                UserManager.getInstance().getCurrentUser().gender,
                (UserManager.getInstance().getCurrentUser().isVipUser() ? 1 : 0),
                0,
                locale.getLanguage(),
                UserManager.getInstance().getCurrentUser().uid,
                url)
                .enqueue(new ResponseCallback<BaseResponseModel<String>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<String> response) {
                        if (callback != null) {
                            callback.onRequestResult(true, 2,200);
                        }
                        // Only success clears inviteInfo and inviteSent. Other codes and failures
                        // keep both, so exitSquare can be called again.
                        inviteInfo = null;
                        inviteSent = false;
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<String> response) {
                        if (callback != null) {
                            callback.onRequestResult(true, 2,response.code);
                        }
                    }

                    @Override
                    protected void onFail(int code, String message) {
                        if (callback != null) {
                            callback.onRequestResult(true, 2,0);
                        }
                    }
                });
    }

    /**
     * Sends the user's own invite actions. Action 1 re-reports a still-valid invite, or requests a
     * new room with a null roomId when there is none or it has expired. Actions 2 to 4 answer the
     * current invite with its roomId. Any other action sends an empty event map and a null roomId.
     */
    public void respondToInvite(String gameId, final int action) {
        if (StringUtils.isEmpty(friendUid)) {
            return;
        }

        String roomId = null;

        Map<String, String> map = new HashMap<>();
        if (action == 1) {
            // Expiry is in seconds and uses <=, so expiredTime 1000 at a current time of 1000
            // already counts as expired.
            if (inviteInfo == null || inviteInfo.expiredTime <= TimeUtils.currentTimeMillis()/1000) {
                map.put("click", "play");
                roomId = null;
            } else {
                // An unexpired invite that was already cancelled or rejected is dropped without a
                // request. Any other state is reported again, so no second invite is sent while
                // one is live.
                if (inviteInfo.state == 2 || inviteInfo.state == 4) {
                    inviteInfo = null;
                } else {
                    if (callback != null) {
                        callback.onInviteChanged(inviteInfo);
                    }
                }
                return;
            }
        } else { //  game invite response
            if (inviteInfo == null) {
                return;
            }
            if (action == 2) {
                map.put("click", "cancel");
                roomId = inviteInfo.roomId;
            } else if (action == 3) {
                roomId = inviteInfo.roomId;
                map.put("click", "accept");
            } else if (action == 4) {
                roomId = inviteInfo.roomId;
                map.put("click", "refuse");
            }
        }
        // The click event is logged before the request, so it is recorded even when the request
        // later fails.
        ChallengeSdk.trackEventMap("chat_chat_game_card_click", map);


        String body = String.format(Locale.ENGLISH, "/chatmsg/%s/game/invite/%s", UserManager.getInstance().getCurrentUser().uid, friendUid);
        String url = UserManager.buildApiUrl(body);
        final String finalRoomId = roomId;
        ServerApiFactory.getApi().inviteToGame(
                UserManager.getInstance().getCurrentUser().uid,
                friendUid,
                803,
                action,
                finalRoomId,
                gameId,
                UserManager.getInstance().getCurrentUser().uid,
                url)
                .enqueue(new ResponseCallback<BaseResponseModel<String>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<String> response) {
                        if (action == 1) {
                            // 60 seconds is used when the response gives no usable expire value.
                            int expire = 60;
                            inviteInfo = new GameInviteInfo(gameId);
                            String roomId = "";
                            try {
                                // If roomId cannot be read, roomId stays empty and expire stays
                                // 60. If only expire is missing or not a number, the parsed roomId
                                // is kept and expire stays 60.
                                JSONObject data = new JSONObject(response.data);
                                roomId = data.getString("roomId");
                                if (data.getString("expire") != null) {
                                    expire = Integer.parseInt(data.getString("expire"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            if (inviteInfo != null) {
                                inviteInfo.isMyInvite = true;
                                inviteInfo.roomId = roomId;
                                inviteInfo.state = action;
                                inviteInfo.userId = UserManager.getInstance().getCurrentUser().uid;
                                inviteInfo.friendId = friendUid;
                                inviteInfo.inviteTime = TimeUtils.currentTimeMillis()/1000;
                                // For example, a current time of 1000 s and an expire of 60 give
                                // expiredTime 1060; after that, action 1 requests a new room.
                                inviteInfo.expiredTime = TimeUtils.currentTimeMillis()/1000 + expire;
                            }

                            if (callback != null) {
                                callback.onInviteChanged(inviteInfo);
                            }
                        } else {
                            if (action == 2) { // cancel
                                if (inviteInfo != null) {
                                    inviteInfo.isMyInvite = true;
                                    inviteInfo.state = 2;
                                    if (callback != null) {
                                        callback.onRequestResult(true, 2,200);
                                        // Cancel reports 200 first and then hands over a copy of
                                        // the cancelled invite, before the field is cleared.
                                        callback.onInviteChanged(inviteInfo.copy());
                                        inviteInfo = null;
                                    }
                                }

                            } else if (action == 3) { // accept
                                if (inviteInfo != null) {
                                    inviteInfo.isMyInvite = true;
                                    inviteInfo.state = 3;
                                    if (callback != null) {
                                        // Accept passes the same object to both callbacks and then
                                        // clears the field. Without a callback, the updated invite
                                        // stays current.
                                        callback.onGameStart(inviteInfo);
                                        callback.onInviteChanged(inviteInfo);
                                        inviteInfo = null;
                                    }
                                }

                            } else if (action == 4) { // reject
                                if (inviteInfo != null) {
                                    inviteInfo.isMyInvite = true;
                                    inviteInfo.state = 4;
                                    if (callback != null) {
                                        callback.onInviteChanged(inviteInfo);
                                        inviteInfo = null;
                                    }
                                }

                            }
                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<String> response) {
                        if (callback != null) {
                            // On server errors and failures inviteInfo is left unchanged, and the
                            // result is reported with false and the requested action.
                            callback.onRequestResult(false, action, response.code);
                        }
                    }

                    @Override
                    protected void onFail(int code, String msg) {
                        if (callback != null) {
                            callback.onRequestResult(false, action, 0);
                        }
                    }
                });

    }

    /**
     * Returns "00" when no invite is held.
     */
    public String getGameId() {
        if (inviteInfo == null) {
            return "00";
        }
        return inviteInfo.gameId;
    }

    /**
     * Only a pending state-1 invite is resent. respondToInvite then re-reports it while it is
     * unexpired, or requests a new room once expiredTime has passed.
     */
    public void resendInvite() {
        if (inviteInfo == null) {
            return;
        }
        if (inviteInfo.state == 1) {
            respondToInvite(inviteInfo.gameId, 1);
        }
    }

    /**
     * Adds the same listener instance that the constructor built and registered.
     */
    public void registerListener() {
        PushMessageHandler.addListener(pushListener);

    }

    public void unregisterListener() {
        PushMessageHandler.removeListener(pushListener);
    }
}
