/*
 * Converts chat messages between Tencent IM TIMMessage objects, Firebase RemoteMessage data maps,
 * FireBaseMessage, and the ChatMessageModel used for display. It also runs chat history and invite
 * storage off the calling thread. Save, update and remove methods hand work to a new Thread or to
 * DisplayUtils.runOnBackground, which writes MessageHistoryUtil or the invite tables and then
 * updates the friend's recent message in UserManager. Load methods query on a background thread
 * and post the result to the caller's callback on the UI thread. Tasks started on separate threads
 * run in no fixed order, so a load issued right after a save may run before the write.
 */
package com.cydelor.challenge.push.im;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;
import com.cydelor.im.client.chat.message.TimMessageConverter;
import com.cydelor.challenge.R;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.database.GameInviteTable;
import com.cydelor.challenge.database.MessageHistoryUtil;
import com.cydelor.challenge.database.VoiceCallsInviteTable;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.im.server.ChatMsgImage;
import com.cydelor.challenge.push.im.server.ChatMsgText;
import com.cydelor.challenge.push.im.server.ChatMsgVoice;
import com.cydelor.challenge.push.pushCore.FireBaseMessage;
import com.cydelor.challenge.server.model.GameInviteInfo;
import com.cydelor.challenge.server.model.VoiceCallsInviteInfo;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ChatMessageHelper {

    /**
     * Returns null for a null message, a deleted one, or one with no elements. Every element is
     * converted, but only the first that converts is returned; e.g. elements [unconvertible, text,
     * image] yield the text result.
     */
    public static FireBaseMessage convertTimMessage(TIMMessage message) {

        if (message == null
                || message.status() == TIMMessageStatus.HasDeleted
                || message.getElementCount() == 0) {
            return null;
        }

        List<FireBaseMessage> convertedMessages = new ArrayList<>();
        for (int k = 0; k < message.getElementCount(); ++k) {
            TIMElem timElem = message.getElement(k);
            FireBaseMessage msg = TimMessageConverter.elemToFireBaseMessage(message, timElem);
            if (msg != null) {
                convertedMessages.add(msg);
            }
        }

        return convertedMessages.size() > 0 ? convertedMessages.get(0) : null;
    }


    /**
     * Builds a FireBaseMessage(0) from the push data map, and each key that is missing or empty
     * leaves its field at the default. Returns null for a null message or an empty data map.
     */
    public static FireBaseMessage convertRemoteMessage(RemoteMessage remoteMessage) {
        if (remoteMessage == null
                || CollectionUtils.isEmpty(remoteMessage.getData())) {
            return null;
        }

        Map<String, String> pushData = remoteMessage.getData();
        FireBaseMessage msg = new FireBaseMessage(0);
        if (!StringUtils.isEmpty(pushData.get("msgType"))) {
            msg.msgType = EmojiUtils.parseInt(pushData.get("msgType"));
        }

        if (!StringUtils.isEmpty(pushData.get("msg"))) {
            try {
                // The body arrives URL-encoded as UTF-8. A decode failure prints the error and
                // leaves body unset.
                msg.body = URLDecoder.decode(pushData.get("msg"), "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!StringUtils.isEmpty(pushData.get("time"))) {
            try {
                // The push time is in milliseconds and createTime is in seconds, e.g. "5500" gives
                // 5. A NumberFormatException falls back to the current time in seconds.
                msg.createTime = EmojiUtils.parseLong(pushData.get("time")) / 1000L;
            } catch (NumberFormatException e) {
                msg.createTime = TimeUtils.currentTimeMillis() / 1000L;
            }
        }

        if (!StringUtils.isEmpty(pushData.get("fromId"))) {
            msg.fromUid = pushData.get("fromId");
        }

        if (!StringUtils.isEmpty(pushData.get("toUid"))) {
            msg.toUid = pushData.get("toUid");
        }

        if (!StringUtils.isEmpty(pushData.get("msgId"))) {
            msg.msgId = pushData.get("msgId");
        }

        if (!StringUtils.isEmpty(pushData.get("timMsgRandom"))) {
            msg.timMsgRandom = pushData.get("timMsgRandom");
        }
        return msg;
    }

    /**
     * Reads the third "-"-separated field of a message id as a number, e.g. "a-b-42-c" gives 42.
     * Fewer than three fields, or a field that throws NumberFormatException, gives Long.MIN_VALUE
     * as the no-time marker. msgId must not be null, since split is called on it directly.
     */
    public static long parseMessageTime(String msgId) {
        String[] contents = msgId.split("-");
        if (contents.length < 3) {
            return Long.MIN_VALUE;
        }
        try {
            return EmojiUtils.parseLong(contents[2]);
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Fire-and-forget: after the null check, a new thread updates the stored row through
     * updateMessageHistoryByTime, then makes newMessage the friend's recent message. No result or
     * error reaches the caller.
     */
    public static void updateMessageByTime(final String userUid,
                                           final String friendUid,
                                           final ChatMessageModel oldMessage,
                                           final ChatMessageModel newMessage) {
        if (oldMessage == null || newMessage == null) {
            return;
        }
        LogUtils.debug("AppMessage", "update message old :" + oldMessage);
        LogUtils.debug("AppMessage", "update message new :" + newMessage);

        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageHistoryUtil.updateMessageHistoryByTime(
                        userUid, friendUid, oldMessage, newMessage);

                //更新最新消息
                UserManager.getInstance()
                        .updateRecentMessage(friendUid, newMessage);
            }
        }).start();
    }

    /**
     * Same flow as updateMessageByTime, except the stored row is updated through
     * updateMessageHistoryById.
     */
    public static void updateMessageById(final String userUid,
                                         final String friendUid,
                                         final ChatMessageModel oldMessage,
                                         final ChatMessageModel newMessage) {
        if (oldMessage == null || newMessage == null) {
            return;
        }
        LogUtils.debug("AppMessage", "update message old :" + oldMessage);
        LogUtils.debug("AppMessage", "update message new :" + newMessage);

        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageHistoryUtil.updateMessageHistoryById(
                        userUid, friendUid, oldMessage, newMessage);

                //更新最新消息
                UserManager.getInstance()
                        .updateRecentMessage(friendUid, newMessage);
            }
        }).start();
    }

    /**
     * There is no null check here: the message is handed to the thread as-is, saved or updated,
     * then recorded as the friend's recent message.
     */
    public static void saveMessage(final String userUid,
                                   final String friendUid,
                                   final ChatMessageModel message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageHistoryUtil.saveOrUpdateMessageHistory(
                        userUid, friendUid, message);

                //更新最新消息
                UserManager.getInstance()
                        .updateRecentMessage(friendUid, message);
            }
        }).start();
    }

    /**
     * The list is copied before the thread starts, so changes the caller makes to its own list
     * afterwards do not reach the background write. The list must be non-empty, because the
     * element at index 0 becomes the recent message.
     */
    public static void saveMessages(final String userUid,
                                    final String friendUid,
                                    final List<ChatMessageModel> messages) {

        final List<ChatMessageModel> temp = new CopyOnWriteArrayList<>(messages);

        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageHistoryUtil.saveOrUpdateMessageHistory(
                        userUid, friendUid, temp);

                //更新最新消息
                UserManager.getInstance()
                        .updateRecentMessage(friendUid, temp.get(0));
            }
        }).start();
    }

    /**
     * A null message returns without work. Otherwise the stored row is deleted by id, and the same
     * message is removed from the friend's recent-message entry.
     */
    public static void removeMessage(final String userUid,
                                     final String friendUid,
                                     final ChatMessageModel message) {
        if (message == null) {
            return;
        }

        LogUtils.debug("AppMessage", "remove message :" + message);

        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageHistoryUtil.deleteMessageHistoryById(userUid, friendUid, message);
                UserManager.getInstance().removeRecentMessage(friendUid, message);
            }
        }).start();
    }

    /**
     * Returns without work on a null context or an empty uid. The stored list time is cleared at
     * once on the calling thread. History, the recent message and all game invites for the pair
     * are removed afterwards, with the invites cleared in a further background task.
     */
    public static void clearMessageHistory(final Context context,
                                           final String userUid,
                                           final String friendUid) {
        if (context == null
                || StringUtils.isEmpty(userUid)
                || StringUtils.isEmpty(friendUid)) {
            return;
        }
        ChallengePrefs.clearMessageListTime(context, userUid, friendUid);

        new Thread(new Runnable() {
            @Override
            public void run() {
                //删除聊天记录
                MessageHistoryUtil.removeMessageHistory(userUid, friendUid);

                //更新最新消息为null
                UserManager.getInstance().removeRecentMessage(friendUid, null);

                //更新inviteinfo
                removeGameInvites(userUid, friendUid);
            }
        }).start();
    }

    /**
     * Loads all messages for the pair by time on a new thread; a null callback discards the
     * result.
     */
    public static void loadMessagesByTime(final String userUid,
                                          final String friendUid, final long time,
                                          final MessageListCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ChatMessageModel> messageList =
                        MessageHistoryUtil.getAllMessageByTime(userUid, friendUid, time);
                if (callback != null) {
                    DisplayUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onMessagesLoaded(messageList, false);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same threading as loadMessagesByTime, but the list comes from getMessageListByTime.
     */
    public static void loadMessageListByTime(final String userUid,
                                             final String friendUid, final long time,
                                             final MessageListCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ChatMessageModel> messageList =
                        MessageHistoryUtil.getMessageListByTime(userUid, friendUid, time);
                if (callback != null) {
                    DisplayUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onMessagesLoaded(messageList, false);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Unlike the two loaders above, a null callback or a missing context or uid returns before any
     * query runs. count is passed to the history query unchanged.
     */
    public static void loadMessageHistory(final Context context,
                                          final String userUid,
                                          final String friendUid, final int count,
                                          final MessageListCallback callback) {
        if (context == null
                || StringUtils.isEmpty(userUid)
                || StringUtils.isEmpty(friendUid)
                || callback == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.debug("getMessageListHistory");
                final List<ChatMessageModel> messages =
                        MessageHistoryUtil.getMessageListHistory(userUid, friendUid, count);
                DisplayUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMessagesLoaded(messages, false);
                    }
                });
            }
        }).start();

    }

    /**
     * Saves through DisplayUtils.runOnBackground rather than a new Thread.
     */
    public static void saveGameInvite(final String userUid,
                                      final String friendUid, final GameInviteInfo info) {
        DisplayUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                GameInviteTable.saveOrUpdate(userUid, friendUid, info);
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike saveGameInvite, so a call from the UI thread does the
     * table write there.
     */
    public static void saveVoiceCallsInvite(final String userUid,
                                            final String friendUid,
                                            final VoiceCallsInviteInfo info) {
        VoiceCallsInviteTable.saveOrUpdate(userUid, friendUid, info);
    }

    /**
     * Only the first stored invite is delivered, and an empty or null list delivers null. A null
     * callback is skipped on the UI thread.
     */
    public static void loadGameInvite(final String userUid,
                                      final String friendUid, final GameInviteCallback callback) {
        DisplayUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {

                final List<GameInviteInfo> inviteInfos =
                        GameInviteTable.getList(userUid, friendUid);
                DisplayUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CollectionUtils.isEmpty(inviteInfos)) {
                            if (callback != null) {
                                callback.onGameInviteLoaded(null);
                            }
                        } else {
                            if (callback != null) {
                                callback.onGameInviteLoaded(inviteInfos.get(0));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Same delivery rules as loadGameInvite, but the query runs on a new Thread and the result
     * goes through done().
     */
    public static void loadVoiceCallsInvite(final String userUid,
                                            final String friendUid,
                                            final VoiceCallsInviteCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<VoiceCallsInviteInfo> inviteInfos =
                        VoiceCallsInviteTable.getList(userUid, friendUid);
                DisplayUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CollectionUtils.isEmpty(inviteInfos)) {
                            if (callback != null) {
                                callback.done(null);
                            }
                        } else {
                            if (callback != null) {
                                callback.done(inviteInfos.get(0));
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Removes every game invite for the pair in the background.
     */
    public static void removeGameInvites(final String userUid, final String friendUid) {
        DisplayUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                GameInviteTable.remove(userUid, friendUid);
            }
        });
    }

    /**
     * Removes only the invite with the given message id.
     */
    public static void removeGameInvite(final String userUid, final String friendUid,
                                        final String msgId) {
        DisplayUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                GameInviteTable.remove(userUid, friendUid, msgId);
            }
        });
    }

    public static void removeVoiceCallsInvite(final String userUid, final String friendUid,
                                              final String msgId) {
        DisplayUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                VoiceCallsInviteTable.remove(userUid, friendUid, msgId);
            }
        });
    }

    /**
     * Copies seven fields, mapping sendTime to createTime, and other FireBaseMessage fields keep
     * their defaults. message must not be null.
     */
    public static FireBaseMessage toFireBaseMessage(ChatMessageModel message) {
        FireBaseMessage fireBaseMessage = new FireBaseMessage();

        fireBaseMessage.msgId = message.msgId;
        fireBaseMessage.isRead = message.isRead;
        fireBaseMessage.fromUid = message.fromUid;
        fireBaseMessage.toUid = message.toUid;
        fireBaseMessage.createTime = message.sendTime;
        fireBaseMessage.body = message.body;
        fireBaseMessage.msgType = message.msgType;

        return fireBaseMessage;
    }

    /**
     * Returns null for a null message, or when UserManager has no current user. A message wrapping
     * a TIMMessage is converted from its first element only. Any other message is turned into a
     * model: it gets a view type from its sender and message type, its fields are copied, special
     * message types get replacement text, and a payload is built for types 1, 4 and 6.
     */
    public static ChatMessageModel toChatMessageModel(Context context, FireBaseMessage message) {
        if (message == null
                || UserManager.getInstance().getCurrentUser() == null) {
            return null;
        }

        if (message.mTIMMessage != null) {
            TIMElem elem = message.mTIMMessage.getElement(0);
            return TimMessageConverter.elemToMessageInfo(message.mTIMMessage, elem, false);
        }

        String curUserUid = UserManager.getInstance().getCurrentUser() != null ? UserManager .getInstance().getCurrentUser().uid : "";

        // Initial view type: 904 gives 0, system messages 4, messages from the current user 2,
        // unread incoming 5 and read incoming 6. The sender branches below may override it.
        // Non-system messages need a non-null fromUid for this test.
        int type;

        if (message.msgType == 904) {
            type = 0;
        } else if (message.isSystemMessage()) {
            type = 4;
            // For 1001 and 1002 this rewrites fromUid and toUid on the caller's message object,
            // not only on the model, so the sender test below sees "systemUser".
            if (message.msgType == 1001 || message.msgType == 1002) {
                //和我相关的系统消息
                message.fromUid = "systemUser";
                message.toUid = UserManager.getInstance().getCurrentUser().uid;
            }
        } else if (message.fromUid.equals(curUserUid)) {
            type = 2;
        } else if (message.isRead == 0) {
            type = 5;
        } else {
            type = 6;
        }
        ChatMessageModel model = new ChatMessageModel(type);

        model.mTIMMessage = message.mTIMMessage;
        model.msgType = message.msgType;
        model.body = message.body;
        model.fromUid = message.fromUid;
        model.toUid = message.toUid;
        model.msgId = message.msgId;
        model.timMsgRandom = message.timMsgRandom;
        model.sendTime = message.createTime;
        model.timMsgRandom = message.timMsgRandom;
        model.hasSensitiveWords = message.hasSensitiveWords;

        // For a system 703 message with a JSON body, the sender becomes the body's "uid" number as
        // text, and a parse failure keeps the original fromUid. The sender branch below still
        // tests message.fromUid, so this change does not choose the branch.
        if (model.msgType == 703 && model.isSystemMessage() && !StringUtils.isEmpty(model.body)) {
            try {
                JSONObject object = new JSONObject(model.body);
                model.fromUid = Long.toString(object.getLong("uid"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //身份替换
        if (message.fromUid.equals(curUserUid)) {
            // Own messages show the current user's avatar. Types 701, 704, 703 and 709 get
            // localized text, and 904 is dropped by returning null.
            if (UserManager.getInstance().getCurrentUser() != null) {
                model.imageUrl = UserManager.getInstance().getCurrentUser().headImg;
            }

            if (model.msgType == 701) {
                model.type = 4;
                model.body = String.format(context.getString(R.string.sc_text_wink_chat_you_like_him), EmojiUtils.getEmoji(0x1F60D));
            } else if (model.msgType == 704) {
                model.type = 4;

                model.body = String.format(context .getString(R.string .sc_text_wink_chat_match), EmojiUtils .getEmoji(0x1F495));
            } else if (model.msgType == 703) {
                model.type = 0;

                String seconds = EmojiUtils.formatDuration(ChallengePrefs.getDatingActivitySeconds(context));
                model.body = String.format(context .getString(R.string .sc_text_wink_chat_countdown), seconds, EmojiUtils
                        .getEmoji(0x1F61C));
            } else if (model.msgType == 709) {
                model.type = 4;
                EmojiUtils.formatDuration(ChallengePrefs.getDatingActivitySeconds(context));
                model.body = context.getString(R.string.sc_text_chat_unmatch);
            } else if (model.msgType == 904) {
                return null;
            } else {
                model.type = 2;
            }
        } else {

            // Incoming messages take the friend's avatar when UserManager knows the friend. Types
            // 702 and 708 are handled only on this side, and 904 becomes type 0 instead of being
            // dropped.
            if (UserManager.getInstance().getFriend(message.fromUid) != null) {
                model.imageUrl = UserManager.getInstance().getFriend(message.fromUid)
                        .getHeadImageUrl();
            }
            if (model.msgType == 701) {
                model.type = 4;
                model.body = String.format(context .getString(R.string .sc_text_wink_chat_he_like_you), EmojiUtils .getEmoji(0x1F60D));
            } else if (model.msgType == 704) {
                model.type = 4;

                model.body = String.format(context.getString(R.string .sc_text_wink_chat_match), EmojiUtils.getEmoji(0x1F495));
            } else if (model.msgType == 702) {
                model.type = 4;

                EmojiUtils.formatDuration(ChallengePrefs.getDatingActivitySeconds(context));
                model.body = String.format(context .getString(R.string .sc_text_wink_chat_he_not_interested_you), EmojiUtils
                        .getEmoji(0x1F615));
            } else if (model.msgType == 703) {
                model.type = 4;

                String seconds = EmojiUtils.formatDuration(ChallengePrefs.getDatingActivitySeconds(context));
                model.body = String.format(context .getString(R.string .sc_text_wink_chat_countdown), seconds, EmojiUtils
                        .getEmoji(0x1F61C));
            } else if (model.msgType == 709) {
                model.type = 4;
                EmojiUtils.formatDuration(ChallengePrefs.getDatingActivitySeconds(context));
                model.body = context.getString(R.string.sc_text_chat_unmatch);
            } else if (model.msgType == 708) {
                model.type = 4;
            } else if (model.msgType == 904) {
                model.type = 0;
            } else {
                // Ordinary incoming messages end as type 6 whatever their read state, which
                // replaces an initial 5. The avatar is then reset from the friend's headImg field.
                model.type = 6;
                if (UserManager.getInstance().getFriend(model.fromUid) != null) {
                    model.imageUrl = UserManager.getInstance().getFriend(model.fromUid)
                            .headImg;
                }
            }
        }

        // The payload is built only while mChatMsg is unset. Type 1 wraps the body as text, type 4
        // uses it as the image URL, and type 6 parses it as voice JSON.
        if (model.msgType == 1) {
            if (model.mChatMsg == null) {
                ChatMsgText text = new ChatMsgText();
                text.mContent = model.body;
                model.mChatMsg = text;
            }

        } else if (model.msgType == 4) {
            if (model.mChatMsg == null) {
                ChatMsgImage image = new ChatMsgImage();
                image.mUrl = model.body;
                model.mChatMsg = image;
            }
        } else if (model.msgType == 6) {
            if (model.mChatMsg == null) {
                model.mChatMsg = JsonUtils.fromJson(model.body, ChatMsgVoice.class);
            }
        }
        return model;
    }

    /**
     * Receives a loaded message list on the UI thread; every loader in this class passes
     * loadFromNet as false.
     */
    public interface MessageListCallback {
        void onMessagesLoaded(List<ChatMessageModel> messages, boolean loadFromNet);
    }

    /**
     * Receives the first stored invite, or null when none exists.
     */
    public interface GameInviteCallback {
        void onGameInviteLoaded(GameInviteInfo inviteInfo);
    }

    /**
     * Same contract as GameInviteCallback, for voice-call invites.
     */
    public interface VoiceCallsInviteCallback {
        void done(VoiceCallsInviteInfo inviteInfo);
    }
}
