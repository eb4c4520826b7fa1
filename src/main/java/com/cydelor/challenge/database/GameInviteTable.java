/*
 * Keeps game invitations between a user and a friend in a local table, keyed by unique_id
 * "<userId>_<friendId>" together with game_id, so saveOrUpdate keeps one row per pair and game.
 * saveOrUpdate queries that pair-and-game key and then updates or inserts. getList reads every row
 * for a pair, newest first, and maps each through getModel. The two remove overloads delete either
 * all invites of the pair or the invite for one game.
 */
package com.cydelor.challenge.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.cydelor.challenge.server.model.GameInviteInfo;
import com.cydelor.common.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GameInviteTable {

    private static final String TAG = "GameInviteTable";

    private static String getTableName() {
        String tableName = DataBaseTables.GameInvite.class.getSimpleName();
        return TableColumnUtils.pluralize(tableName);
    }

    /**
     * Joins the ids as "userId_friendId", e.g. "u1" and "f9" give "u1_f9"; order matters, so
     * ("f9", "u1") is a different key, and an empty id on either side yields an empty string.
     */
    private static String getUniqueId(String userId, String friendId) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(friendId)) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(userId);
        stringBuilder.append("_");
        stringBuilder.append(friendId);
        return stringBuilder.toString();
    }


    /**
     * The lookup builds unique_id from the userId and friendId parameters, while the stored
     * user_id and friend_id columns are copied from gameInviteInfo itself.
     */
    public static void saveOrUpdate(String userId, String friendId, GameInviteInfo gameInviteInfo) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(friendId) || gameInviteInfo == null) {
            return;
        }
        LogUtils.log(TAG, "saveOrUpdate: userID = " + userId + ", friendUID = " + friendId + ", gameInviteInfo = " + gameInviteInfo.toString());

        String uniqueId = getUniqueId(userId, friendId);
        String selection = "unique_id = ? and game_id = ?";
        String[] selectionArgs = new String[]{uniqueId, gameInviteInfo.gameId};
        Cursor cursor = null;
        try {
            cursor = DBHelper.getInstance().query(getTableName(), selection,
                    selectionArgs, null, null);
            ContentValues values = new ContentValues();
            values.put("unique_id", uniqueId);
            values.put("user_id", gameInviteInfo.userId);
            values.put("friend_id", gameInviteInfo.friendId);
            values.put("game_id", gameInviteInfo.gameId);
            values.put("game_name", gameInviteInfo.gameName);
            values.put("invite_time", gameInviteInfo.inviteTime);
            values.put("expired_time", gameInviteInfo.expiredTime);
            values.put("state", gameInviteInfo.state);
            values.put("room_id", gameInviteInfo.roomId);

            // An existing row for this pair and game is overwritten in every column; otherwise a
            // new row is added.
            if (cursor.moveToNext()) {
                LogUtils.log(TAG, "saveOrUpdate: do update ");
                DBHelper.getInstance().update(getTableName(), selection, selectionArgs, values);
            } else {
                LogUtils.log(TAG, "saveOrUpdate: do insert ");
                DBHelper.getInstance().insert(getTableName(), values);
            }

        } catch (Exception e) {
            // Errors are printed and swallowed, so the caller cannot tell whether the invite was
            // stored.
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Never returns null: empty ids give an empty list, and an exception mid-read returns whatever
     * rows were mapped before it.
     */
    public static List<GameInviteInfo> getList(String userId, String friendId) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(friendId)) {
            return new ArrayList<>();
        }
        LogUtils.log(TAG, "getList: userID = " + userId + ", friendUID = " + friendId);

        String selection = "unique_id = ?";
        String[] selectionArgs = new String[]{getUniqueId(userId, friendId)};
        List<GameInviteInfo> gameInviteInfoList = new ArrayList<>();
        Cursor cursor = null;
        try {

            // Builds "invite_time desc", so the newest invite comes first.
            String orderBy = String.format(Locale.US, "%s %s", "invite_time", "desc");
            cursor = DBHelper.getInstance().query(getTableName(), selection,
                    selectionArgs, orderBy, null);
            LogUtils.log(TAG, "getList: query count = " + cursor.getCount());
            while (cursor.moveToNext()) {
                GameInviteInfo gameInviteInfo = getModel(cursor);
                gameInviteInfoList.add(gameInviteInfo);
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LogUtils.log(TAG, "getList: result = " + gameInviteInfoList.toString());
        return gameInviteInfoList;

    }

    /**
     * Maps the cursor's current row without moving it, so the caller must position the cursor
     * first; invite_time is read as a long and expired_time as an int.
     */
    private static GameInviteInfo getModel(Cursor cursor) {
        GameInviteInfo gameInviteInfo = new GameInviteInfo();
        gameInviteInfo.userId = cursor.getString(cursor.getColumnIndex("user_id"));
        gameInviteInfo.friendId = cursor.getString(cursor.getColumnIndex("friend_id"));
        gameInviteInfo.gameId = cursor.getString(cursor.getColumnIndex("game_id"));
        gameInviteInfo.gameName = cursor.getString(cursor.getColumnIndex("game_name"));
        gameInviteInfo.inviteTime = cursor.getLong(cursor.getColumnIndex("invite_time"));
        gameInviteInfo.expiredTime = cursor.getInt(cursor.getColumnIndex("expired_time"));
        gameInviteInfo.roomId = cursor.getString(cursor.getColumnIndex("room_id"));
        gameInviteInfo.state = cursor.getInt(cursor.getColumnIndex("state"));
        return gameInviteInfo;
    }

    /**
     * Deletes every invite between the pair across all games; there is no try/catch here, so a
     * database exception reaches the caller.
     */
    public static void remove(String userId, String friendId) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(friendId)) {
            return;
        }
        LogUtils.log(TAG, "remove: userID = " + userId + ", friendUID = " + friendId);

        String whereClause = "unique_id = ?";
        String[] whereArgs = new String[]{getUniqueId(userId, friendId)};
        DBHelper.getInstance().delete(getTableName(), whereClause, whereArgs);

    }

    /**
     * Deletes only the invite for one game between the pair and keeps the others; exceptions reach
     * the caller here as well.
     */
    public static void remove(String userId, String friendId, String gameId) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(friendId) || TextUtils.isEmpty(gameId)) {
            return;
        }
        LogUtils.log(TAG, "remove: userID = " + userId + ", friendUID = " + friendId + ", gameId" + gameId);

        String whereClause = "unique_id = ? and game_id = ?";
        String[] whereArgs = new String[]{getUniqueId(userId, friendId), gameId};
        DBHelper.getInstance().delete(getTableName(), whereClause, whereArgs);

    }

}
