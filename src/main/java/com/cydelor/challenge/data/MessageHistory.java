/*
 * Loads the message history between the current user (self) and a partner by combining locally
 * stored messages with the server's chat-message endpoint. Each public entry point first reads
 * local messages through ChatMessageHelper and hands them to the caller's callback. It then asks
 * the server for a time range, drops type 708, merges server and local lists without duplicates,
 * attaches typed payloads, runs the sensitive-word filter, saves the merged list locally and calls
 * back again with true. Per-conversation synced time windows in ChallengePrefs decide which range
 * syncMessageHistory still requests, and they are widened after each successful sync. Callers must
 * expect the callback to run more than once per request.
 */
package com.cydelor.challenge.data;

import android.content.Context;

import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.push.im.ChatMessageHelper;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.im.server.ChatMsgImage;
import com.cydelor.challenge.push.im.server.ChatMsgText;
import com.cydelor.challenge.push.im.server.ChatMsgVoice;
import com.cydelor.challenge.push.pushCore.FireBaseMessage;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.SensitiveWordFilter;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;

public class MessageHistory {
    /**
     * The key is the self and partner strings joined with no separator.
     */
    static Map<String, List<ChatMessageModel>> messageCache = new HashMap<>();

    /**
     * Appends only when a list already exists for self+partner; otherwise the message is dropped,
     * because nothing in this class creates the list. The context is not used.
     */
    public static void cacheMessage(Context context, String self, String partner, final ChatMessageModel chatMessageModel) {
        List list = new ArrayList();
        if (messageCache.get(self + partner) != null) {
            list = messageCache.get(self + partner);
            list.add(chatMessageModel);
            messageCache.put(self + partner, list);
        }
    }

    public static void getAllMessagesByTime(final Context context, final String self, final  String partner,
                                            final long time, final ChatMessageHelper.MessageListCallback callback) {
        // Any invalid argument ends the call with one empty list and false, and a null callback
        // gets nothing; a time of 0 or below counts as invalid.
        if (context == null || StringUtils.isEmpty(self) || StringUtils.isEmpty(partner) || callback == null || time <= 0) {
            if (callback != null) {
                callback.onMessagesLoaded(new ArrayList<ChatMessageModel>(), false);
            }
            return;
        }

        LogUtils.startTiming("getAllMessageByTime local");
        ChatMessageHelper.loadMessageListByTime(self, partner,time, new ChatMessageHelper.MessageListCallback() {
            @Override
            public void onMessagesLoaded(List<ChatMessageModel> localMessage, boolean ok) {
                // The local result is always reported first with false. When it is empty, the
                // conversation is marked synced and the server is not asked, so the caller gets
                // exactly this one call.
                callback.onMessagesLoaded(localMessage, false);
                if (localMessage == null || localMessage.isEmpty()) {
                    ChallengePrefs.markTimMsgSynced(context, partner);
                    return;
                }
                // With local messages the same list is reported again, now with true, and the
                // server is asked for everything from time up to now; its merged result arrives as
                // a third call.
                callback.onMessagesLoaded(localMessage, true);
                // The end is in seconds, hence the millisecond clock divided by 1000.
                long endTime = System.currentTimeMillis() / 1000;
                loadHistoryFromServer(context, self, partner, time, endTime, callback, localMessage);
            }
        });
    }

    public static void getMessageHistory(final Context context, final String self, final String partner, final long time,
                                    final ChatMessageHelper.MessageListCallback callback, final boolean isMore) {
        if (context == null || StringUtils.isEmpty(self) || StringUtils.isEmpty(partner) || callback == null || time <= 0) {
            if (callback != null) {
                callback.onMessagesLoaded(new ArrayList<ChatMessageModel>(), false);
            }
            return;
        }

        LogUtils.startTiming("getMessageHistory local");
        if (isMore) {
            ChatMessageHelper.loadMessageHistory(context, self, partner, 0, new ChatMessageHelper.MessageListCallback() {
                @Override
                public void onMessagesLoaded(List<ChatMessageModel> localMessage, boolean ok) {
                    // The request end rises to the first local message's send time when that is
                    // newer than time. For example, time 500 and a first message at 620 give 620,
                    // which syncMessageHistory may raise further.
                    long localEndTime = time;
                    if (!CollectionUtils.isEmpty(localMessage) && localMessage.get(0).sendTime > time) {
                        localEndTime = localMessage.get(0).sendTime;
                    }
                    if (callback != null) {
                        callback.onMessagesLoaded(localMessage, ok);
                    }
                    syncMessageHistory(context, self, partner, localEndTime, callback, isMore, localMessage);
                }
            });

        } else {
            // The end moves one below time, for example 1000 becomes 999; syncMessageHistory
            // subtracts one more in this non-isMore mode.
            final long endTime = time - 1;
            ChatMessageHelper.loadMessageListByTime(self, partner, endTime, new ChatMessageHelper.MessageListCallback() {
                @Override
                public void onMessagesLoaded(List<ChatMessageModel> localMessage, boolean ok) {
                    if (callback != null) {
                        callback.onMessagesLoaded(localMessage, ok);
                    }
                    syncMessageHistory(context, self, partner, endTime, callback, isMore, localMessage);
                }
            });
        }
    }

    private static void loadHistoryFromServer(final Context context, final String self, final String partner, final long startTime, long endTime,
                                              final ChatMessageHelper.MessageListCallback callback, final List<ChatMessageModel> localMessages) {
        String server = String.format(Locale.ENGLISH, "/chatmsg/%s/detail/%s", self, partner);
        server = UserManager.buildApiUrl(server);
        Call<BaseResponseModel<List<FireBaseMessage>>> call = ServerApiFactory.getApi().getChatMessages(self, partner, startTime, endTime, self, server);
        call.enqueue(new ResponseCallback<BaseResponseModel<List<FireBaseMessage>>>() {
            @Override
            protected void onSuccess(BaseResponseModel<List<FireBaseMessage>> result) {
                List<ChatMessageModel> serverMessages = new ArrayList<>();
                LogUtils.debug("UfotoMessage", "=========result : server=====start====");
                if (!CollectionUtils.isEmpty(result.data)) {
                    for (int i = 0; i < result.data.size(); i++) {
                        FireBaseMessage msg = result.data.get(i);
                        ChatMessageModel message = ChatMessageHelper.toChatMessageModel(context, msg);
                        // Messages the helper cannot convert (null) and type 708 are left out
                        // before merging.
                        if (message != null && isDisplayableMsgType(msg.msgType)) {
                            serverMessages.add(message);
                        }
                    }
                }
                LogUtils.debug("UfotoMessage", "=========result : server=====end====");
                final List<ChatMessageModel> messages = mergeMessages(context, self, partner, startTime, localMessages, serverMessages);
                fillChatMessages(messages);

                SensitiveWordFilter.filterChatMessages(messages, '*', 1, new SensitiveWordFilter.SensitiveWordCallback() {
                    @Override
                    public void onTextFiltered(String filteredText) {
                    }

                    @Override
                    public void onMatchUsersFiltered(List<MatchUser> matchUserList) {

                    }

                    @Override
                    public void onChatMessagesFiltered(List<ChatMessageModel> filteredMessageList) {
                        // Saving and the final true callback wait for the filter to finish; the
                        // list saved and reported is messages, the same list passed to the filter.
                        if (!CollectionUtils.isEmpty(messages)) {
                            ChatMessageHelper.saveMessages(self, partner, messages);
                        }
                        callback.onMessagesLoaded(messages, true);
                    }
                });
            }

            @Override
            protected void onFail(int errorCode, String message) {
                // Any failure falls back to the local list with false.
                callback.onMessagesLoaded(localMessages, false);
            }

            @Override
            protected void onOtherCode(BaseResponseModel<List<FireBaseMessage>> response) {
                callback.onMessagesLoaded(localMessages, false);
                // A 401 also marks the conversation synced, as an empty local result does.
                if (response.code == 401) {
                    ChallengePrefs.markTimMsgSynced(context, partner);
                }
            }

            @Override
            protected void onAfter() {
                LogUtils.endTiming("getMessageHistory server");
            }
        });
    }

    /**
     * Works out which range the server still has to supply given the stored synced window,
     * requests it, then merges, saves and widens the window. localMessages is read newest-first:
     * index 0 is the newest and the last item the oldest, and both are read before sorting.
     */
    private static void syncMessageHistory(final Context context, final String self, final String partner, long localEndTime, final ChatMessageHelper.MessageListCallback callback, final boolean isMore, final List<ChatMessageModel> localMessages) {
        LogUtils.debug("UfotoMessage", "get local end time :" + localEndTime);
        LogUtils.endTiming("getMessageHistory local");
        LogUtils.debug("UfotoMessage", "=========result : local====start=====");
        ChatTimeUtils.logMessages(localMessages);
        LogUtils.debug("UfotoMessage", "=========result : local=====end====");

        final long syncStartTime = ChallengePrefs.getMessageListStartTime(context, self, partner);
        final long syncEndTime = ChallengePrefs.getMessageListEndTime(context, self, partner);
        LogUtils.debug("UfotoMessage", "sync start time :" + syncStartTime);
        LogUtils.debug("UfotoMessage", "sync end time :" + syncEndTime);
        // Stays 0 when there are no local messages, which makes the request open-ended at the
        // start.
        long startTime = 0;

        if (!CollectionUtils.isEmpty(localMessages)) {
            // startTime becomes the oldest local send time, and localEndTime rises to the newest
            // one if that is later.
            startTime = localMessages.get(localMessages.size() - 1).sendTime;
            long localTime = localMessages.get(0).sendTime;
            if (localTime >= localEndTime) {
                localEndTime = localTime;
            }
            sortByTime(localMessages);
            // When the local range lies inside the synced window, the local list is reported again
            // with false and no request is made. Otherwise only the uncovered side is asked for:
            // with window 100..200, local 150..250 requests 200..250, 50..180 requests 50..100,
            // and 50..250 requests 50..250.
            if (localEndTime <= syncEndTime && startTime >= syncStartTime) {
                callback.onMessagesLoaded(localMessages, false);
                return;
            }
            // With no stored window (both 0), startTime becomes 0, so everything up to
            // localEndTime is requested.
            if (startTime >= syncStartTime) {
                startTime = syncEndTime;
            }
            if (localEndTime <= syncEndTime) {
                localEndTime = syncStartTime;
            }
        }

        LogUtils.startTiming("getMessageHistory server");
        // Only a non-isMore request has its end moved one lower.
        if (!isMore) {
            localEndTime = localEndTime - 1;
        }

        // For the systemUser partner no server request is made and no further callback follows.
        if (partner.equals("systemUser")) return;

        LogUtils.debug("UfotoMessage", "request message from " + startTime + " to " + localEndTime);
        // Final copies of the requested bounds, used for merging and for saveSyncTimes.
        final long requestStartTime = startTime;
        final long requestEndTime = localEndTime;
        String server = String.format(Locale.ENGLISH, "/chatmsg/%s/detail/%s", self, partner);
        server = UserManager.buildApiUrl(server);
        Call<BaseResponseModel<List<FireBaseMessage>>> call = ServerApiFactory.getApi().getChatMessages(self, partner, startTime, localEndTime, self, server);
        call.enqueue(new ResponseCallback<BaseResponseModel<List<FireBaseMessage>>>() {
            @Override
            protected void onSuccess(BaseResponseModel<List<FireBaseMessage>> result) {
                List<ChatMessageModel> serverMessages = new ArrayList<>();
                LogUtils.debug("UfotoMessage", "=========result : server=====start====");
                if (!CollectionUtils.isEmpty(result.data)) {
                    for (int i = 0; i < result.data.size(); i++) {
                        FireBaseMessage msg = result.data.get(i);
                        ChatMessageModel message = ChatMessageHelper.toChatMessageModel(context, msg);
                        if (message != null && isDisplayableMsgType(msg.msgType)) {
                            serverMessages.add(message);
                        }
                    }
                }
                ChatTimeUtils.logMessages(serverMessages);
                LogUtils.debug("UfotoMessage", "=========result : server=====end====");
                // A requestStartTime of 0 also makes mergeMessages store the oldest server send
                // time as the sync start.
                final List<ChatMessageModel> messages = mergeMessages(context, self, partner, requestStartTime, localMessages, serverMessages);
                fillChatMessages(messages);

                SensitiveWordFilter.filterChatMessages(messages, '*', 1, new SensitiveWordFilter.SensitiveWordCallback() {
                    @Override
                    public void onTextFiltered(String filteredText) {

                    }

                    @Override
                    public void onMatchUsersFiltered(List<MatchUser> matchUserList) {

                    }

                    @Override
                    public void onChatMessagesFiltered(List<ChatMessageModel> filteredMessageList) {
                        long serverStartTime = 0;
                        if (!CollectionUtils.isEmpty(messages)) {
                            LogUtils.debug("UfotoMessage", "=========save to SQLite :====start=====");
                            ChatTimeUtils.logMessages(messages);
                            LogUtils.debug("UfotoMessage", "=========save to SQLite======end=====");
                            // After the descending sort the last message is the oldest. Its time
                            // lets saveSyncTimes set a start when the request had none.
                            serverStartTime = messages.get(messages.size() - 1).sendTime;
                            ChatMessageHelper.saveMessages(self, partner, messages);
                        }

                        // The window changes only after a successful response; on failure it stays
                        // as it was.
                        saveSyncTimes(context, self, partner, syncStartTime, syncEndTime, requestStartTime, requestEndTime, serverStartTime);

                        callback.onMessagesLoaded(messages, true);
                    }
                });

            }

            @Override
            protected void onFail(int errorCode, String message) {
                callback.onMessagesLoaded(localMessages, false);
            }

            @Override
            protected void onOtherCode(BaseResponseModel<List<FireBaseMessage>> response) {
                // Unlike loadHistoryFromServer, no status code is checked here; the local list is
                // simply returned with false.
                callback.onMessagesLoaded(localMessages, false);
            }

            @Override
            protected void onAfter() {
                LogUtils.endTiming("getMessageHistory server");
            }
        });
    }


    /**
     * Fills mChatMsg for types 1, 4 and 6 from the flat fields when it is still null. Other types
     * and messages that already have a payload stay as they are. It runs after merging, so server
     * and local messages both get payloads before filtering and saving.
     */
    private static void fillChatMessages(List<ChatMessageModel> chatMessages) {
        for (int i = 0; i < chatMessages.size(); i++) {
            ChatMessageModel message = chatMessages.get(i);
            if (message.msgType == 1) {
                if (message.mChatMsg == null) {
                    ChatMsgText chatMsg = new ChatMsgText();
                    chatMsg.mContent = message.body;
                    chatMsg.mTranslate = message.translate;
                    chatMsg.mOrigin = "g";
                    chatMsg.mHasSensitiveWords = message.hasSensitiveWords;
                    message.mChatMsg = chatMsg;
                }
            } else if (message.msgType == 4) {
                if (message.mChatMsg == null) {
                    ChatMsgImage chatMsg = new ChatMsgImage();
                    chatMsg.mUrl = message.body;
                    chatMsg.mLocalPath = message.bigPhoto;
                    if (message.mImageWidth != 0 && message.mImageHeight != 0) { //有大图的宽度
                        chatMsg.mImageWidth = message.mImageWidth;
                        chatMsg.mImageHeight = message.mImageHeight;
                    }
                    message.mChatMsg = chatMsg;
                }
            } else if (message.msgType == 6) {
                if (message.mChatMsg == null) {
                    // For type 6 the body holds the voice payload as JSON.
                    ChatMsgVoice chatMsg = JsonUtils.fromJson(message.body, ChatMsgVoice.class);
                    message.mChatMsg = chatMsg;
                }
            }
        }
    }

    /**
     * Widens the stored window. The end moves to requestEndTime when that is not earlier than the
     * stored end. The start takes serverStartTime when nothing was stored or the request had no
     * lower bound (0), and is skipped if that is also 0; otherwise it moves back to
     * requestStartTime only when that is earlier. For example, stored 100..200 with request
     * 50..100 keeps end 200 and sets start 50.
     */
    private static void saveSyncTimes(Context context, String self, String partner,
                                      long syncStartTime, long syncEndTime,
                                      long requestStartTime, long requestEndTime,
                                      long serverStartTime) {

        if (requestEndTime >= syncEndTime) {
            ChallengePrefs.updateMessageListEndTime(context, self, partner, requestEndTime);
            LogUtils.debug("UfotoMessage", "save sync end time  " + self + "  whit " + partner + " : " + requestEndTime);
        }

        if (syncStartTime == 0 || requestStartTime == 0) {
            if (serverStartTime == 0) return;
            ChallengePrefs.updateMessageListStartTime(context, self, partner, serverStartTime);
            LogUtils.debug("UfotoMessage", "save sync start time  " + self + "  whit " + partner + " : " + serverStartTime);
        } else if (requestStartTime < syncStartTime) {
            ChallengePrefs.updateMessageListStartTime(context, self, partner, requestStartTime);
            LogUtils.debug("UfotoMessage", "save sync start time " + self + "  whit " + partner + " : " + requestStartTime);
        }
    }

    /**
     * Returns one list sorted newest-first: all server messages plus each local message not equal
     * to any server message. A matched local message takes the server's timMsgRandom, but the
     * server copy is kept. When one side is empty, the other is sorted in place and returned as
     * the same object; null counts as empty.
     */
    public static List<ChatMessageModel> mergeMessages(Context context, String self, String partner, long requestTime,
                                                       List<ChatMessageModel> localMessages, List<ChatMessageModel> serverMessages) {
        if (localMessages == null) localMessages = new ArrayList<>();
        if (serverMessages == null) serverMessages = new ArrayList<>();

        // requestTime 0 marks an open-ended request: the last server message, in received order,
        // becomes the stored sync start.
        if (requestTime == 0 && serverMessages.size() > 0) {
            LogUtils.debug("UfotoMessage", "save sync start time  " + self + "  whit " + partner + " : " + serverMessages.get(serverMessages.size() - 1).sendTime);
            ChallengePrefs.updateMessageListStartTime(context, self, partner, serverMessages.get(serverMessages.size() - 1).sendTime);
        }

        if (CollectionUtils.isEmpty(localMessages)) {
            sortByTime(serverMessages);
            return serverMessages;
        }
        if (CollectionUtils.isEmpty(serverMessages)) {
            sortByTime(localMessages);
            return localMessages;
        }
        List<ChatMessageModel> resultList = new ArrayList<>(serverMessages);

        for (ChatMessageModel localMessage : localMessages) {
            boolean flag = false;
            for (int i = 0; i < serverMessages.size(); i++) {
                ChatMessageModel serverMessage = serverMessages.get(i);
                // Matching uses ChatMessageModel.equals, comparing every local message with every
                // server message.
                if (serverMessage.equals(localMessage)) {
                    localMessage.timMsgRandom = serverMessage.timMsgRandom;
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                resultList.add(localMessage);
            }
        }
        sortByTime(resultList);
        return resultList;
    }

    /**
     * Sorts in place, larger sendTime first. On equal sendTime a message with a msgId goes before
     * one without, and two msgIds are ordered by the time parseMessageTime reads from them, later
     * first.
     */
    private static void sortByTime(List<ChatMessageModel> messages) {
        Collections.sort(messages, new Comparator<ChatMessageModel>() {
            @Override
            public int compare(ChatMessageModel o1, ChatMessageModel o2) {
                long compareResult = o2.sendTime - o1.sendTime;
                if (compareResult == 0) {
                    if (StringUtils.isEmpty(o1.msgId)) {
                        return StringUtils.isEmpty(o2.msgId) ? 0 : 1;
                    } else if (StringUtils.isEmpty(o2.msgId)) {
                        return -1;
                    }
                    return (int) (ChatMessageHelper.parseMessageTime(o2.msgId) - ChatMessageHelper.parseMessageTime(o1.msgId));
                } else {
                    return (int) compareResult;
                }
            }
        });
    }

    public static boolean isDisplayableMsgType(int msgType) {
        // Only type 708 is hidden; every other type counts as displayable.
        return msgType != 708;
    }
}
