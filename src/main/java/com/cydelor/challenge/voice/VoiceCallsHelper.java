/*
 * Runs one side of a voice-call invitation between the current user and a friend: it keeps the
 * current invite in mInviteInfo and reports each change to a VoiceCallsHelperListener. This user's
 * own actions go through requestVoiceCallsInvite, which posts an action code (1 invite, 2 cancel,
 * 3 accept, 4 refuse, 8 drop, 5) to the server. When the server accepts one, that method updates
 * the stored invite and the mIsMyInvite and inInvite flags. Incoming voice messages arrive through
 * a ChatMessageListener that the constructor registers with PushMessageHandler. Invites and stale
 * accepts are checked against the server by requestCheckInvite before the listener hears of them.
 * Callers set the friend and chat uids before acting, and call destroy to unregister the listener.
 */
package com.cydelor.challenge.voice;

import android.content.Context;
import android.text.TextUtils;

import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.push.im.ChatMessageHelper;
import com.cydelor.challenge.push.im.ChatMessageListener;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.im.server.ChatMessageSender;
import com.cydelor.challenge.push.pushCore.FireBaseMessage;
import com.cydelor.challenge.push.pushCore.PushMessageHandler;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.VoiceCallsInviteInfo;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceCallsHelper {
    private static final String TAG = "VoiceCallsHelper";
    /**
     * 60s 超时处理
     */
    private static final int MAX_SECONDS_MESSAGE_TIME_OUT = 60;

    public interface VoiceCallsHelperListener {
        /**
         * 刷新语音通话邀请状态
         *
         * @param info 邀请信息
         */
        void refreshInvite(VoiceCallsInviteInfo info);

        /**
         * 收到聊天消息
         */
        void onReceiveDatingMessage();

        /**
         * Called when the server confirms an accept that came from the other side, and again after
         * this user's own accept request succeeds.
         */
        void onStartVoiceCalls(VoiceCallsInviteInfo info);

        /**
         * isCallBack is true, with code 200, only after a successful cancel; failed requests pass
         * false with the server's code, or 0 when the request itself failed.
         */
        void onActionCallBack(boolean isCallBack, int actionType, int errorCode);

        void exceptionClose();
    }

    Context mContext;
    private VoiceCallsHelperListener mVoiceCallsHelperListener;
    /**
     * Uid of the open chat partner. Voice messages from anyone else are not handled, except an
     * accept that arrives while no chat is open and this user's invite is pending.
     */
    private String chatUid = "";
    private ChatMessageListener messageListener;
    /**
     * Counterpart used to build the outgoing request path; set by setFriendUid and replaced by the
     * sender of each handled voice message.
     */
    public String mFriendUid;
    private VoiceCallsInviteInfo mInviteInfo;

    /**
     * 是否为自己发起的语音通话邀请
     */
    public boolean mIsMyInvite = false;

    /**
     * Set by a successful own invite and cleared by cancel, refuse, drop, timeout or a matching
     * incoming end state; while set, it enables the accept shortcut in the message listener.
     */
    boolean inInvite = false;

    public VoiceCallsHelper(Context context, VoiceCallsHelperListener voiceCallsHelperListener) {
        mContext = context;
        mVoiceCallsHelperListener = voiceCallsHelperListener;
        // Because registration happens here, each instance receives push messages from the moment
        // it is built until destroy is called.
        registerListener();
    }

    public void setInviteInfo(VoiceCallsInviteInfo info) {
        mInviteInfo = info;
    }

    public void setFriendUid(String friendUid) {
        mFriendUid = friendUid;
        // Looks up a stored invite between the current user and this friend; if one exists,
        // requestCheckInvite validates it with the server and makes it the current invite.
        ChatMessageHelper.loadVoiceCallsInvite(UserManager.getInstance().getCurrentUser().uid, mFriendUid,
                info -> {
                    if (info != null) {
                        LogUtils.debug(TAG, "get voice calls invite roomId :" + info.roomId);
                        requestCheckInvite(info);
                    }
                });

    }

    public void setChatUid(String uid) {
        chatUid = uid;
    }

    private void registerListener() {
        // The null check keeps a single listener object, so destroy removes exactly the instance
        // that was added.
        if (messageListener == null) {
            messageListener = new ChatMessageListener() {
                @Override
                public boolean onReceive(FireBaseMessage message) {
                    if (message.isVoiceCallsMessage()) {
                        LogUtils.debug(TAG, "receive  voice calls message" + message.toString());
                        // The stored invite is replaced only by voice messages that are handled
                        // here, not by ones returned as unhandled because they come from another user.
                        VoiceCallsInviteInfo info = PushMessageHandler.toVoiceCallsInviteInfo(message);
                        // The invite takes the helper's current own-invite flag, not anything
                        // carried by the message.
                        info.isMyInvite = mIsMyInvite;
                        int actionType = info.state;

                        // With no chat open but an own invite outstanding, an accept from any
                        // sender is taken, and that sender becomes the friend; this runs before
                        // the sender filter below.
                        if (StringUtils.isEmpty(chatUid) && inInvite && actionType == 3) {
                            mInviteInfo = info;
                            mFriendUid = message.fromUid;
                            onReciveAccepte(message);
                            return true;
                        }

                        if (!message.fromUid.equals(chatUid)) {
                            return false;
                        }
                        mInviteInfo = info;
                        mFriendUid = message.fromUid;

                        // State 1 is a new invite from the partner. It reaches the listener only
                        // after the server confirms the room is still valid.
                        if (actionType == 1) {
                            requestCheckInvite(mInviteInfo.copy());
                        } else if (actionType == 2) {
                            if (mVoiceCallsHelperListener != null) {
                                mVoiceCallsHelperListener.refreshInvite(mInviteInfo.copy());
                            }
                            mIsMyInvite = false;
                            inInvite = false;
                        } else if (actionType == 3) {
                            onReciveAccepte(message);
                        } else if (actionType == 4) {
                            if (mVoiceCallsHelperListener != null) {
                                mVoiceCallsHelperListener.refreshInvite(mInviteInfo.copy());
                            }
                            mIsMyInvite = false;
                            inInvite = false;
                        } else if (actionType == 8) {
                            if (mVoiceCallsHelperListener != null) {
                                mVoiceCallsHelperListener.refreshInvite(mInviteInfo.copy());
                            }
                            mIsMyInvite = false;
                            inInvite = false;
                        } else if (actionType == 5) {
                            if (mVoiceCallsHelperListener != null) {
                                mVoiceCallsHelperListener.refreshInvite(mInviteInfo.copy());
                            }
                            mIsMyInvite = false;
                            inInvite = false;
                        }

                        // Every voice message that gets this far counts as handled, including
                        // unknown states, which only replace mInviteInfo and mFriendUid.
                        return true;
                    } else {
                        // Dating messages notify the listener but are still returned as not
                        // handled.
                        if (message.isDatingMessage()) {
                            if (mVoiceCallsHelperListener != null) {
                                mVoiceCallsHelperListener.onReceiveDatingMessage();
                            }
                            return false;
                        } else {
                            return false;
                        }

                    }
                }

                @Override
                public void onError(int code, ChatMessageModel model) {
                    // Any send result reported by the chat layer, success or error, clears
                    // mIsMyInvite.
                    mIsMyInvite = false;
                }

                @Override
                public void onSendSuccess(ChatMessageModel model) {
                    mIsMyInvite = false;
                }
            };

        }
        PushMessageHandler.addListener(messageListener);
    }

    private void onReciveAccepte(FireBaseMessage message) {
        // Times are in seconds. Example: if the message was created at 930 and the time is now
        // 1000, the age is 70, which is over 60, so the server is asked; at age 50, or exactly 60,
        // the listener is refreshed directly.
        if (TimeUtils.currentTimeMillis() / 1000 - message.createTime > MAX_SECONDS_MESSAGE_TIME_OUT) {
            LogUtils.debug(TAG, "more than " + MAX_SECONDS_MESSAGE_TIME_OUT + "s , need check");
            requestCheckInvite(mInviteInfo.copy());
            return;
        }
        if (mVoiceCallsHelperListener != null) {
            mVoiceCallsHelperListener.refreshInvite(mInviteInfo.copy());
        }
    }

    /**
     * 向服务器验证语音通话邀请是否有效
     */
    private void requestCheckInvite(VoiceCallsInviteInfo copy) {
        // The argument becomes the current invite before the null check, so passing null also
        // clears mInviteInfo.
        mInviteInfo = copy;
        if (mInviteInfo == null) {
            LogUtils.debug(TAG, "request check invite is null");
            return;
        }
        // The room path is signed by buildApiUrl and sent along with the room id and the current
        // uid.
        String path = String.format(Locale.ENGLISH, "/chatmsg/voice/%s", copy.roomId);
        String signPath = UserManager.buildApiUrl(path);
        ServerApiFactory.getApi().getVoiceRoomInfo(copy.roomId, UserManager.getInstance().getCurrentUser().uid, signPath)
                .enqueue(new ResponseCallback<BaseResponseModel<String>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<String> model) {
                        // An empty response leaves the stored invite as it is and tells no one.
                        if (TextUtils.isEmpty(model.data)) {
                            return;
                        }
                        try {
                            // mInviteInfo is read when the response arrives and may have changed
                            // since the request. A positive number means the room is still valid;
                            // zero or less removes the stored invite; non-numeric data is ignored.
                            if (Integer.parseInt(model.data) > 0 && mInviteInfo != null) {
                                //消息未过期
                                LogUtils.debug(TAG, "mRoomId = " + mInviteInfo.roomId);
                                if (mInviteInfo.state == 1) {
                                    //被邀请人收到的邀请有效，拉起语音模态框
                                    if (mVoiceCallsHelperListener != null) {
                                        mVoiceCallsHelperListener.refreshInvite(mInviteInfo.copy());
                                    }
                                } else if (mInviteInfo.state == 3) {
                                    //邀请方收到的接受消息有效，拉起通话
                                    if (mVoiceCallsHelperListener != null) {
                                        mVoiceCallsHelperListener.onStartVoiceCalls(mInviteInfo.copy());
                                    }
                                }
                            } else if (mInviteInfo != null) {
                                //消息已过期
                                ChatMessageHelper.removeVoiceCallsInvite(mInviteInfo.userId, mInviteInfo.friendId, mInviteInfo.roomId);
                                LogUtils.debug(TAG, "message time out");
                            } else {
                                LogUtils.debug(TAG, "invite is null");
                            }
                        } catch (NumberFormatException nfe) {

                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<String> model) {

                    }

                    @Override
                    protected void onFail(int code, String error) {

                    }
                });
    }

    /**
     * 请求语音通话邀请
     */
    public synchronized void requestVoiceCallsInvite(int actionType) {
        // Only action 1 can run without a current invite; every other action reads
        // mInviteInfo.roomId below.
        if (mInviteInfo == null && actionType != 1) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        // A fresh invite with no stored info is always tracked as "normal_chat".
        params.put("from", mInviteInfo != null && mInviteInfo.isMatchUser
                ? "voice_chat_random_match" : "normal_chat");
        String roomId = null;
        // Action 1 and unknown codes send no roomId; action 5 sends the room but adds no "to"
        // label to the tracking event.
        switch (actionType) {
            case 1:
                break;
            case 2:
                params.put("to", "cancel");
                roomId = mInviteInfo.roomId;
                break;
            case 3:
                roomId = mInviteInfo.roomId;
                params.put("to", "accept");
                break;
            case 4:
                roomId = mInviteInfo.roomId;
                params.put("to", "refuse");
                break;
            case 8:
                roomId = mInviteInfo.roomId;
                params.put("to", "drop");
                break;
            case 5:
                roomId = mInviteInfo.roomId;
                break;
            default:
                break;
        }
        // The tracking event is sent before the request, whatever the request's outcome.
        ChallengeSdk.trackEventMap("social_chat_voice_call_click", params);
        LogUtils.debug(TAG, UserManager.getInstance().getCurrentUser().uid + "," + mFriendUid + ",601,"
                + actionType + "," + roomId);

        String path = String.format(Locale.ENGLISH, "/chatmsg/%s/voice/invite/%s",
                UserManager.getInstance().getCurrentUser().uid, mFriendUid);
        String signPath = UserManager.buildApiUrl(path);
        // The request body always carries msgType 601 and the action code; the roomId is added
        // only when the switch above set one.
        Map<String, Object> options = new HashMap<>();
        options.put("msgType", 601);
        options.put("actionType", actionType);
        if (roomId != null) {
            options.put("roomId", roomId);
        }

        ServerApiFactory.getApi().inviteToVoiceCall(UserManager.getInstance().getCurrentUser().uid, mFriendUid,
                options, UserManager.getInstance().getCurrentUser().uid, signPath)
                .enqueue(new ResponseCallback<BaseResponseModel<String>>() {
                    @Override
                    protected void onSuccess(BaseResponseModel<String> model) {
                        // Before the per-action branch, each success gives whatever invite is
                        // current a new message id.
                        if (mInviteInfo != null) {
                            // handle send successfully
                            mInviteInfo.msgId = ChatMessageSender.generateMessageId();
                        }

                        if (actionType == 1) {
                            // Defaults cover bad responses. getString throws on a missing key, so
                            // a missing roomId leaves it "" and expire at 60. Example:
                            // {"roomId":"r","expire":"90"} gives room r and an expiry 90 seconds
                            // after inviteTime.
                            int expire = 60;
                            String mRoomId = "";
                            try {
                                JSONObject object = new JSONObject(model.data);
                                mRoomId = object.getString("roomId");

                                if (object.getString("expire") != null) {
                                    expire = Integer.parseInt(object.getString("expire"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                            if (!StringUtils.isEmpty(mRoomId)) {
                                if (mInviteInfo != null) {
                                    mInviteInfo.roomId = mRoomId;
                                }
                            }
                            // The invite is replaced by a new one built from the response, with
                            // state 1 and times in seconds; it supersedes the roomId written just
                            // above.
                            mIsMyInvite = true;
                            inInvite = true;

                            //邀请发送成功，创建新的邀请信息
                            mInviteInfo = new VoiceCallsInviteInfo();
                            mInviteInfo.isMyRequest = true;
                            mInviteInfo.isMyInvite = true;
                            mInviteInfo.roomId = mRoomId;
                            mInviteInfo.state = actionType;
                            mInviteInfo.userId = UserManager.getInstance().getCurrentUser().uid;
                            mInviteInfo.friendId = mFriendUid;
                            mInviteInfo.inviteTime = TimeUtils.currentTimeMillis() / 1000;
                            mInviteInfo.expiredTime = TimeUtils.currentTimeMillis() / 1000 + expire;


                            if (mVoiceCallsHelperListener != null) {
                                mVoiceCallsHelperListener.refreshInvite(mInviteInfo.copy());
                            }

                        } else if (actionType == 2) {
                            // Cancel is the only action whose success is also reported through
                            // onActionCallBack. The invite and both flags are cleared even when no
                            // listener is set.
                            if (mVoiceCallsHelperListener != null) {
                                if (mInviteInfo != null) {
                                    mInviteInfo.state = 2;
                                    mInviteInfo.isMyRequest = true;
                                    mVoiceCallsHelperListener.onActionCallBack(true,
                                            2, 200);
                                    mVoiceCallsHelperListener.refreshInvite(mInviteInfo.copy());
                                }
                            }
                            LogUtils.debug(TAG, "requestVoiceCallsInvite" + actionType);
                            mInviteInfo = null;
                            mIsMyInvite = false;
                            inInvite = false;
                        } else if (actionType == 3) {
                            // Accept keeps the invite and both flags, since the call is starting;
                            // onStartVoiceCalls runs before refreshInvite.
                            if (mInviteInfo != null) {
                                mInviteInfo.state = 3;
                                mInviteInfo.isMyRequest = true;
                            }
                            if (mVoiceCallsHelperListener != null && mInviteInfo != null) {
                                mVoiceCallsHelperListener.onStartVoiceCalls(mInviteInfo.copy());
                                mVoiceCallsHelperListener.refreshInvite(mInviteInfo.copy());
                            }
                        } else if (actionType == 4) {
                            if (mVoiceCallsHelperListener != null && mInviteInfo != null) {
                                mInviteInfo.state = 4;
                                mInviteInfo.isMyRequest = true;
                                mVoiceCallsHelperListener.refreshInvite(mInviteInfo.copy());
                            }
                            LogUtils.debug(TAG, "requestVoiceCallsInvite" + actionType);
                            mInviteInfo = null;
                            mIsMyInvite = false;
                            inInvite = false;
                        } else if (actionType == 8) {
                            if (mVoiceCallsHelperListener != null && mInviteInfo != null) {
                                try {
                                    // optInt gives 0 when connectTime is absent. If the data is
                                    // not JSON, state 8 is still reported, with the earlier
                                    // connectTime.
                                    JSONObject object = new JSONObject(model.data);
                                    int connectTime = object.optInt("connectTime");
                                    mInviteInfo.connectTime = connectTime;//记录通话时长
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                }
                                mInviteInfo.state = 8;
                                mInviteInfo.isMyRequest = true;
                                mVoiceCallsHelperListener.refreshInvite(mInviteInfo.copy());
                            }
                            LogUtils.debug(TAG, "requestVoiceCallsInvite" + actionType);
                            mInviteInfo = null;
                            mIsMyInvite = false;
                            inInvite = false;
                        } else if (actionType == 5) {
                            // Same end pattern as refuse: mark the state, notify, then clear the
                            // invite and both flags.
                            if (mVoiceCallsHelperListener != null && mInviteInfo != null) {
                                mInviteInfo.state = 5;
                                mInviteInfo.isMyRequest = true;
                                mVoiceCallsHelperListener.refreshInvite(mInviteInfo.copy());
                            }
                            LogUtils.debug(TAG, "requestVoiceCallsInvite" + actionType);
                            mInviteInfo = null;
                            mIsMyInvite = false;
                            inInvite = false;
                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<String> model) {
                        // On a non-success code or a failed call, the invite and flags stay as
                        // they were; only the listener is told, with the server code here.
                        if (mVoiceCallsHelperListener != null) {
                            mVoiceCallsHelperListener.onActionCallBack(false, actionType, model.code);
                        }
                    }

                    @Override
                    protected void onFail(int code, String error) {
                        if (mVoiceCallsHelperListener != null) {
                            // A failed call reports 0 in place of a server code.
                            mVoiceCallsHelperListener.onActionCallBack(false, actionType, 0);
                        }
                    }
                });
    }

    /**
     * 获得语音通话房间 ID
     */
    public String getRoomId() {
        // Returns "" when no invite is held, including after any action that clears it.
        if (mInviteInfo == null) {
            return "";
        } else {
            return mInviteInfo.roomId;
        }
    }

    /**
     * Ends the invite locally with state 5 and no server request; unlike a requested 5, it marks
     * the invite as neither this user's request nor this user's invite.
     */
    public void onLocalTimeout() {
        if (mVoiceCallsHelperListener != null && mInviteInfo != null) {
            mInviteInfo.state = 5;
            mInviteInfo.isMyRequest = false;
            mInviteInfo.isMyInvite = false;
            mVoiceCallsHelperListener.refreshInvite(mInviteInfo.copy());
        }
        mInviteInfo = null;
        mIsMyInvite = false;
        inInvite = false;
    }

    public void destroy() {
        // Only unregisters the push listener; the invite and flags are left as they are.
        PushMessageHandler.removeListener(messageListener);
    }
}
