/*
 * Stores call invite records between a user and a friend, keyed by a unique_id of the form
 * userId_friendId. saveOrUpdate upserts a record, and getList reads every record for a pair with
 * the newest first, turning each row into a model through getModel. The two remove overloads
 * delete either all of a pair's rows or only the rows for one room. Every call runs on the
 * caller's thread through the DBHelper singleton.
 */
package com.cydelor.challenge.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.cydelor.challenge.server.model.VoiceCallsInviteInfo;
import com.cydelor.common.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VoiceCallsInviteTable {

    private static final String TAG = VoiceCallsInviteTable.class.getSimpleName();


    private static String getTableName() {
        return TableColumnUtils.pluralize(DataBaseTables.VoiceCallsInvite.class.getSimpleName());
    }

    /**
     * Joins the two ids with an underscore, so ("12", "34") gives "12_34"; the order matters,
     * since ("34", "12") gives a different key. If either id is empty the key is empty, though
     * every caller here rejects empty ids first.
     */
    private static String getUniqueId(String userIdStr, String friendIdStr) {
        if (TextUtils.isEmpty(userIdStr) || TextUtils.isEmpty(friendIdStr)) {
            return "";
        }

        return userIdStr + "_" + friendIdStr;
    }

    /**
     * 保存或更新意向电话邀约数据
     */
    public static void saveOrUpdate(final String userIdStr, final String friendIdStr, final VoiceCallsInviteInfo voiceCallsInviteInfo) {
        // Does nothing when either id is empty or the info is null. The row is found by the key
        // built from the arguments, while the stored user_id and friend_id come from the info
        // object.
        if (TextUtils.isEmpty(userIdStr) || TextUtils.isEmpty(friendIdStr) || voiceCallsInviteInfo == null) {
            return;
        }

        LogUtils.d(TAG, "saveOrUpdate: userID = " + userIdStr + ", friendUID = " + friendIdStr + ", voiceCallsInviteInfo = " + voiceCallsInviteInfo.toString());

        Cursor cursor = null;
        try {
            final String uniqueId = getUniqueId(userIdStr, friendIdStr);
            final String selection = "unique_id = ? ";
            final String[] selectionArgs = new String[]{uniqueId};
            cursor = DBHelper.getInstance().query(getTableName(), selection, selectionArgs, null, null);

            ContentValues contentValues = new ContentValues();
            contentValues.put("unique_id", uniqueId);
            contentValues.put("user_id", voiceCallsInviteInfo.userId);
            contentValues.put("friend_id", voiceCallsInviteInfo.friendId);
            contentValues.put("invite_time", voiceCallsInviteInfo.inviteTime);
            contentValues.put("expired_time", voiceCallsInviteInfo.expiredTime);
            contentValues.put("voice_calls_body", voiceCallsInviteInfo.voiceCallsBody);
            contentValues.put("state", voiceCallsInviteInfo.state);
            contentValues.put("room_id", voiceCallsInviteInfo.roomId);

            // If any row has this key, every such row is overwritten with these values, room_id
            // included; otherwise one new row is inserted. Errors are printed, and the cursor is
            // closed in finally.
            if (cursor.moveToNext()) {
                LogUtils.d(TAG, "saveOrUpdate: do update ");
                DBHelper.getInstance().update(getTableName(), selection, selectionArgs, contentValues);
            } else {
                LogUtils.d(TAG, "saveOrUpdate: do insert ");
                DBHelper.getInstance().insert(getTableName(), contentValues);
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
     * 获取与某人的所有意向电话邀约数据
     */
    public static List<VoiceCallsInviteInfo> getList(String userIdStr, String friendIdStr) {
        // Empty ids give an empty list rather than null.
        if (TextUtils.isEmpty(userIdStr) || TextUtils.isEmpty(friendIdStr)) {
            return new ArrayList<>();
        }

        LogUtils.d(TAG, "getList: userID = " + userIdStr + ", friendUID = " + friendIdStr);

        List<VoiceCallsInviteInfo> voiceCallsInviteInfoList = new ArrayList<>();

        Cursor cursor = null;
        try {
            final String uniqueId = getUniqueId(userIdStr, friendIdStr);
            final String selection = "unique_id = ?";
            final String[] selectionArgs = new String[]{uniqueId};

            // Builds "invite_time desc", so the newest invite comes first.
            String orderBy = String.format(Locale.US, "%s %s", "invite_time", "desc");
            cursor = DBHelper.getInstance().query(getTableName(), selection, selectionArgs, orderBy, null);
            LogUtils.d(TAG, "getList: query count = " + cursor.getCount());

            // Each row is converted by getModel; if an exception stops the loop, the rows read so
            // far are still returned.
            while (cursor.moveToNext()) {
                voiceCallsInviteInfoList.add(getModel(cursor));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LogUtils.d(TAG, "getList: result = " + voiceCallsInviteInfoList.toString());
        return voiceCallsInviteInfoList;
    }

    /**
     * 获取数据实体
     */
    private static VoiceCallsInviteInfo getModel(Cursor cursor) {
        // Reads the current cursor row without moving the cursor. unique_id is not copied into the
        // model, and expired_time is read as an int while invite_time is read as a long.
        VoiceCallsInviteInfo voiceCallsInviteInfo = new VoiceCallsInviteInfo();

        voiceCallsInviteInfo.userId = cursor.getString(cursor.getColumnIndex("user_id"));
        voiceCallsInviteInfo.friendId = cursor.getString(cursor.getColumnIndex("friend_id"));
        voiceCallsInviteInfo.voiceCallsBody = cursor.getString(cursor.getColumnIndex("voice_calls_body"));
        voiceCallsInviteInfo.inviteTime = cursor.getLong(cursor.getColumnIndex("invite_time"));
        voiceCallsInviteInfo.expiredTime = cursor.getInt(cursor.getColumnIndex("expired_time"));
        voiceCallsInviteInfo.state = cursor.getInt(cursor.getColumnIndex("state"));
        voiceCallsInviteInfo.roomId = cursor.getString(cursor.getColumnIndex("room_id"));
        return voiceCallsInviteInfo;
    }

    /**
     * 删除与某人的所有意向电话邀约数据
     */
    public static void remove(String userIdStr, String friendIdStr) {
        // Deletes every row for the pair, whatever its room. The delete is not wrapped in a try,
        // so any exception from DBHelper reaches the caller.
        if (TextUtils.isEmpty(userIdStr) || TextUtils.isEmpty(friendIdStr)) {
            return;
        }

        LogUtils.d(TAG, "remove: userID = " + userIdStr + ", friendUID = " + friendIdStr);

        final String where = "unique_id = ?";
        final String[] whereArgs = new String[]{getUniqueId(userIdStr, friendIdStr)};

        DBHelper.getInstance().delete(getTableName(), where, whereArgs);
    }

    /**
     * 删除与某人的意向电话邀约数据
     */
    public static void remove(String userIdStr, String friendIdStr, String roomIdStr) {
        // Narrows the delete to the pair's rows whose room_id also matches, leaving the pair's
        // other rooms in place; all three ids must be non-empty.
        if (TextUtils.isEmpty(userIdStr) || TextUtils.isEmpty(friendIdStr) || TextUtils.isEmpty(roomIdStr)) {
            return;
        }

        LogUtils.d(TAG, "remove: userID = " + userIdStr + ", friendUID = " + friendIdStr + ", roomId" + roomIdStr);

        final String where = "unique_id = ? and room_id = ?";
        final String[] whereArgs = new String[]{getUniqueId(userIdStr, friendIdStr), roomIdStr};

        DBHelper.getInstance().delete(getTableName(), where, whereArgs);
    }

}
