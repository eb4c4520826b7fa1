/*
 * Keeps one shared chat session with a single matched user over the Tencent IM SDK and drives its
 * messages: sending with status updates, loading local or server history pages, marking received
 * messages read, deleting, and removing stored messages page by page. openConversation must run
 * first; it sets the C2C conversation, the match user and the ready flag that the rest reads. Each
 * message operation first calls isUnsafe, which also starts a re-login when no user is logged in.
 * SDK errors with code 6014 trigger that re-login, and code 10000 gets one retry through a private
 * variant carrying a retry flag.
 */
package com.cydelor.im.chat;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMImage;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMImageType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMSoundElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.push.im.ChatMessageHelper;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.im.server.ChatMsgImage;
import com.cydelor.challenge.push.im.server.ChatMsgVoice;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.im.callback.MessageCallback;
import com.cydelor.im.client.chat.message.TimMessageConverter;
import com.cydelor.im.sdk.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatManager {
    private static final String TAG = "a";

    /**
     * Created on the first getInstance call and reused afterwards; nothing here replaces it.
     */
    private static ChatManager instance;

    /**
     * Set only by openConversation and cleared by reset; while null, isUnsafe reports true and
     * every message operation is skipped.
     */
    private TIMConversation conversation;

    /**
     * Set true when a conversation opens and false once a history page comes back with fewer than
     * 20 messages; while false, history loads answer onResult(null) without asking the SDK.
     * isLoggedIn returns this flag.
     */
    private boolean conversationReady;

    /**
     * Guards against overlapping history loads: a call made while it is true returns without
     * invoking its callback. It is cleared on each result or error, and by openConversation.
     */
    private boolean loadingHistory;

    /**
     * Peer of the open conversation; its uid names the C2C conversation, and a null value makes
     * isUnsafe report true. reset does not clear it.
     */
    private MatchUser matchUser;

    /**
     * Cursor for the page-by-page removal in fetchLocalMessages: the last message of the previous
     * page, or null for a fresh pass. The history loaders use a local variable of the same name
     * instead.
     */
    private TIMMessage lastMessage;

    private ChatManager() {
        init();
    }

    public static ChatManager getInstance() {
        if (null == instance) {
            instance = new ChatManager();
        }
        return instance;
    }

    private void init() {
        reset();
    }

    /**
     * Drops the conversation and the removal cursor; matchUser and conversationReady keep their
     * values, but isUnsafe blocks all message operations until openConversation runs again.
     */
    public void reset() {
        conversation = null;
        lastMessage = null;
    }

    public MatchUser getMatchUser() {
        return matchUser;
    }

    /**
     * A null user is ignored, leaving any earlier conversation open. Clearing loadingHistory here
     * lets the new conversation load history even if a request for the previous one has not
     * returned; lastMessage is not touched.
     */
    public void openConversation(MatchUser matchUser) {
        if (matchUser == null) {
            return;
        }
        conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, matchUser.uid);
        this.matchUser = matchUser;
        conversationReady = true;
        loadingHistory = false;
    }

    public boolean isLoggedIn() {
        return conversationReady;
    }

    public boolean isLoadingHistory() {
        return loadingHistory;
    }

    /**
     * Only models already backed by an SDK message are removed; a model without mTIMMessage is
     * left as is.
     */
    public void deleteMessage(final ChatMessageModel msg) {
        if (isUnsafe()) {
            Logger.w(TAG, "unSafetyCall");
            return;
        }
        if (msg.mTIMMessage != null) {
            msg.mTIMMessage.remove();
        }
    }

    /**
     * Starts or continues the removal pass; each successful non-empty page calls back here, so one
     * call keeps removing pages until an empty page arrives, which resets lastMessage to null.
     */
    public void loadNextPage() {
        fetchLocalMessages(true);
    }

    /*
     Removes local messages page by page, starting after lastMessage.
     */
    private void fetchLocalMessages(final boolean retry) {
        if (isUnsafe()) {
            Logger.w(TAG, "unSafetyCall");
            return;
        }

        // Each request asks for up to 100 messages, using the lastMessage cursor as its starting
        // point.
        conversation.getLocalMessage(100, lastMessage, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onSuccess(List<TIMMessage> msgs) {
                handleMessages(msgs);
            }

            @Override
            public void onError(int code, String desc) {
                Logger.e(TAG, "loadChatMessages() getMessage failed, code = "
                        + code + ", desc = " + desc);

                if (6014 == code) {
                    ChatManager.this.notifyLoggedOut();
                } else if (10000 == code && retry) {
                    ChatManager.this.fetchLocalMessages(false);
                }
            }

            public void handleMessages(List<TIMMessage> msgs) {
                if (msgs == null || msgs.isEmpty()) {
                    lastMessage = null;
                    return;
                } else {
                    // The cursor moves to the page's last element before its messages are removed,
                    // so the next request continues from this page's end.
                    lastMessage = msgs.get(msgs.size() - 1);
                }

                for (int i = 0; i < msgs.size(); i++) {
                    final TIMMessage Message = msgs.get(i);
                    if (Message != null) {
                        Message.remove();
                    }
                }

                loadNextPage();
            }
        });
    }

    public void markRead(final ChatMessageModel msg) {
        markMessageRead(msg, true);
    }

    /**
     * Marks read only when the given message was sent by the conversation peer, or when there is
     * no message; a null model or one without mTIMMessage passes null to setReadMessage, as the
     * history loaders do through markRead(null). Own messages are skipped silently.
     */
    private void markMessageRead(final ChatMessageModel msg, final boolean retry) {
        if (isUnsafe()) {
            Logger.w(TAG, "unSafetyCall");
            return;
        }

        TIMMessage timMessage = msg == null ? null : msg.mTIMMessage;
        if (timMessage == null || conversation.getPeer().equals(timMessage.getSender())) {
            conversation.setReadMessage(timMessage, new TIMCallBack() {
                @Override
                public void onError(int code, String desc) {
                    Logger.e(TAG, "addMessage() setReadMessage failed, code = " + code + ", desc = " + desc);
                    com.cydelor.chat.ChatManager.reportEvent("set_read_message_fail", "errorCode:"+code+" errMsg:"+desc);
                    if (6014 == code) {
                        ChatManager.this.notifyLoggedOut();
                    } else if (10000 == code && retry) {
                        ChatManager.this.markMessageRead(msg, false);
                    }
                }

                @Override
                public void onSuccess() {
                    Logger.d(TAG, "addMessage() setReadMessage success");
                }
            });
        }
    }

    public void sendMessage(final ChatMessageModel msg, final MessageCallback callback) {
        sendMessageWithRetry(msg, callback, true);
    }

    /**
     * Builds the SDK message from the model when it has none yet; if that still leaves it null, or
     * the session is not usable, the callback gets onFailure with code 0 and nothing is sent.
     */
    private void sendMessageWithRetry(final ChatMessageModel chatMsg, final MessageCallback callback, final boolean retry) {
        if (null == chatMsg.mTIMMessage) {
            TimMessageConverter.buildTimMessage(chatMsg);
        }

        if (isUnsafe() || null == chatMsg.mTIMMessage) {
            Logger.w(TAG, "unSafetyCall");
            if (null != callback) {
                callback.onFailure(TAG, 0, "unSafetyCall");
            }
            return;
        }

        // type tracks send state on the model: 1 while sending, 2 after success, 3 after an error.
        // The history loaders send again any converted message whose type is 1.
        chatMsg.type = 1;
        final TIMMessage timMsg = chatMsg.mTIMMessage;
        Logger.d(TAG, "sendMessage:" + timMsg);

        conversation.sendMessage(timMsg, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onSuccess(TIMMessage msg) {
                onSendSuccess(msg);
            }

            @Override
            public void onError(int code, String desc) {
                Logger.e(TAG, "sendMessage fail:" + code + "=" + desc);
                chatMsg.type = 3;
                if (null != callback && !(10000 == code && retry)) {
                    callback.onFailure(TAG, code, desc);
                }
                com.cydelor.chat.ChatManager.reportEvent("send_message_fail", "errorCode:"+code+" errMsg:"+desc);
                if (6014 == code) {
                    ChatManager.this.notifyLoggedOut();
                } else if (10000 == code && retry) {
                    // The retry sends the same chatMsg. callback gets no onFailure for the first
                    // attempt, only the outcome of the retry.
                    ChatManager.this.sendMessageWithRetry(chatMsg, callback, false);
                }

            }

            // Copies the SDK's id, timestamp and random value into the model and swaps in the
            // returned SDK message, so later markRead or deleteMessage act on the sent message.
            public void onSendSuccess(TIMMessage msg) {
                Logger.d(TAG, "sendMessage onSuccess");
                chatMsg.type = 2;
                chatMsg.msgId = msg.getMsgId();
                chatMsg.sendTime = msg.timestamp();
                chatMsg.timMsgRandom = String.valueOf(msg.getRand());
                chatMsg.mTIMMessage = msg;
                // msgType 4 is handled as an image and 6 as voice; both read element 0 of the sent
                // message, and other types get only the common fields above.
                if (chatMsg.msgType == 4) {
                    final ChatMsgImage image = (ChatMsgImage) chatMsg.mChatMsg;
                    final TIMImageElem ele = (TIMImageElem) msg.getElement(0);
                    image.mLocalPath = ele.getPath();
                    List<TIMImage> imageList = ele.getImageList();
                    // Each entry is checked: the Original image gives the URL, which also becomes
                    // the model body, and the Thumb image gives width and height; other image
                    // types are ignored.
                    for (int i = 0; i < imageList.size(); ++i) {
                        TIMImage item = imageList.get(i);
                        if (item.getType() == TIMImageType.Original) {
                            image.mUrl = item.getUrl();
                            chatMsg.body = image.mUrl;
                        } else if (item.getType() == TIMImageType.Thumb) {
                            image.mImageWidth = (int) item.getWidth();
                            image.mImageHeight = (int) item.getHeight();
                        }
                    }
                } else if (chatMsg.msgType == 6) {
                    final ChatMsgVoice voice = (ChatMsgVoice) chatMsg.mChatMsg;
                    final TIMSoundElem ele = (TIMSoundElem) msg.getElement(0);
                    voice.mLocalPath = ele.getPath();
                    // Until the remote URL arrives, mUrl holds the local path, so the body built
                    // next carries that path. Nothing waits for the URL request below, so onResult
                    // may see this body; a later success rewrites body on the model the caller
                    // already holds, and errors are ignored.
                    voice.mUrl = ele.getPath();
                    voice.mLength = (int) ele.getDuration();
                    chatMsg.body = JsonUtils.toJson(voice);
                    ele.getUrl(new TIMValueCallBack<String>() {
                        @Override
                        public void onError(int code, String desc) {
                        }

                        @Override
                        public void onSuccess(String url) {
                            voice.mUrl = url;
                            voice.mLength = (int) ele.getDuration();
                            chatMsg.body = JsonUtils.toJson(voice);
                        }

                    });
                }
                if (null != callback) {
                    callback.onResult(chatMsg);
                }
            }
        });

    }

    public void loadLocalHistory(final ChatMessageModel startMsg, final MessageCallback callback) {
        loadLocalHistoryWithRetry(startMsg, callback, true);
    }

    /**
     * Loads one page of locally stored messages, using startMsg's SDK message as the starting
     * point, or null when startMsg or its SDK message is null.
     */
    private void loadLocalHistoryWithRetry(final ChatMessageModel startMsg, final MessageCallback callback, final boolean retry) {
        if (isUnsafe()) {
            Logger.w(TAG, "unSafetyCall");
            if (null != callback) {
                callback.onFailure(TAG, 0, "unSafetyCall");
            }
            return;
        }

        // A load already in flight makes this call return silently; its callback is never invoked.
        if (loadingHistory) {
            return;
        }

        loadingHistory = true;
        // After a short page has marked the history finished, the caller gets onResult(null) and
        // no request is made.
        if (!conversationReady) {
            if (null != callback) {
                callback.onResult(null);
            }
            loadingHistory = false;
            return;
        }

        // This local shadows the lastMessage field, so the removal cursor is unaffected.
        final TIMMessage lastMessage = startMsg == null ? null : startMsg.mTIMMessage;

        final int unreadCount = (int) conversation.getUnreadMessageNum();
        // Page size is the unread count when that exceeds 20, else 20: 35 unread asks for 35, 5
        // unread asks for 20, so all unread messages fit in one page.
        final int countPerRequest = unreadCount > 20 ? unreadCount : 20;
        conversation.getLocalMessage(countPerRequest, lastMessage, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onSuccess(List<TIMMessage> msgs) {
                handleMessages(msgs);
            }

            @Override
            public void onError(int code, String desc) {
                Logger.e(TAG, "loadChatMessages() getMessage failed, code = "
                        + code + ", desc = " + desc);
                // loadingHistory is cleared before the retry below, or the retried call would hit
                // the in-flight guard and return. The callback gets onFailure even when a retry
                // follows, so it may later get a second outcome.
                loadingHistory = false;
                if (null != callback) {
                    callback.onFailure(TAG, code, desc);
                }
                com.cydelor.chat.ChatManager.reportEvent("get_local_message_fail", "errorCode:"+code+" errMsg:"+desc);
                if (6014 == code) {
                    ChatManager.this.notifyLoggedOut();
                } else if (10000 == code && retry) {
                    ChatManager.this.loadLocalHistoryWithRetry(startMsg, callback, false);
                }
            }

            public void handleMessages(List<TIMMessage> msgs) {
                Logger.d(TAG, "getLocalMessage onSuccess, size = " + msgs.size());
                loadingHistory = false;

                // The session may have been reset or logged out while the request ran, so
                // usability is checked again before the conversation is used.
                if (isUnsafe()) {
                    Logger.w(TAG, "unSafetyCall");
                    if (null != callback) {
                        callback.onFailure(TAG, 0, "unSafetyCall");
                    }
                    return;
                }

                // The unread count was read before the request, so any unread messages at that
                // point lead to markRead(null) once the page arrives.
                if (unreadCount > 0) {
                    markRead(null);
                }

                // A page shorter than 20 ends paging: conversationReady goes false and later loads
                // return null. With 35 unread, a page of 25 keeps paging on, since only the fixed
                // 20 is compared.
                if (msgs.size() < 20) {
                    conversationReady = false;
                }
                ArrayList<TIMMessage> arrayList = new ArrayList<TIMMessage>(msgs);
                // The SDK list is copied before reversal, so the list the SDK handed over is not
                // reordered.
                Collections.reverse(arrayList);
                List<ChatMessageModel> historyList = TimMessageConverter.convertMessages(arrayList);

                for (int i = 0; i < historyList.size(); i++) {
                    final ChatMessageModel msg = historyList.get(i);
                    // Messages whose type is still 1 are sent again with no callback, so a failure
                    // there is only logged and reported.
                    if (msg.type == 1) {
                        ChatManager.this.sendMessage(msg, null);
                    }
                }

                // The whole batch is saved under the login user and the conversation's peer.
                if (!historyList.isEmpty()) {
                    ChatMessageHelper.saveMessages(TIMManager.getInstance().getLoginUser(), conversation.getPeer(), historyList);
                }

                if (null != callback) {
                    callback.onResult(historyList);
                }
            }
        });
    }

    public void loadRoamingHistory(final ChatMessageModel startMsg, final MessageCallback callback) {
        loadRoamingHistoryWithRetry(startMsg, callback, true);
    }

    /**
     * Same flow as loadLocalHistoryWithRetry, but pages come from getMessage and failures are
     * reported as get_roaming_message_fail.
     */
    private void loadRoamingHistoryWithRetry(final ChatMessageModel startMsg, final MessageCallback callback, final boolean retry) {
        if (isUnsafe()) {
            Logger.w(TAG, "unSafetyCall");
            if (null != callback) {
                callback.onFailure(TAG, 0, "unSafetyCall");
            }
            return;
        }

        if (loadingHistory) {
            return;
        }

        loadingHistory = true;
        if (!conversationReady) {
            if (null != callback) {
                callback.onResult(null);
            }
            loadingHistory = false;
            return;
        }

        final TIMMessage lastMessage = startMsg == null ? null : startMsg.mTIMMessage;

        final int unreadCount = (int) conversation.getUnreadMessageNum();
        final int countPerRequest = unreadCount > 20 ? unreadCount : 20;
        conversation.getMessage(countPerRequest, lastMessage, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onSuccess(List<TIMMessage> msgs) {
                handleMessages(msgs);
            }

            @Override
            public void onError(int code, String desc) {
                Logger.e(TAG, "loadChatMessages() getMessage failed, code = "
                        + code + ", desc = " + desc);
                loadingHistory = false;
                if (null != callback) {
                    callback.onFailure(TAG, code, desc);
                }
                com.cydelor.chat.ChatManager.reportEvent("get_roaming_message_fail", "errorCode:"+code+" errMsg:"+desc);
                if (6014 == code) {
                    ChatManager.this.notifyLoggedOut();
                } else if (10000 == code && retry) {
                    ChatManager.this.loadRoamingHistoryWithRetry(startMsg, callback, false);
                }
            }

            public void handleMessages(List<TIMMessage> msgs) {
                Logger.d(TAG, "getMessage onSuccess, size = " + msgs.size());
                loadingHistory = false;

                if (isUnsafe()) {
                    Logger.w(TAG, "unSafetyCall");
                    if (null != callback) {
                        callback.onFailure(TAG, 0, "unSafetyCall");
                    }
                    return;
                }

                if (unreadCount > 0) {
                    markRead(null);
                }

                // Same short-page rule as the local loader: fewer than 20 messages sets
                // conversationReady false.
                if (msgs.size() < 20) {
                    conversationReady = false;
                }
                ArrayList<TIMMessage> arrayList = new ArrayList<TIMMessage>(msgs);
                Collections.reverse(arrayList);
                List<ChatMessageModel> historyList = TimMessageConverter.convertMessages(arrayList);

                for (int i = 0; i < historyList.size(); i++) {
                    final ChatMessageModel msg = historyList.get(i);
                    if (msg.type == 1) {
                        ChatManager.this.sendMessage(msg, null);
                    }
                }

                if (!historyList.isEmpty()) {
                    ChatMessageHelper.saveMessages(TIMManager.getInstance().getLoginUser(), conversation.getPeer(), historyList);
                }

                if (null != callback) {
                    callback.onResult(historyList);
                }
            }
        });
    }

    /**
     * Returns true when no user is logged in, after starting a re-login, or when the conversation
     * or match user is null; those last two cases trigger nothing else.
     */
    private boolean isUnsafe() {
        String loginId = TIMManager.getInstance().getLoginUser();
        if (null == loginId) {
            //当前用户未登录
            notifyLoggedOut();
            return true;
        }
        return (null == conversation || null == getMatchUser());
    }

    /**
     * The fully qualified name is needed because ChatManager here means this class; loginIfNeeded
     * gets the context from UserManager, false and no callback.
     */
    private void notifyLoggedOut() {
        //Notify to login again
        com.cydelor.chat.ChatManager.loginIfNeeded(UserManager.getInstance().getContext(), false, null);
    }
}
