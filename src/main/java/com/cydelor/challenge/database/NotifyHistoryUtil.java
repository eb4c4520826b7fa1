/*
 * Keeps a history table of chat message ids with their send times. saveOrDeleteMessageHistory
 * toggles a message's row on a background thread and reports on the UI thread whether it inserted
 * or removed it. removeMessageListByTime prunes rows by age in the background, and
 * removeMessageHistory deletes one row on the calling thread.
 */
package com.cydelor.challenge.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.DisplayUtils;

import java.util.Arrays;
import java.util.Locale;

public class NotifyHistoryUtil {

    private static final String TAG = "NotifyHistoryUtil";

    public static String getTableName() {
        String tableName = DataBaseTables.NotifyMessageHistory.class.getSimpleName();
        return TableColumnUtils.pluralize(tableName);
    }

    private static final int MAX_LIMIT = 20;

    /**
     * Builds an ORDER BY clause, e.g. ("createTime", false) gives "createTime desc".
     */
    private static String getOrderBy(String columnName, boolean isAsc) {
        return String.format(Locale.US, "%s %s", columnName, isAsc ? "asc" : "desc");
    }

    /**
     * Produces an "offset,count" limit string from a zero-based page, e.g. page 2 with size 20
     * gives "40,20".
     */
    private static String getLimit(int page, int size) {
        int start = page * size;
        return String.format(Locale.US, "%d,%d", start, size);
    }

    /**
     * Callback for saveOrDeleteMessageHistory: isSaved is true when a new row was inserted and
     * false when an existing one was removed.
     */
    public interface ResultListener {
        void onMessageListener(boolean isSaved);
    }

    /**
     * Toggles the history row for chatMessageModel.timMsgRandom: an existing row with that msgId
     * is deleted and not rewritten, otherwise a row with msgId and createTime is inserted; the
     * listener is not called when the model is null or an exception occurs.
     */
    public static void saveOrDeleteMessageHistory(final ChatMessageModel chatMessageModel, final ResultListener listener) {
        if (chatMessageModel == null) {
            return;
        }
        DisplayUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                boolean isSaved = true;
                String selection = "msgId = ?";
                String[] selectionArgs = new String[]{String.valueOf(chatMessageModel.timMsgRandom)};
                LogUtils.log(TAG, "saveOrUpdateMessageHistory: selection = " + selection);
                LogUtils.log(TAG, "saveOrUpdateMessageHistory: selectionArgs = " + Arrays.toString(selectionArgs));
                Cursor cursor = null;
                try {
                    cursor = DBHelper.getInstance().query(getTableName(), selection,
                            selectionArgs, null, null);
                    ContentValues values = new ContentValues();
                    // sendTime is stored as its decimal string, e.g. 1700 becomes "1700".
                    values.put("createTime", String.valueOf(chatMessageModel.sendTime));
                    values.put("msgId", chatMessageModel.timMsgRandom);
                    if (cursor.moveToNext()) {
                        isSaved = false;
                        LogUtils.log(TAG, "saveOrUpdateMessageHistory: do update ");
                        removeMessageHistory(chatMessageModel.timMsgRandom);
                    } else {
                        isSaved = true;
                        LogUtils.log(TAG, "saveOrUpdateMessageHistory: do insert ");
                        DBHelper.getInstance().insert(getTableName(), values);
                    }
                    if (listener != null) {
                        boolean finalIsSaved = isSaved;
                        // finalIsSaved copies the outcome chosen on the background thread so the
                        // UI-thread callback can read it.
                        DisplayUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onMessageListener(finalIsSaved);
                            }
                        });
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
     * Deletes, in the background, every row whose createTime is at or before endTime; userId only
     * guards the call and appears in the log, it does not filter rows, so entries are removed
     * regardless of user.
     */
    public static void removeMessageListByTime(final String userId, final long endTime) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        LogUtils.log(TAG, "removeMessageListByTime: userID = " + userId + ", startTime = " + endTime);

        DisplayUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                String whereClause = "createTime <= ?";
                String[] whereArgs = new String[]{String.valueOf(endTime)};
                try {
                    DBHelper.getInstance().delete(getTableName(), whereClause, whereArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Maps the current cursor row without advancing it, and fills only sendTime and msgId.
     */
    private static ChatMessageModel getChatMessageModel(Cursor cursor) {
        ChatMessageModel messageModel = new ChatMessageModel(0);
        messageModel.sendTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        messageModel.msgId = cursor.getString(cursor.getColumnIndex("msgId"));
        return messageModel;
    }

    /**
     * Runs the delete on the calling thread with no catch, so exceptions reach the caller;
     * saveOrDeleteMessageHistory calls it from inside its background task.
     */
    public static void removeMessageHistory(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        LogUtils.log(TAG, "removeMessageHistory: msgId = " + msgId);

        String whereClause = "msgId = ?";
        String[] whereArgs = new String[]{String.valueOf(msgId)};
        DBHelper.getInstance().delete(getTableName(), whereClause, whereArgs);
    }

}
