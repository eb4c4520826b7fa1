/*
 * Stores the current user's friends in one local table, one row per owner-and-friend pair, keyed
 * by the string "<ownerUid>_<friendUid>" in user_id. Each row holds the friend's state in
 * user_group and the whole MatchUser serialized as JSON in user_info_json. Writers first query
 * that key and then either update or insert, one friend at a time in saveOrUpdateFriendInfo or
 * batched on a background thread in saveFriendList. Readers decode the JSON back into MatchUser,
 * and the list reader scans every row and keeps those whose key prefix matches the owner. Most
 * database exceptions are printed and swallowed, so callers get null or nothing rather than an
 * error.
 */
package com.cydelor.challenge.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class FriendDataBaseUtil {

    private static final String TAG = "FriendDataBaseUtil";

    /**
     * The table name comes from the simple class name of DataBaseTables.FriendList run through
     * TableColumnUtils.pluralize, so renaming that class changes the table this code reads and
     * writes.
     */
    public static String getTableName() {
        String tableName = DataBaseTables.FriendList.class.getSimpleName();
        return TableColumnUtils.pluralize(tableName);
    }

    /**
     * Builds the row key by joining owner and friend uid with an underscore, e.g. "u1" and "f9"
     * give "u1_f9"; if either part is empty it returns an empty string.
     */
    private static String getUniqueId(String uid, String uidGroup) {
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(uidGroup)) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(uid);
        stringBuilder.append("_");
        stringBuilder.append(uidGroup);
        return stringBuilder.toString();
    }

    // Returns the owner uid part of a "<uid>_<friendUid>" id
    private static String getpreUid(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return "";
        }
        // String.split drops trailing empty pieces, so "u1_" yields one element and returns empty,
        // while "u1_f9" yields two and returns "u1"; only the first piece is kept, so an owner uid
        // that itself contains an underscore comes back cut at that underscore.
        String[] uids = uid.split("_");
        if (uids.length < 2) {
            return "";
        }
        return uids[0];
    }

    /**
     * Upserts one friend by looking up the composite key, then updating that row if found or
     * inserting a new one; the key depends only on uid and userInfo.uid, so saving the same friend
     * twice rewrites a single row.
     */
    public static void saveOrUpdateFriendInfo(String uid, MatchUser userInfo) {
        if (StringUtils.isEmpty(uid) || TextUtils.isEmpty(userInfo.uid)) {
            return;
        }
        String selection = "user_id = ?";
        String[] selectionArgs = new String[]{getUniqueId(uid, userInfo.uid)};
        Cursor cursor = null;
        try {
            // The existence query runs before the write so the same selection and arguments can be
            // reused as the update's WHERE clause.
            cursor = DBHelper.getInstance().query(getTableName(), selection,
                    selectionArgs, null, null);
            ContentValues values = new ContentValues();
            values.put("user_id", getUniqueId(uid, userInfo.uid));
            values.put("user_group", userInfo.friendState);
            values.put("user_info_json", JsonUtils.toJson(userInfo));
            LogUtils.log(TAG, "saveOrUpdateFriendInfo:" + JsonUtils.toJson(userInfo));
            // moveToNext returns true when at least one row already holds this key.
            if (cursor.moveToNext()) {
                LogUtils.log(TAG, "saveOrUpdateFriendInfo: do update ");
                DBHelper.getInstance().update(getTableName(), selection, selectionArgs, values);
            } else {
                LogUtils.log(TAG, "saveOrUpdateFriendInfo: do insert ");
                DBHelper.getInstance().insert(getTableName(), values);
            }

        } catch (Exception e) {
            // Failures are only printed, so the caller gets no signal that the friend was not
            // saved.
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Saves a whole friend list for uid: a null or empty list clears the entire table for all
     * owners, synchronously on the caller's thread, while a non-empty list is handled on a
     * background thread and this method returns before anything is written.
     */
    public static void saveFriendList(final String uid, final List<MatchUser> friends) {
        LogUtils.log(TAG, "saveFriendList: myUid = " + uid + ", friends = " + friends);
        if (CollectionUtils.isEmpty(friends)) {
            DBHelper.getInstance().deleteAll(getTableName());
            return;
        }
        DisplayUtils.runInBackground(new Runnable() {

            @Override
            public void run() {
                try {
                    List<ContentValues> insertList = new ArrayList<>();
                    List<String> updateWhere = new ArrayList<>();
                    List<String[]> updateWhereArgs = new ArrayList<>();
                    List<ContentValues> updateValuesList = new ArrayList<>();

                    for (MatchUser userInfo : friends) {
                        // uid is checked per friend, so an empty uid skips every entry and nothing
                        // is written.
                        if (StringUtils.isEmpty(uid)) {
                            continue;
                        }
                        if (TextUtils.isEmpty(userInfo.uid)) {
                            continue;
                        }
                        String selection = "user_id = ?";
                        String[] selectionArgs = new String[]{getUniqueId(uid, userInfo.uid)};
                        Cursor cursor = null;
                        try {
                            // Each friend is classified by a read before any write happens, so two
                            // entries with the same uid that are not stored yet both land in
                            // insertList.
                            cursor = DBHelper.getInstance().query(getTableName(), selection,
                                    selectionArgs, null, null);
                            ContentValues values = new ContentValues();
                            values.put("user_id", getUniqueId(uid, userInfo.uid));
                            values.put("user_group", userInfo.friendState);
                            values.put("user_info_json", JsonUtils.toJson(userInfo));

                            if (cursor.moveToNext()) {
                                // The three update lists are filled together, so index i in each
                                // refers to the same friend; DBHelper.update receives them as
                                // parallel lists.
                                updateValuesList.add(values);
                                updateWhere.add(selection);
                                updateWhereArgs.add(selectionArgs);
                            } else {
                                insertList.add(values);
                            }
                        } catch (Exception e) {
                            // A failure here drops only this friend; the loop goes on with the
                            // rest.
                            e.printStackTrace();
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                    }
                    LogUtils.log(TAG, "saveFriendList: insert size = " + insertList.size());
                    LogUtils.log(TAG, "saveFriendList: update size = " + updateValuesList.size());
                    // Inserts are issued before updates, and either batch is skipped when it is
                    // empty.
                    if (!insertList.isEmpty()) {
                        DBHelper.getInstance().insert(getTableName(), insertList);
                    }
                    if (!updateWhereArgs.isEmpty() && !updateWhere.isEmpty() && !updateValuesList.isEmpty()) {
                        DBHelper.getInstance().update(getTableName(), updateWhere, updateWhereArgs, updateValuesList);
                    }


                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        });
    }

    /**
     * Deletes the one row for this owner-friend pair; a missing row changes nothing and a database
     * error is ignored.
     */
    public static void removeFriend(String uid, String friendUid) {
        if (StringUtils.isEmpty(uid) || TextUtils.isEmpty(friendUid)) {
            return;
        }
        String whereClause = "user_id = ?";
        String[] whereArgs = new String[]{getUniqueId(uid, friendUid)};
        try {
            DBHelper.getInstance().delete(getTableName(), whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads at most one row: it advances the cursor once and decodes that row's JSON, returning
     * null when the cursor is empty.
     */
    private static MatchUser getFriendInfo(Cursor cursor) {
        if (cursor.moveToNext()) {
            LogUtils.log(TAG, "getFriendInfo:" + cursor.getString(cursor.getColumnIndex("user_info_json")));
            return JsonUtils.fromJson(cursor.getString(cursor.getColumnIndex("user_info_json")), MatchUser.class);
        }
        return null;
    }

    /**
     * Clears every friend row regardless of owner.
     */
    public static void removeFriendList() {
        DBHelper.getInstance().deleteAll(getTableName());
    }

    /**
     * Returns null for an empty uid or on any exception, but an empty list when the owner has no
     * stored friends, so callers must tell the two apart.
     */
    public static List<MatchUser> getFriendInfoList(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        Cursor cursor = null;

        try {
            // The query has no WHERE clause; filtering by owner happens in Java by comparing the
            // key prefix from getpreUid, e.g. the key "u1_f9" is kept for uid "u1".
            cursor = DBHelper.getInstance().queryAll(getTableName());
            List<MatchUser> friends = new ArrayList<>();
            while (cursor.moveToNext()) {
                String preUid = cursor.getString(cursor.getColumnIndex("user_id"));
                if (uid.equals(getpreUid(preUid))) {
                    // Read the current row; the cursor is already positioned on it
                    friends.add(JsonUtils.fromJson(cursor.getString(cursor.getColumnIndex("user_info_json")), MatchUser.class));
                }
            }
            return friends;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Looks up one friend by composite key and decodes the first matching row; returns null for
     * empty input, for no match or on an exception.
     */
    public static MatchUser getFriendInfo(String uid, String friendUid) {
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(friendUid)) {
            return null;
        }
        String selection = "user_id = ?";
        String[] selectionArgs = new String[]{getUniqueId(uid, friendUid)};
        Cursor cursor = null;
        try {
            cursor = DBHelper.getInstance().query(getTableName(), selection, selectionArgs, null);
            return getFriendInfo(cursor);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }


}
