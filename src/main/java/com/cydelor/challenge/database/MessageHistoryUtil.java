/*
 * Stores and reads one-to-one chat messages in a single SQLite table through DBHelper. Each
 * conversation is keyed by a chat_id built from the local and remote user IDs. Writes turn a
 * ChatMessageModel into ContentValues, serialising its mChatMsg into msg_body, and then either
 * update the row found by chat_id plus msgId or insert a new one. Reads map each cursor row back
 * through getChatMessageModel, which rebuilds mChatMsg from msg_body or, when that is empty, from
 * other columns of the row. Deleting one message only sets a flag through the save path, while
 * removeMessageHistory drops every row of a conversation.
 */
package com.cydelor.challenge.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.im.server.ChatMsgImage;
import com.cydelor.challenge.push.im.server.ChatMsgText;
import com.cydelor.challenge.push.im.server.ChatMsgVoice;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stateless static helpers: every public method takes the two user IDs and reaches the
 * conversation through getUniqueId, so all lasting state lives in the table.
 */
public class MessageHistoryUtil {
    private static final String TAG = MessageHistoryUtil.class.getSimpleName();
    /**
     * The table name is not written out; it comes from passing the simple name of
     * DataBaseTables.ChatMessageHistory to TableColumnUtils.pluralize, so renaming that class
     * changes which table every query here targets.
     */
    private static final String TABLE_NAME = TableColumnUtils.pluralize(DataBaseTables.ChatMessageHistory.class.getSimpleName());
    /**
     * Page size for the limited reads; getLimit multiplies it by the page index to get the row
     * offset.
     */
    private static final int MAX_LIMIT = 20;

    /**
     * Joins the two IDs in the order given, so ("a","b") gives "a_b" while ("b","a") gives "b_a".
     * Every method here passes the local user first, and callers must keep that order to reach the
     * same conversation. Returns "" when either ID is empty, though all public callers already
     * reject empty IDs.
     */
    public static String getUniqueId(String myUID, String otherUID) {
        return (!TextUtils.isEmpty(myUID) && !TextUtils.isEmpty(otherUID))
                ?
                myUID + "_" + otherUID
                : "";
    }

    /**
     * Builds an ORDER BY fragment; for example ("createTime", false) gives "createTime desc".
     * Locale.US keeps the text independent of the device locale.
     */
    private static String getOrderBy(String column, boolean asc) {
        return String.format(Locale.US, "%s %s", column, (asc ? "asc" : "desc"));
    }

    /**
     * Produces SQLite's "offset,count" limit form: index 2 with maxLimit 20 gives "40,20", which
     * skips the first 40 rows and returns the next 20. Index 0 gives "0,20", the first page.
     */
    private static String getLimit(int index, int maxLimit) {
        return String.format(Locale.US, "%d,%d", maxLimit * index, maxLimit);
    }

    /**
     * Upsert for one message, with no effect on empty IDs or a null model. The database work is
     * wrapped in a Runnable handed to DisplayUtils.runOnBackground, so when it runs depends on
     * that helper. The list overload, by contrast, does its work on the caller's thread.
     */
    public static void saveOrUpdateMessageHistory(final String userID, final String friendUID, final ChatMessageModel chatMessageModel) {
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(friendUID) || chatMessageModel == null) return;
        DisplayUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                LogUtils.log(TAG, "saveOrUpdateMessageHistory: userID = " + userID + ", friendUID = " + friendUID + ", chatMessageModel = " + chatMessageModel.toString());

                String uniqueID = getUniqueId(userID, friendUID);
                // Within a conversation a message is identified by msgId. The same selection both
                // detects an existing row and drives the update, so the check and the write target
                // the same rows.
                String selection = "chat_id = ? and msgId = ?";
                String[] selectionArgs = new String[]{uniqueID, String.valueOf(chatMessageModel.msgId)};
                LogUtils.log(TAG, "saveOrUpdateMessageHistory: selection = " + selection + ",selectionArgs = " + Arrays.toString(selectionArgs));

                Cursor cursor = null;
                try {
                    cursor = DBHelper.getInstance().query(TABLE_NAME, selection, selectionArgs, null, null);

                    // Every column is written on both update and insert, so an update fully
                    // replaces the stored row with the model's current fields rather than merging
                    // them.
                    ContentValues values = new ContentValues();
                    values.put("createTime", String.valueOf(chatMessageModel.sendTime));
                    values.put("chat_id", uniqueID);
                    values.put("fuid", chatMessageModel.fromUid);
                    values.put("tuid", chatMessageModel.toUid);
                    values.put("msg", chatMessageModel.body);
                    values.put("msgType", chatMessageModel.msgType);
                    values.put("sendType", chatMessageModel.type);
                    values.put("isRead", chatMessageModel.isRead);
                    values.put("is_delete", chatMessageModel.isDelete);
                    values.put("msgId", chatMessageModel.msgId);
                    values.put("timMsgId", chatMessageModel.timMsgRandom);
                    // Side effect: the caller's model has mMsgBody overwritten with the JSON of
                    // mChatMsg. When mChatMsg is null, the model's existing mMsgBody is stored
                    // unchanged.
                    if (chatMessageModel.mChatMsg != null) {
                        chatMessageModel.mMsgBody = JsonUtils.toJson(chatMessageModel.mChatMsg);
                    }
                    values.put("msg_body", chatMessageModel.mMsgBody);

                    // Only whether at least one row exists matters here; the row's contents are
                    // never read.
                    if (cursor.moveToNext()) {
                        LogUtils.log(TAG, "saveOrUpdateMessageHistory: do update ");
                        DBHelper.getInstance().update(TABLE_NAME, selection, selectionArgs, values);
                    } else {
                        LogUtils.log(TAG, "saveOrUpdateMessageHistory: do insert ");
                        DBHelper.getInstance().insert(TABLE_NAME, values);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            }
        });
    }

    /**
     * Batch upsert that runs synchronously on the calling thread. Each model is first checked
     * against the table and sorted into an insert list or the update lists. Each group is then
     * written with one batch call.
     */
    public static void saveOrUpdateMessageHistory(String userID, String friendUID, List<ChatMessageModel> chatMessageModelList) {
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(friendUID) || CollectionUtils.isEmpty(chatMessageModelList))
            return;
        LogUtils.log(TAG, "saveOrUpdateMessageListHistory: userID = " + userID + ", friendUID = " + friendUID + ", chatMessage size = " + chatMessageModelList.size());

        List<ContentValues> insertValueList = new ArrayList<ContentValues>();
        List<String> updateSelectionList = new ArrayList<String>();
        List<String[]> updateSelectionArgs = new ArrayList<String[]>();
        List<ContentValues> updateValues = new ArrayList<ContentValues>();

        try {
            for (ChatMessageModel chatMessageModel : chatMessageModelList) {
                // The ID checks repeat the guard above and always pass here. A null element ends
                // the whole call before any batch write, so nothing from the list is saved.
                if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(friendUID) || chatMessageModel == null) {
                    return;
                }
                String uniqueID = getUniqueId(userID, friendUID);
                String selection = "chat_id = ? and msgId = ?";
                String[] selectionArgs = new String[]{uniqueID, String.valueOf(chatMessageModel.msgId)};
                Cursor cursor = null;
                try {
                    cursor = DBHelper.getInstance().query(TABLE_NAME, selection, selectionArgs, null, null);

                    ContentValues values = new ContentValues();
                    values.put("createTime", String.valueOf(chatMessageModel.sendTime));
                    values.put("chat_id", uniqueID);
                    values.put("fuid", chatMessageModel.fromUid);
                    values.put("tuid", chatMessageModel.toUid);
                    values.put("msg", chatMessageModel.body);
                    values.put("msgType", chatMessageModel.msgType);
                    values.put("sendType", chatMessageModel.type);
                    values.put("isRead", chatMessageModel.isRead);
                    values.put("is_delete", chatMessageModel.isDelete);
                    values.put("msgId", chatMessageModel.msgId);
                    values.put("timMsgId", chatMessageModel.timMsgRandom);
                    if (chatMessageModel.mChatMsg != null) {
                        chatMessageModel.mMsgBody = JsonUtils.toJson(chatMessageModel.mChatMsg);
                    }
                    values.put("msg_body", chatMessageModel.mMsgBody);

                    // Existence is checked against the table as it stood before this call. Two
                    // models in the same list that share a msgId with no stored row therefore both
                    // land in insertValueList.
                    if (cursor.moveToNext()) {
                        // The three update lists grow together, so index i in each refers to the
                        // same message when they are handed side by side to DBHelper's batch
                        // update.
                        updateValues.add(values);
                        updateSelectionList.add(selection);
                        updateSelectionArgs.add(selectionArgs);
                    } else {
                        insertValueList.add(values);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            LogUtils.log(TAG, "saveOrUpdateMessageListHistory: userID = " + userID + ", friendUID = " + friendUID + ", insert size = " + insertValueList.size());
            LogUtils.log(TAG, "saveOrUpdateMessageListHistory: userID = " + userID + ", friendUID = " + friendUID + ", update size = " + updateValues.size());

            // Inserts are written before updates, and each group is a single DBHelper call; an
            // empty insert group skips its call.
            if (!insertValueList.isEmpty()) {
                DBHelper.getInstance().insert(TABLE_NAME, insertValueList);
            }

            // The three update lists always have the same length, so any one being empty means
            // there is nothing to update.
            if (updateSelectionArgs.isEmpty() || updateSelectionList.isEmpty() || updateValues.isEmpty()) {
                return;
            }
            DBHelper.getInstance().update(TABLE_NAME, updateSelectionList, updateSelectionArgs, updateValues);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the row by the old model's msgId and rewrites it with every field of the new model,
     * including msgId, so the row's key can change. Nothing happens when no row matches, because
     * this method never inserts. Runs on the caller's thread.
     */
    public static void updateMessageHistoryById(String userID, String friendUID, ChatMessageModel oldChatMessageModel, ChatMessageModel newChatMessageModel) {
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(friendUID) || oldChatMessageModel == null || newChatMessageModel == null)
            return;
        LogUtils.log(TAG, "updateMessageHistory: userID = " + userID + ", friendUID = " + friendUID
                + ", oldModel = " + oldChatMessageModel.toString() + ", newModel = " + newChatMessageModel.toString());

        String uniqueID = getUniqueId(userID, friendUID);
        String selection = "chat_id = ? and msgId = ?";
        String[] selectionArgs = new String[]{uniqueID, String.valueOf(oldChatMessageModel.msgId)};
        LogUtils.log(TAG, "updateMessageHistory: selection = " + selection);
        LogUtils.log(TAG, "updateMessageHistory: selectionArgs = " + Arrays.toString(selectionArgs));

        Cursor cursor = null;
        try {
            cursor = DBHelper.getInstance().query(TABLE_NAME, selection, selectionArgs, null, null);
            // getCount is used only for logging; the decision below rests on moveToNext.
            LogUtils.log(TAG, "updateMessageHistory: query count = " + cursor.getCount());
            if (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("chat_id", uniqueID);
                values.put("createTime", String.valueOf(newChatMessageModel.sendTime));
                values.put("fuid", newChatMessageModel.fromUid);
                values.put("tuid", newChatMessageModel.toUid);
                values.put("msg", newChatMessageModel.body);
                values.put("msgType", newChatMessageModel.msgType);
                values.put("sendType", newChatMessageModel.type);
                values.put("isRead", newChatMessageModel.isRead);
                values.put("is_delete", newChatMessageModel.isDelete);
                values.put("msgId", newChatMessageModel.msgId);
                values.put("timMsgId", newChatMessageModel.timMsgRandom);
                if (newChatMessageModel.mChatMsg != null) {
                    newChatMessageModel.mMsgBody = JsonUtils.toJson(newChatMessageModel.mChatMsg);
                }
                // Same side effect as the save path: newChatMessageModel.mMsgBody is replaced by
                // the JSON of its mChatMsg when that is set.
                values.put("msg_body", newChatMessageModel.mMsgBody);

                DBHelper.getInstance().update(TABLE_NAME, selection, selectionArgs, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Works like updateMessageHistoryById but locates the row by the old model's sendTime,
     * compared with createTime, instead of by msgId. The update uses this time-based selection
     * too, so matching is by conversation and time alone.
     */
    public static void updateMessageHistoryByTime(String userID, String friendUID, ChatMessageModel oldChatMessageModel, ChatMessageModel newChatMessageModel) {
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(friendUID) || oldChatMessageModel == null || newChatMessageModel == null)
            return;
        LogUtils.log(TAG, "updateMessageHistory: userID = " + userID + ", friendUID = " + friendUID
                + ", oldModel = " + oldChatMessageModel.toString() + ", newModel = " + newChatMessageModel.toString());

        String uniqueID = getUniqueId(userID, friendUID);
        String selection = "chat_id = ? and createTime = ?";
        // String.valueOf on the send time matches how the save methods write createTime, so a
        // model read back from the table and passed in here finds its own row.
        String[] selectionArgs = new String[]{uniqueID, String.valueOf(oldChatMessageModel.sendTime)};
        LogUtils.log(TAG, "updateMessageHistory: selection = " + selection);
        LogUtils.log(TAG, "updateMessageHistory: selectionArgs = " + Arrays.toString(selectionArgs));

        Cursor cursor = null;
        try {
            cursor = DBHelper.getInstance().query(TABLE_NAME, selection, selectionArgs, null, null);
            LogUtils.log(TAG, "updateMessageHistory: query count = " + cursor.getCount());
            if (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("chat_id", uniqueID);
                values.put("createTime", String.valueOf(newChatMessageModel.sendTime));
                values.put("fuid", newChatMessageModel.fromUid);
                values.put("tuid", newChatMessageModel.toUid);
                values.put("msg", newChatMessageModel.body);
                values.put("msgType", newChatMessageModel.msgType);
                values.put("sendType", newChatMessageModel.type);
                values.put("isRead", newChatMessageModel.isRead);
                values.put("is_delete", newChatMessageModel.isDelete);
                values.put("msgId", newChatMessageModel.msgId);
                values.put("timMsgId", newChatMessageModel.timMsgRandom);
                if (newChatMessageModel.mChatMsg != null) {
                    newChatMessageModel.mMsgBody = JsonUtils.toJson(newChatMessageModel.mChatMsg);
                }
                values.put("msg_body", newChatMessageModel.mMsgBody);

                DBHelper.getInstance().update(TABLE_NAME, selection, selectionArgs, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Pages through a conversation newest first, MAX_LIMIT rows per page: index 0 returns the 20
     * most recent rows, index 1 the 21st to 40th. Empty IDs, no rows or a failed query all give an
     * empty list.
     */
    public static List<ChatMessageModel> getMessageListHistory(String userID, String friendUID, int index) {
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(friendUID))
            return new ArrayList<ChatMessageModel>();

        LogUtils.log(TAG, "getMessageListHistory: userID = " + userID + ", friendUID = " + friendUID + ", index = " + index);

        String selection = "chat_id = ?";
        String[] selectionArgs = new String[]{getUniqueId(userID, friendUID)};
        LogUtils.log(TAG, "getMessageListHistory: selection = " + selection);
        LogUtils.log(TAG, "getMessageListHistory: selectionArgs = " + Arrays.toString(selectionArgs));

        List<ChatMessageModel> result = new ArrayList<ChatMessageModel>();
        Cursor cursor = null;
        try {
            cursor = DBHelper.getInstance().query(TABLE_NAME, selection, selectionArgs, getOrderBy("createTime", false), getLimit(index, MAX_LIMIT));
            LogUtils.log(TAG, "getMessageListHistory: query count = " + cursor.getCount());
            // If building a row throws, the catch below stops the loop, and the rows read so far
            // are still returned.
            while (cursor.moveToNext()) {
                result.add(getChatMessageModel(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        LogUtils.log(TAG, "getMessageListHistory: result = " + result.toString());
        return result;
    }

    /**
     * Returns at most MAX_LIMIT rows at or before the given time, newest first, always starting at
     * offset 0. Paging here is driven by the time bound rather than by a page index.
     */
    public static List<ChatMessageModel> getMessageListByTime(String userID, String friendUID, long time) {
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(friendUID))
            return new ArrayList<ChatMessageModel>();

        LogUtils.log(TAG, "getMessageListHistoryTime: userID = " + userID + ", friendUID = " + friendUID + ", startTime = " + time);

        // "<=" makes the bound inclusive, so a row whose createTime equals time is in the result.
        String selection = "chat_id = ? and createTime <= ?";
        String[] selectionArgs = new String[]{getUniqueId(userID, friendUID), String.valueOf(time)};
        LogUtils.log(TAG, "getMessageListHistoryTime: selection = " + selection);
        LogUtils.log(TAG, "getMessageListHistoryTime: selectionArgs = " + Arrays.toString(selectionArgs));

        List<ChatMessageModel> result = new ArrayList<ChatMessageModel>();
        Cursor cursor = null;
        try {
            cursor = DBHelper.getInstance().query(TABLE_NAME, selection, selectionArgs, getOrderBy("createTime", false), getLimit(0, MAX_LIMIT));
            LogUtils.log(TAG, "getMessageListHistory: query count = " + cursor.getCount());
            while (cursor.moveToNext()) {
                result.add(getChatMessageModel(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        LogUtils.log(TAG, "getMessageListHistoryTime: result = " + result.toString());
        return result;
    }

    /**
     * Returns every row at or after the given time, newest first and with no limit, so the result
     * grows with the conversation.
     */
    public static List<ChatMessageModel> getAllMessageByTime(String userID, String friendUID, long time) {
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(friendUID))
            return new ArrayList<ChatMessageModel>();

        LogUtils.log(TAG, "getAllMessageByTime: userID = " + userID + ", friendUID = " + friendUID + ", startTime = " + time);

        // This bound is inclusive as well, so a row stamped exactly at time appears in the results
        // of both this method and getMessageListByTime.
        String selection = "chat_id = ? and createTime >= ?";
        String[] selectionArgs = new String[]{getUniqueId(userID, friendUID), String.valueOf(time)};
        LogUtils.log(TAG, "getMessageListHistoryTime: selection = " + selection + ", selectionArgs = " + Arrays.toString(selectionArgs));

        List<ChatMessageModel> result = new ArrayList<ChatMessageModel>();
        Cursor cursor = null;
        try {
            cursor = DBHelper.getInstance().query(TABLE_NAME, selection, selectionArgs, getOrderBy("createTime", false), null);
            LogUtils.log(TAG, "getAllMessageByTime: query count = " + cursor.getCount());
            while (cursor.moveToNext()) {
                result.add(getChatMessageModel(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        LogUtils.log(TAG, "getMessageListHistoryTime: result = " + result.toString());
        return result;
    }

    /**
     * Returns every row of the conversation. No order is passed to the query, so callers that need
     * time order must sort the list themselves.
     */
    public static List<ChatMessageModel> getAllMessage(String userID, String friendUID) {
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(friendUID))
            return new ArrayList<ChatMessageModel>();

        LogUtils.log(TAG, "getAllMessage: userID = " + userID + ", friendUID = " + friendUID);

        String selection = "chat_id = ? ";
        String[] selectionArgs = new String[]{getUniqueId(userID, friendUID)};
        LogUtils.log(TAG, "getAllMessage: selection = " + selection + ", selectionArgs = " + Arrays.toString(selectionArgs));

        List<ChatMessageModel> result = new ArrayList<ChatMessageModel>();
        Cursor cursor = null;
        try {
            cursor = DBHelper.getInstance().query(TABLE_NAME, selection, selectionArgs, null, null);
            LogUtils.log(TAG, "getAllMessage: query count = " + cursor.getCount());
            while (cursor.moveToNext()) {
                result.add(getChatMessageModel(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        LogUtils.log(TAG, "getAllMessage: result = " + result.toString());
        return result;
    }

    /**
     * Maps the cursor's current row to a model; the caller must already have positioned the cursor
     * with moveToNext. For text, image and voice types, the typed mChatMsg is parsed from the
     * msg_body JSON when that column has content, and otherwise assembled from other columns. Any
     * other msgType leaves mChatMsg as the constructor set it.
     */
    private static ChatMessageModel getChatMessageModel(Cursor cursor) {
        ChatMessageModel chatMessageModel = new ChatMessageModel(0);
        chatMessageModel.sendTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        chatMessageModel.fromUid = cursor.getString(cursor.getColumnIndex("fuid"));
        chatMessageModel.toUid = cursor.getString(cursor.getColumnIndex("tuid"));
        chatMessageModel.msgType = cursor.getInt(cursor.getColumnIndex("msgType"));
        chatMessageModel.type = cursor.getInt(cursor.getColumnIndex("sendType"));
        chatMessageModel.isRead = cursor.getInt(cursor.getColumnIndex("isRead"));
        chatMessageModel.isDelete = cursor.getInt(cursor.getColumnIndex("is_delete"));
        chatMessageModel.msgId = cursor.getString(cursor.getColumnIndex("msgId"));
        chatMessageModel.timMsgRandom = cursor.getString(cursor.getColumnIndex("timMsgId"));
        chatMessageModel.body = cursor.getString(cursor.getColumnIndex("msg"));
        chatMessageModel.mMsgBody = cursor.getString(cursor.getColumnIndex("msg_body"));
        // 1: text, 4: image, 6: voice
        if (chatMessageModel.msgType == 1) {
            ChatMsgText chatMsgText;
            // The translate and hasSensitiveWords columns are read only on this fallback path,
            // when msg_body is empty.
            if (!TextUtils.isEmpty(chatMessageModel.mMsgBody)) {
                chatMsgText = JsonUtils.fromJson(chatMessageModel.mMsgBody, ChatMsgText.class);
            } else {
                chatMsgText = new ChatMsgText();
                chatMsgText.mContent = chatMessageModel.body;
                chatMsgText.mTranslate = cursor.getString(cursor.getColumnIndex("translate"));
                // Every fallback text entry gets the ORIGIN_GOOGLE constant as its origin, because
                // the row holds no origin of its own.
                chatMsgText.mOrigin = ChatMsgText.ORIGIN_GOOGLE;
                chatMsgText.mHasSensitiveWords = cursor.getInt(cursor.getColumnIndex("hasSensitiveWords"));
            }
            chatMessageModel.mChatMsg = chatMsgText;
        } else if (chatMessageModel.msgType == 4) {
            ChatMsgImage chatMsgImage;
            // On the fallback path the image URL comes from msg, and the local path, width and
            // height come from their own columns.
            if (!TextUtils.isEmpty(chatMessageModel.mMsgBody)) {
                chatMsgImage = JsonUtils.fromJson(chatMessageModel.mMsgBody, ChatMsgImage.class);
            } else {
                chatMsgImage = new ChatMsgImage();
                chatMsgImage.mUrl = chatMessageModel.body;
                chatMsgImage.mLocalPath = cursor.getString(cursor.getColumnIndex("bigPhoto"));
                chatMsgImage.mImageWidth = cursor.getInt(cursor.getColumnIndex("imageWidth"));
                chatMsgImage.mImageHeight = cursor.getInt(cursor.getColumnIndex("imageHeight"));
            }
            chatMessageModel.mChatMsg = chatMsgImage;
        } else if (chatMessageModel.msgType == 6) {
            ChatMsgVoice chatMsgVoice;
            if (!TextUtils.isEmpty(chatMessageModel.mMsgBody)) {
                chatMsgVoice = JsonUtils.fromJson(chatMessageModel.mMsgBody, ChatMsgVoice.class);
            } else {
                chatMsgVoice = JsonUtils.fromJson(chatMessageModel.body, ChatMsgVoice.class);
            }
            chatMessageModel.mChatMsg = chatMsgVoice;
        }
        return chatMessageModel;
    }

    /**
     * Soft delete: when isDelete() reports false, sets isDelete to 1 on the caller's model, then
     * writes it through saveOrUpdateMessageHistory, so the row stays in the table with is_delete
     * set. None of the read methods here filter on is_delete, so such rows are still returned and
     * callers must check the flag.
     */
    public static void deleteMessageHistoryById(String userID, String friendUID, ChatMessageModel chatMessageModel) {
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(friendUID) || chatMessageModel == null)
            return;
        LogUtils.log(TAG, "deleteMessageHistoryById: userID = " + userID + ", friendUID = " + friendUID);

        if (!chatMessageModel.isDelete()) {
            chatMessageModel.isDelete = 1;
        }
        saveOrUpdateMessageHistory(userID, friendUID, chatMessageModel);
    }

    /**
     * Hard delete of every row of the conversation, run on the caller's thread. Unlike the other
     * methods, there is no try/catch around the database call, so how failures surface depends on
     * DBHelper.delete.
     */
    public static void removeMessageHistory(String userID, String friendUID) {
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(friendUID))
            return;
        LogUtils.log(TAG, "removeMessageHistory: userID = " + userID + ", friendUID = " + friendUID);

        String selection = "chat_id = ?";
        String[] selectionArgs = new String[]{getUniqueId(userID, friendUID)};

        DBHelper.getInstance().delete(TABLE_NAME, selection, selectionArgs);
    }
}
