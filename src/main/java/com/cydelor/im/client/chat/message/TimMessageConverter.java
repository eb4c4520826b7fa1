/*
 * Translates between the app's ChatMessageModel and FireBaseMessage objects and the Tencent IM
 * SDK's TIMMessage objects. The build methods start from newMessageModel, which stamps a fresh id,
 * the logged-in sender, the target and the send time in seconds. They then wrap the content in one
 * text, image, sound or custom JSON element, and buildTimMessage reuses them to fill a missing
 * TIMMessage on an existing model. Inbound, convertMessages and convertMessage run every element
 * of each TIMMessage through elemToMessageInfo, which also renders custom events as localized text
 * and drops hidden ones, while elemToFireBaseMessage yields the lighter FireBaseMessage form.
 */
package com.cydelor.im.client.chat.message;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMImage;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMImageType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;
import com.tencent.imsdk.TIMProfileSystemElem;
import com.tencent.imsdk.TIMSoundElem;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.cydelor.chat.ChatApi;
import com.cydelor.challenge.R;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.util.ChatTimeUtils;
import com.cydelor.challenge.util.EmojiUtils;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.im.server.ChatMessageSender;
import com.cydelor.challenge.push.im.server.ChatMsgImage;
import com.cydelor.challenge.push.im.server.ChatMsgText;
import com.cydelor.challenge.push.im.server.ChatMsgVoice;
import com.cydelor.challenge.push.pushCore.FireBaseMessage;
import com.cydelor.challenge.server.model.GameInviteInfo;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.challenge.server.model.VoiceCallsInviteInfo;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.chat.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TimMessageConverter {
    private static final String TAG = "a";

    /**
     * Attaches an SDK message to a model that has none, and leaves a model that already carries
     * mTIMMessage untouched. Types 1, 4 and 6 need mChatMsg, which is cast to the text, image or
     * voice class. Every other type except 905 needs a non-empty body and goes out as a custom
     * element. Only the TIMMessage of the freshly built helper model is copied, so msgModel keeps
     * its own msgId, sendTime and body, while the SDK message carries the login user and the
     * current time.
     */
    public static void buildTimMessage(final ChatMessageModel msgModel) {
        if (msgModel == null) {
            return;
        }
        if (msgModel.mTIMMessage != null) {
            return;
        }
        if (msgModel.msgType == 1) {
            if (msgModel.mChatMsg != null) {
                ChatMessageModel timMessageModel = buildTextMessage(
                        ((ChatMsgText) msgModel.mChatMsg).mContent,
                        msgModel.toUid);
                msgModel.mTIMMessage = timMessageModel.mTIMMessage;
            }
        } else if (msgModel.msgType == 4) {
            if (msgModel.mChatMsg != null) {
                ChatMsgImage image = (ChatMsgImage) msgModel.mChatMsg;
                ChatMessageModel timMessageModel = buildImageMessage(
                        image.mLocalPath,
                        image.mImageWidth,
                        image.mImageHeight,
                        msgModel.toUid);
                msgModel.mTIMMessage = timMessageModel.mTIMMessage;
            }
        } else if (msgModel.msgType == 6) {
            if (msgModel.mChatMsg != null) {
                ChatMsgVoice voice = (ChatMsgVoice) msgModel.mChatMsg;
                ChatMessageModel timMessageModel = buildVoiceMessage(
                        voice.mLocalPath,
                        voice.mLength,
                        msgModel.toUid);
                msgModel.mTIMMessage = timMessageModel.mTIMMessage;
            }
        } else {
            // Type 905, an empty body, or a null mChatMsg in the branches above leaves mTIMMessage
            // null.
            if (msgModel.msgType != 905 && !TextUtils.isEmpty(msgModel.body)) {
                ChatMessageModel timMessageModel = buildCustomMessage(msgModel.body, msgModel.msgType, msgModel.toUid);
                msgModel.mTIMMessage = timMessageModel.mTIMMessage;
            }
        }
    }

    /**
     * Builds a new outgoing text model where both body and the ChatMsgText content hold the raw
     * text.
     */
    public static ChatMessageModel buildTextMessage(String message, String targetUid) {
        ChatMessageModel timMessageModel = newMessageModel(1, targetUid);
        ChatMsgText msgText = new ChatMsgText();
        msgText.mContent = message;
        TIMMessage timMessage = new TIMMessage();
        timMessage.setSender(timMessageModel.fromUid);
        timMessage.setTimestamp(timMessageModel.sendTime);
        TIMTextElem timTextElem = new TIMTextElem();
        timTextElem.setText(message);
        timMessage.addElement(timTextElem);
        timMessageModel.mChatMsg = msgText;
        timMessageModel.mTIMMessage = timMessage;
        // Outgoing models use the SDK message id as timMsgRandom, whereas elemToMessageInfo stores
        // the SDK random number there.
        timMessageModel.timMsgRandom = timMessage.getMsgId();
        timMessageModel.body = msgText.mContent;
        return timMessageModel;
    }

    /**
     * Only the display size stored in ChatMsgImage is scaled; the SDK element gets just the local
     * path, so the file itself is sent unchanged.
     */
    public static ChatMessageModel buildImageMessage(String localImgPath, int imgWidth, int imgHeight, String targetUid) {
        int msgBodyImageWidth = 0;
        int msgBodyImageHeight = 0;
        ChatMessageModel timMessageModel = newMessageModel(4, targetUid);
        ChatMsgImage msgImage = new ChatMsgImage();
        msgImage.mLocalPath = localImgPath;
        // The shorter side becomes 198, the other side keeps the aspect ratio
        if (imgHeight > imgWidth) {
            msgBodyImageWidth = 198;
            // Example: 400 wide by 800 high gives width 198 and height 198 / 400 * 800 = 396; the
            // int cast truncates any fraction.
            msgBodyImageHeight = (int) (((((double) msgBodyImageWidth) * 1.0) / ((double) imgWidth)) * ((double) imgHeight));
            msgImage.mImageWidth = msgBodyImageWidth;
            msgImage.mImageHeight = msgBodyImageHeight;
        } else if (imgHeight < imgWidth) {
            msgBodyImageHeight = 198;
            // Example: 1000 wide by 500 high gives height 198 and width 198 / 500 * 1000 = 396.
            msgBodyImageWidth = (int) (((((double) msgBodyImageHeight) * 1.0) / ((double) imgHeight)) * ((double) imgWidth));
            msgImage.mImageWidth = msgBodyImageWidth;
            msgImage.mImageHeight = msgBodyImageHeight;
        } else {
            // Equal sides, including 0 by 0, skip the division and get 198 by 198.
            msgImage.mImageWidth = 198;
            msgImage.mImageHeight = 198;
        }
        TIMMessage timMessage = new TIMMessage();
        timMessage.setSender(timMessageModel.fromUid);
        timMessage.setTimestamp(timMessageModel.sendTime);
        TIMImageElem timImageElem = new TIMImageElem();
        timImageElem.setPath(localImgPath);
        timMessage.addElement(timImageElem);
        timMessageModel.mChatMsg = msgImage;
        timMessageModel.mTIMMessage = timMessage;
        timMessageModel.timMsgRandom = timMessage.getMsgId();
        timMessageModel.body = msgImage.mLocalPath;
        return timMessageModel;
    }

    /**
     * The body holds the ChatMsgVoice (local path and length) as JSON, the same form
     * elemToMessageInfo produces for received sound elements. The sound element gets the same
     * duration and path.
     */
    public static ChatMessageModel buildVoiceMessage(String localSoundPath, int soundLength, String targetUid) {
        ChatMessageModel timMessageModel = newMessageModel(6, targetUid);
        ChatMsgVoice msgSound = new ChatMsgVoice();
        msgSound.mLocalPath = localSoundPath;
        msgSound.mLength = soundLength;
        TIMMessage timMessage = new TIMMessage();
        timMessage.setSender(timMessageModel.fromUid);
        timMessage.setTimestamp(timMessageModel.sendTime);
        TIMSoundElem timSoundElem = new TIMSoundElem();
        timSoundElem.setDuration(soundLength);
        timSoundElem.setPath(localSoundPath);
        timMessage.addElement(timSoundElem);
        timMessageModel.mChatMsg = msgSound;
        timMessageModel.mTIMMessage = timMessage;
        timMessageModel.timMsgRandom = timMessage.getMsgId();
        timMessageModel.body = JsonUtils.toJson(msgSound);
        return timMessageModel;
    }

    /**
     * Wraps an arbitrary typed payload. The custom element's data is the model itself, serialized
     * by toJson and encoded by getBytes() in the platform default charset. No mChatMsg is set.
     */
    public static ChatMessageModel buildCustomMessage(String msg, int msgType, String targetUid) {
        ChatMessageModel timMessageModel = newMessageModel(msgType, targetUid);
        timMessageModel.body = msg;
        TIMMessage timMessage = new TIMMessage();
        timMessage.setSender(timMessageModel.fromUid);
        timMessage.setTimestamp(timMessageModel.sendTime);
        TIMCustomElem timCustomElem = new TIMCustomElem();
        // toJson runs after msgType, msgId, the uids, sendTime and body are set, and before
        // mTIMMessage and timMsgRandom are assigned, so those two are still unset when the payload
        // is written.
        timCustomElem.setData(timMessageModel.toJson().getBytes());
        timMessage.addElement(timCustomElem);
        timMessageModel.mTIMMessage = timMessage;
        timMessageModel.timMsgRandom = timMessage.getMsgId();
        return timMessageModel;
    }

    /**
     * Shared header for outgoing models: the id comes from ChatMessageSender and the sender is the
     * SDK's current login user. sendTime is in whole seconds, so 12,345 ms becomes 12 by integer
     * division.
     */
    private static ChatMessageModel newMessageModel(int msgType, String targetUid) {
        ChatMessageModel timMessageModel = new ChatMessageModel(1);
        timMessageModel.msgType = msgType;
        timMessageModel.msgId = ChatMessageSender.generateMessageId();
        timMessageModel.fromUid = TIMManager.getInstance().getLoginUser();
        timMessageModel.toUid = targetUid;
        timMessageModel.sendTime = TimeUtils.getCurrentTimeMillis() / 1000L;
        return timMessageModel;
    }

    /**
     * Null input yields an empty list. Each SDK message may add zero, one or several models, kept
     * in input order.
     */
    public static List<ChatMessageModel> convertMessages(List<TIMMessage> timMessages) {
        List<ChatMessageModel> imMessages = new ArrayList<>();
        if (timMessages == null) {
            return imMessages;
        }
        for (int i = 0; i < timMessages.size(); i++) {
            List<ChatMessageModel> msgs = convertMessage(timMessages.get(i));
            if (msgs != null) {
                imMessages.addAll(msgs);
            }
        }
        return imMessages;
    }

    /**
     * Produces one model per element through elemToMessageInfo with removeHideMsg set, so hidden
     * events are dropped. Deleted or element-less messages yield an empty list.
     */
    public static List<ChatMessageModel> convertMessage(TIMMessage timMessage) {
        List<ChatMessageModel> chatMessage = new ArrayList<>();
        if (timMessage == null || timMessage.status() == TIMMessageStatus.HasDeleted || timMessage.getElementCount() == 0) {
            return chatMessage;
        }
        for (int i = 0; i < timMessage.getElementCount(); i++) {
            ChatMessageModel msgModel = elemToMessageInfo(timMessage, timMessage.getElement(i), true);
            if (msgModel != null) {
                chatMessage.add(msgModel);
            }
        }
        return chatMessage;
    }

    /**
     * Returns null for the rejected element kinds and for dropped custom events. Otherwise the
     * model carries the SDK message, its id, timestamp, random number and sender. removeHideMsg
     * only decides whether hidden custom events are dropped; when it is false they are kept, and
     * those not given display text keep the body taken from the payload.
     */
    public static ChatMessageModel elemToMessageInfo(TIMMessage timMessage, TIMElem elem, boolean removeHideMsg) {
        if (timMessage == null || timMessage.status() == TIMMessageStatus.HasDeleted || timMessage.getElementCount() == 0 || elem == null || elem.getType() == TIMElemType.Invalid || elem.getType() == TIMElemType.File || elem.getType() == TIMElemType.GroupTips || elem.getType() == TIMElemType.Face || elem.getType() == TIMElemType.Location || elem.getType() == TIMElemType.GroupSystem || elem.getType() == TIMElemType.SNSTips || elem.getType() == TIMElemType.Video) {
            Logger.error(TAG, "ele2MessageInfo parameters error");
            return null;
        }
        ChatMessageModel timMessageModel = new ChatMessageModel(0);
        timMessageModel.mTIMMessage = timMessage;
        String senderStr = timMessage.getSender();
        timMessageModel.msgId = timMessage.getMsgId();
        timMessageModel.sendTime = timMessage.timestamp();
        timMessageModel.timMsgRandom = String.valueOf(timMessage.getRand());
        timMessageModel.fromUid = senderStr;
        // Direction decides the counterpart: for own messages toUid is the conversation peer, and
        // for received ones it is the logged-in user.
        if (timMessage.isSelf()) {
            timMessageModel.toUid = timMessage.getConversation().getPeer();
        } else {
            timMessageModel.toUid = TIMManager.getInstance().getLoginUser();
        }
        TIMElemType elemType = elem.getType();
        if (elemType == TIMElemType.Custom) {
            TIMCustomElem customElem = (TIMCustomElem) elem;
            // The element data is decoded with the platform default charset and parsed as
            // FireBaseMessage; its msgType and body replace the SDK element kind. Type 906 is
            // dropped regardless of removeHideMsg.
            FireBaseMessage firebaseMessage = JsonUtils.fromJson(new String(customElem.getData()), FireBaseMessage.class);
            timMessageModel.msgType = firebaseMessage.msgType;
            if (timMessageModel.msgType == 906) {
                return null;
            }
            timMessageModel.body = firebaseMessage.body;
            if (firebaseMessage.isChatMessage()) {
                // Chat types get type 2 for own messages, 5 when the payload's isRead is 0, and 6
                // otherwise. mChatMsg is rebuilt from body as text content, an image URL, or a
                // ChatMsgVoice parsed from JSON. Other chat msgTypes get no mChatMsg.
                if (timMessage.isSelf()) {
                    timMessageModel.type = 2;
                } else if (firebaseMessage.isRead == 0) {
                    timMessageModel.type = 5;
                } else {
                    timMessageModel.type = 6;
                }
                if (firebaseMessage.msgType == 1) {
                    ChatMsgText msgText = new ChatMsgText();
                    msgText.mContent = timMessageModel.body;
                    timMessageModel.mChatMsg = msgText;
                } else if (firebaseMessage.msgType == 4) {
                    ChatMsgImage chatMsgImage = new ChatMsgImage();
                    chatMsgImage.mUrl = timMessageModel.body;
                    timMessageModel.mChatMsg = chatMsgImage;
                } else {
                    if (firebaseMessage.msgType == 6) {
                        timMessageModel.mChatMsg = JsonUtils.fromJson(timMessageModel.body, ChatMsgVoice.class);
                    }
                }
            } else {
                if (timMessageModel.isSystemMessage()) {
                    timMessageModel.type = 4;
                    // For system type 703 the sender becomes the uid field of the JSON body. This
                    // has to happen here, before the branches below overwrite body with display
                    // text. A body that is not JSON or lacks uid leaves fromUid as the SDK sender.
                    if (timMessageModel.msgType == 703 && !StringUtils.isEmpty(timMessageModel.body)) {
                        try {
                            timMessageModel.fromUid = Long.toString(new JSONObject(timMessageModel.body).getLong("uid"));
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
                // Own events: the avatar comes from the current user, and the known event types
                // replace body with localized text and set type 4.
                if (timMessage.isSelf()) {
                    if (!(UserManager.getInstance().getCurrentUser() == null)) {
                        timMessageModel.imageUrl = UserManager.getInstance().getCurrentUser().headImg;
                    }
                    if (firebaseMessage.msgType == 701) {
                        timMessageModel.type = 4;
                        timMessageModel.body = String.format(ChatApi.getContext().getString(R.string.sc_text_wink_chat_you_like_him), new Object[]{EmojiUtils.toEmoji(128525)});
                    } else if (firebaseMessage.msgType == 704) {
                        timMessageModel.type = 4;
                        timMessageModel.body = String.format(ChatApi.getContext().getString(R.string.sc_text_wink_chat_match), new Object[]{EmojiUtils.toEmoji(128149)});
                    } else if (firebaseMessage.msgType == 703) {
                        timMessageModel.type = 4;
                        timMessageModel.body = String.format(ChatApi.getContext().getString(R.string.sc_text_wink_chat_countdown), new Object[]{EmojiUtils.formatCountdown(ChallengePrefs.getDatingActivitySeconds(ChatApi.getContext())), EmojiUtils.toEmoji(128540)});
                    } else if (firebaseMessage.msgType == 709) {
                        timMessageModel.type = 4;
                        timMessageModel.body = ChatApi.getContext().getString(R.string.sc_text_chat_unmatch);
                    } else if (firebaseMessage.msgType != 904) {
                        if (firebaseMessage.msgType == 803) {
                            // getString and getInt throw on a missing key, so the first absent
                            // field stops parsing and the remaining gameInviteInfo fields keep
                            // their defaults. The event is still handled with whatever state was
                            // read.
                            GameInviteInfo gameInviteInfo = new GameInviteInfo();
                            try {
                                JSONObject jsonObject = new JSONObject(timMessageModel.body);
                                gameInviteInfo.roomId = jsonObject.getString("roomId");
                                gameInviteInfo.state = jsonObject.getInt("actionType");
                                gameInviteInfo.gameId = jsonObject.getString("gameFlag");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            timMessageModel.msgType = 803;
                            timMessageModel.type = 4;
                            // Own game invites in states 1 to 4 are dropped when removeHideMsg is
                            // set, with state 4 getting decline text first. Any other state is
                            // kept with its JSON body.
                            if (gameInviteInfo.state == 1) {
                                if (removeHideMsg) {
                                    return null;
                                }
                            } else if (gameInviteInfo.state == 2) {
                                if (removeHideMsg) {
                                    return null;
                                }
                            } else if (gameInviteInfo.state == 3) {
                                if (removeHideMsg) {
                                    return null;
                                }
                            } else if (gameInviteInfo.state == 4) {
                                timMessageModel.body = ChatApi.getContext().getString(R.string.sc_text_game_decline_invitation);
                                if (removeHideMsg) {
                                    return null;
                                }
                            }
                        } else if (firebaseMessage.msgType == 601) {
                            VoiceCallsInviteInfo voiceCallsInviteInfo = new VoiceCallsInviteInfo();
                            try {
                                // optString and optInt return empty or 0 for missing keys, so only
                                // a body that is not a JSON object reaches the catch. A missing
                                // actionType gives state 0.
                                JSONObject jsonObject = new JSONObject(timMessageModel.body);
                                voiceCallsInviteInfo.roomId = jsonObject.optString("roomId");
                                voiceCallsInviteInfo.state = jsonObject.optInt("actionType");
                                voiceCallsInviteInfo.connectTime = jsonObject.optInt("connectTime");
                            } catch (JSONException e3) {
                                e3.printStackTrace();
                            }
                            // State 8 turns the call event into an own text message (msgType 1,
                            // type 2) showing the connect time formatted by ChatTimeUtils.
                            if (voiceCallsInviteInfo.state == 8) {
                                timMessageModel.msgType = 1;
                                timMessageModel.type = 2;
                                timMessageModel.body = String.format(ChatApi.getContext().getString(R.string.sc_text_voice_call_duration), new Object[]{ChatTimeUtils.formatDuration(voiceCallsInviteInfo.connectTime)});
                                ChatMsgText msgText = new ChatMsgText();
                                msgText.mContent = timMessageModel.body;
                                timMessageModel.mChatMsg = msgText;
                            } else {
                                timMessageModel.msgType = 601;
                                timMessageModel.type = 4;
                                // The body first falls back to the state number as text. States 2
                                // and 4 replace it with fixed strings, and state 5 with a busy
                                // text naming the friend found by toUid, or an empty name if that
                                // friend is unknown. Other states are dropped when hiding.
                                timMessageModel.body = String.valueOf(voiceCallsInviteInfo.state);
                                if (voiceCallsInviteInfo.state == 2) {
                                    timMessageModel.body = ChatApi.getContext().getString(R.string.sc_text_voice_call_you_cancel);
                                } else if (voiceCallsInviteInfo.state == 4) {
                                    timMessageModel.body = ChatApi.getContext().getString(R.string.sc_dialog_voice_call_invitation_you_decline);
                                } else if (voiceCallsInviteInfo.state == 5) {
                                    MatchUser peer = UserManager.getInstance().getFriend(timMessageModel.toUid);
                                    timMessageModel.body = String.format(ChatApi.getContext().getString(R.string.sc_text_voice_call_xx_is_busy_try_again), new Object[]{peer == null ? "" : peer.userName});
                                } else if (removeHideMsg) {
                                    return null;
                                }
                            }
                        } else if (removeHideMsg) {
                            return null;
                        }
                    } else {
                        // Reached only for own type 904, which is dropped whatever removeHideMsg
                        // says; a received 904 is kept with type 0.
                        return null;
                    }
                } else {
                    // Received events: the avatar comes from the sender looked up as a friend, and
                    // an unknown sender leaves imageUrl unset.
                    if (UserManager.getInstance().getFriend(timMessageModel.fromUid) != null) {
                        timMessageModel.imageUrl = UserManager.getInstance().getFriend(timMessageModel.fromUid).getHeadImageUrl();
                    }
                    if (firebaseMessage.msgType == 701) {
                        timMessageModel.type = 4;
                        timMessageModel.body = String.format(ChatApi.getContext().getString(R.string.sc_text_wink_chat_he_like_you), new Object[]{EmojiUtils.toEmoji(128525)});
                    } else if (timMessageModel.msgType == 704) {
                        timMessageModel.type = 4;
                        timMessageModel.body = String.format(ChatApi.getContext().getString(R.string.sc_text_wink_chat_match), new Object[]{EmojiUtils.toEmoji(128149)});
                    } else if (firebaseMessage.msgType == 702) {
                        timMessageModel.type = 4;
                        timMessageModel.body = String.format(ChatApi.getContext().getString(R.string.sc_text_wink_chat_he_not_interested_you), new Object[]{EmojiUtils.toEmoji(128533)});
                    } else if (firebaseMessage.msgType == 703) {
                        timMessageModel.type = 4;
                        timMessageModel.body = String.format(ChatApi.getContext().getString(R.string.sc_text_wink_chat_countdown), new Object[]{EmojiUtils.formatCountdown(ChallengePrefs.getDatingActivitySeconds(ChatApi.getContext())), EmojiUtils.toEmoji(128540)});
                    } else if (firebaseMessage.msgType == 709) {
                        timMessageModel.type = 4;
                        timMessageModel.body = ChatApi.getContext().getString(R.string.sc_text_chat_unmatch);
                    } else if (firebaseMessage.msgType == 708) {
                        timMessageModel.type = 4;
                        if (removeHideMsg) {
                            return null;
                        }
                    } else if (firebaseMessage.msgType == 904) {
                        timMessageModel.type = 0;
                    } else if (firebaseMessage.msgType == 803) {
                        GameInviteInfo gameInviteInfo = new GameInviteInfo();
                        try {
                            JSONObject jsonObject = new JSONObject(timMessageModel.body);
                            gameInviteInfo.roomId = jsonObject.getString("roomId");
                            gameInviteInfo.state = jsonObject.getInt("actionType");
                            gameInviteInfo.gameId = jsonObject.getString("gameFlag");
                        } catch (JSONException e5) {
                            e5.printStackTrace();
                        }
                        timMessageModel.msgType = 803;
                        timMessageModel.type = 4;
                        // Received game invites: state 1 gets join text but is dropped when
                        // hiding, and states 2 and 4 always show cancel or decline text. State 3
                        // and any other state keep the JSON body, and state 3 is dropped when
                        // hiding.
                        if (gameInviteInfo.state == 1) {
                            timMessageModel.body = ChatApi.getContext().getString(R.string.sc_text_game_invite_join_game);
                            if (removeHideMsg) {
                                return null;
                            }
                        } else if (gameInviteInfo.state == 2) {
                            timMessageModel.body = ChatApi.getContext().getString(R.string.sc_text_game_cancel_invitation);
                        } else if (gameInviteInfo.state == 3) {
                            if (removeHideMsg) {
                                return null;
                            }
                        } else if (gameInviteInfo.state == 4) {
                            timMessageModel.body = ChatApi.getContext().getString(R.string.sc_text_game_decline_invitation);
                        }
                    } else if (firebaseMessage.msgType == 601) {
                        VoiceCallsInviteInfo voiceCallsInviteInfo = new VoiceCallsInviteInfo();
                        try {
                            JSONObject jsonObject = new JSONObject(timMessageModel.body);
                            voiceCallsInviteInfo.roomId = jsonObject.optString("roomId");
                            voiceCallsInviteInfo.state = jsonObject.optInt("actionType");
                            voiceCallsInviteInfo.connectTime = jsonObject.optInt("connectTime");
                        } catch (JSONException e7) {
                            e7.printStackTrace();
                        }
                        // msgType and type are set before the state check. State 8 then overrides
                        // them to a text message with type 10, unlike the type 2 used for own call
                        // records.
                        timMessageModel.msgType = 601;
                        timMessageModel.type = 4;
                        if (voiceCallsInviteInfo.state == 8) {
                            timMessageModel.msgType = 1;
                            timMessageModel.type = 10;
                            timMessageModel.body = String.format(ChatApi.getContext().getString(R.string.sc_text_voice_call_duration), new Object[]{ChatTimeUtils.formatDuration(voiceCallsInviteInfo.connectTime)});
                            ChatMsgText msgText = new ChatMsgText();
                            msgText.mContent = timMessageModel.body;
                            timMessageModel.mChatMsg = msgText;
                        } else {
                            // Names come from the sender looked up as a friend. States 2, 4 and 5
                            // get texts, and any other state is dropped when hiding or kept with
                            // its raw JSON body otherwise.
                            MatchUser peer = UserManager.getInstance().getFriend(timMessageModel.fromUid);
                            if (voiceCallsInviteInfo.state == 2) {
                                timMessageModel.body = String.format(ChatApi.getContext().getString(R.string.sc_dialog_voice_call_invitation_xxx_cancel), new Object[]{peer == null ? "" : peer.userName});
                            } else if (voiceCallsInviteInfo.state == 4) {
                                timMessageModel.body = String.format(ChatApi.getContext().getString(R.string.sc_text_voice_call_other_cancel), new Object[]{peer == null ? "" : peer.userName});
                            } else if (voiceCallsInviteInfo.state == 5) {
                                timMessageModel.body = ChatApi.getContext().getString(R.string.sc_dialog_voice_call_invitation_you_miss);
                            } else if (removeHideMsg) {
                                return null;
                            }
                        }
                    } else if (removeHideMsg) {
                        return null;
                    }
                }
            }
        } else {
            // Plain SDK elements map to msgType 1 for text, 4 for image, 6 for voice and 11 for
            // profile tips. Their type is set afterwards from the SDK send and read state.
            if (elemType == TIMElemType.Text) {
                TIMTextElem textElem = (TIMTextElem) elem;
                timMessageModel.msgType = 1;
                timMessageModel.body = textElem.getText();
                ChatMsgText msgText = new ChatMsgText();
                msgText.mContent = textElem.getText();
                timMessageModel.mChatMsg = msgText;
            } else if (elemType == TIMElemType.Image) {
                TIMImageElem imageElem = (TIMImageElem) elem;
                timMessageModel.msgType = 4;
                ChatMsgImage image = new ChatMsgImage();
                image.mLocalPath = imageElem.getPath();
                List imageList = imageElem.getImageList();
                // The Original entry supplies the URL used as body, and the Thumb entry supplies
                // width and height, so the stored size is the thumbnail's. Without an Original
                // entry, body stays unset.
                for (int i = 0; i < imageList.size(); i++) {
                    TIMImage img = (TIMImage) imageList.get(i);
                    if (img.getType() == TIMImageType.Original) {
                        img.getUuid();
                        image.mUrl = img.getUrl();
                        timMessageModel.body = img.getUrl();
                    } else if (img.getType() == TIMImageType.Thumb) {
                        image.mImageWidth = (int) img.getWidth();
                        image.mImageHeight = (int) img.getHeight();
                    }
                }
                timMessageModel.mChatMsg = image;
            } else if (elemType == TIMElemType.Sound) {
                TIMSoundElem soundElem = (TIMSoundElem) elem;
                timMessageModel.msgType = 6;
                final ChatMsgVoice voice = new ChatMsgVoice();
                voice.mLocalPath = soundElem.getPath();
                // Until the SDK returns the download URL, mUrl holds the local path. onSuccess
                // later rewrites mUrl, length and body on this same model, which may happen after
                // this method has returned, while onError keeps the path.
                voice.mUrl = soundElem.getPath();
                voice.mLength = (int) soundElem.getDuration();
                timMessageModel.body = JsonUtils.toJson(voice);
                final ChatMessageModel chatMessageModel = timMessageModel;
                timMessageModel.mChatMsg = voice;
                soundElem.getUrl(new TIMValueCallBack<String>() {
                    @Override
                    public void onError(int i, String s) {
                    }

                    @Override
                    public void onSuccess(String s) {
                        voice.mUrl = s;
                        voice.mLength = (int) soundElem.getDuration();
                        chatMessageModel.body = JsonUtils.toJson(voice);
                        chatMessageModel.mChatMsg = voice;
                    }
                });
            } else if (elemType == TIMElemType.ProfileTips) {
                TIMProfileSystemElem profileElem = (TIMProfileSystemElem) elem;
                Gson gson = new Gson();
                // The profile item map is stored as Gson JSON and no mChatMsg is set.
                timMessageModel.msgType = 11;
                timMessageModel.body = gson.toJson(profileElem.getItemMap());
            }
            // Own messages map the send status Sending, SendSucc and SendFail to type 1, 2 and 3,
            // and any other status leaves type unset. Received messages get type 6 when read, or
            // isRead 0 and type 5 when unread.
            if (timMessage.isSelf()) {
                if (timMessage.status() == TIMMessageStatus.SendFail) {
                    timMessageModel.type = 3;
                } else if (timMessage.status() == TIMMessageStatus.SendSucc) {
                    timMessageModel.type = 2;
                } else if (timMessage.status() == TIMMessageStatus.Sending) {
                    timMessageModel.type = 1;
                }
            } else if (timMessage.isRead()) {
                timMessageModel.type = 6;
            } else {
                timMessageModel.isRead = 0;
                timMessageModel.type = 5;
            }
        }
        return timMessageModel;
    }

    /**
     * Uses the same element guard as elemToMessageInfo and builds a FireBaseMessage header from
     * the SDK message. Unlike that method, it never drops hidden events or renders display text.
     */
    public static FireBaseMessage elemToFireBaseMessage(TIMMessage timMessage, TIMElem elem) {
        if (timMessage == null || timMessage.status() == TIMMessageStatus.HasDeleted || timMessage.getElementCount() == 0 || elem == null || elem.getType() == TIMElemType.Invalid || elem.getType() == TIMElemType.File || elem.getType() == TIMElemType.GroupTips || elem.getType() == TIMElemType.Face || elem.getType() == TIMElemType.Location || elem.getType() == TIMElemType.GroupSystem || elem.getType() == TIMElemType.SNSTips || elem.getType() == TIMElemType.Video) {
            Logger.error(TAG, "ele2MessageInfo parameters error");
            return null;
        }
        FireBaseMessage firebaseMessage = new FireBaseMessage(2);
        firebaseMessage.mTIMMessage = timMessage;
        firebaseMessage.msgId = timMessage.getMsgId();
        firebaseMessage.timMsgRandom = String.valueOf(timMessage.getRand());
        firebaseMessage.createTime = timMessage.timestamp();
        firebaseMessage.fromUid = timMessage.getSender();
        if (timMessage.isSelf()) {
            firebaseMessage.toUid = timMessage.getConversation().getPeer();
        } else {
            firebaseMessage.toUid = TIMManager.getInstance().getLoginUser();
        }
        TIMElemType elemType = elem.getType();
        if (elemType == TIMElemType.Custom) {
            FireBaseMessage customFirebaseMessage = JsonUtils.fromJson(new String(((TIMCustomElem) elem).getData()), FireBaseMessage.class);
            firebaseMessage.msgType = customFirebaseMessage.msgType;
            firebaseMessage.isRead = customFirebaseMessage.isRead;
            // For custom elements the payload's toUid overrides the direction-based value set
            // above, and msgType, isRead and body come from the payload too.
            firebaseMessage.toUid = customFirebaseMessage.toUid;
            firebaseMessage.body = customFirebaseMessage.body;
        } else {
            // isRead is set to 0 only for unread received messages; otherwise it keeps the value
            // from the FireBaseMessage constructor.
            if (!timMessage.isSelf() && !timMessage.isRead()) {
                firebaseMessage.isRead = 0;
            }
            if (elemType == TIMElemType.Text) {
                TIMTextElem textElem = (TIMTextElem) elem;
                firebaseMessage.msgType = 1;
                firebaseMessage.body = textElem.getText();
            } else if (elemType == TIMElemType.Image) {
                // Image and sound messages get only their msgType here, and body stays unset,
                // unlike in elemToMessageInfo.
                firebaseMessage.msgType = 4;
            } else if (elemType == TIMElemType.Sound) {
                firebaseMessage.msgType = 6;
            } else if (elemType == TIMElemType.ProfileTips) {
                TIMProfileSystemElem profileElem = (TIMProfileSystemElem) elem;
                Gson gson = new Gson();
                firebaseMessage.msgType = 11;
                firebaseMessage.body = gson.toJson(profileElem.getItemMap());
            }
        }
        return firebaseMessage;
    }
}
