/*
 * Records per-user events in one table through the DBHelper singleton and answers whether stored
 * events fit a list of rules. saveEvent inserts a timestamped row on a background task, while
 * updateEvent upserts a row whose event_time holds a caller-given value. checkRules reads those
 * rows back and compares their counts with each rule's range. clearOldData prunes rows older than
 * fifteen days but keeps the receive_like counter that checkRules depends on.
 */
package com.cydelor.challenge.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.cydelor.challenge.push.systemPush.RulesItem;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;

import java.util.List;

public class UserEventTable {

    private static final String TAG = UserEventTable.class.getSimpleName();

    //data only save for 15days
    public static final int MAX_TIME_FOR_DATA_LIVE = 24 * 60 * 60 * 15;


    private static String getTableName() {
        // Resolves to "userevents" by pluralizing the class name directly, without reading any
        // Table annotation.
        return TableColumnUtils.pluralize(DataBaseTables.UserEvent.class.getSimpleName());
    }


    public static void saveEvent(final String userID, final String event){
        // Empty ids or events are dropped silently; otherwise the insert is handed to
        // DisplayUtils.runAsync, so this returns before the row exists and any database error is
        // only printed.
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(event)){
            return;
        }

        LogUtils.d(TAG, "save : userID = " + userID + ", event = " + event);

        DisplayUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("user_id", userID);
                    contentValues.put("event_type", event);
                    // Stored as whole seconds, the unit checkRules and clearOldData use for their
                    // cutoffs; 12,345,678 ms becomes 12,345.
                    contentValues.put("event_time", TimeUtils.getCurrentTimeMillis() / 1000);

                    DBHelper helper = DBHelper.getInstance();
                    helper.insert(getTableName(), contentValues);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Keeps one value per event type in event_time instead of a timestamp, such as the
     * receive_like counter that checkRules reads. The lookup matches on event_type alone, so an
     * existing row is overwritten, user_id included, whichever user wrote it.
     */
    public static void updateEvent(final String userID, final String event, final int eventValue){
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(event)) {
            return;
        }

        DisplayUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    String[] selectionArgs = new String[]{event};

                    cursor = DBHelper.getInstance().query(getTableName(), "event_type = ? ", selectionArgs, null, null);
                    ContentValues contentValues = new ContentValues();

                    contentValues.put("user_id", userID);
                    contentValues.put("event_type", event);
                    contentValues.put("event_time", eventValue);

                    // A first row means the event type already exists, and every row of that type
                    // is updated; otherwise a new row is inserted. The cursor is closed in finally
                    // on either path.
                    if (cursor.moveToNext()) {
                        LogUtils.d(TAG, "update : userID = " + userID + ", event = " + event + ", value =  " + eventValue);
                        DBHelper.getInstance().update(getTableName(), "event_type = ? ", selectionArgs, contentValues);
                    } else {
                        LogUtils.d(TAG, "insert : userID = " + userID + ", event = " + event + ", value =  " + eventValue);
                        DBHelper.getInstance().insert(getTableName(), contentValues);
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null){
                        cursor.close();
                    }
                }
            }
        });
    }

    /**
     * Returns true for a null or empty list and false at the first rule whose count falls outside
     * its range. The receive_like rule reads the stored counter, and each other rule counts rows
     * of its event type inside its time window. A rule whose query throws, or a receive_like rule
     * with no stored row, is passed over as met.
     */
    public static boolean checkRules(List<RulesItem> rules){
        if (CollectionUtils.isEmpty(rules)){
            return true;
        }

        for (RulesItem item : rules) {
            if (item.ruleName.equals("receive_like")){
                Cursor cursor = null;
                try {
                    cursor = DBHelper.getInstance().query(getTableName(), "event_type = ?", new String[]{item.ruleName}, null);
                    if (cursor.moveToNext()){
                        // for this rule the stored event_time holds the counter value
                        int count = cursor.getInt(cursor.getColumnIndex("event_time"));
                        LogUtils.d("FireBaseMessage", item.ruleName + " = " + count);

                        // Ranges are tested in this order: max 0 demands a count of 0, max 9999
                        // means no upper bound so only count >= min applies, min equal to max
                        // demands that exact count, and any other pair needs min < count <= max.
                        // With min 2 and max 5, a count of 2 fails while 3 to 5 pass.
                        if (item.max == 0) {
                            if (count > 0){
                                LogUtils.d("FireBaseMessage", count + " not match rule : " + item.toString());
                                return false;
                            }
                            continue;
                        }

                        if (item.max == 9999){
                            if (count < item.min){
                                LogUtils.d("FireBaseMessage", count + " not match rule : " + item.toString());
                                return false;
                            }
                            continue;
                        }

                        if (item.min == item.max){
                            if (count != item.min){
                                LogUtils.d("FireBaseMessage", count + " not match rule : " + item.toString());
                                return false;
                            }
                            continue;
                        }

                        if (count > item.min && count <= item.max){
                            continue;
                        }

                        LogUtils.d("FireBaseMessage", count + " not match rule : " + item.toString());
                        return false;
                    }
                } catch (Exception e){

                } finally {
                    if (cursor != null){
                        cursor.close();
                    }
                }
                continue;
            }
            long time;
            // A non-negative minutes value wins; otherwise the window is measured in hours.
            // minutes 30 puts the cutoff 1,800 seconds before now, and minutes -1 with hours 2
            // puts it 7,200 seconds before now.
            if (item.minutes >= 0){
                time = TimeUtils.getCurrentTimeMillis() / (1000) - item.minutes * 60;
            } else {
                time = TimeUtils.getCurrentTimeMillis() / (1000) - item.hours * 60 * 60;
            }

            String[] args = new String[]{item.ruleName, ""+time};
            try {
                Cursor cursor = DBHelper.getInstance().query(getTableName(), "event_type = ? and event_time >= ?", args, null);
                // Counts the matching rows at or after the cutoff; the cursor is closed at once
                // because only the count is needed.
                int count = cursor.getCount();
                cursor.close();
                LogUtils.d("FireBaseMessage", item.ruleName + " = " + count);

                // Same range checks as the receive_like branch, applied here to the row count.
                if (item.max == 0) {
                    if (count > 0){
                        LogUtils.d("FireBaseMessage", count + " not match rule : " + item.toString());
                        return false;
                    }
                    continue;
                }

                if (item.max == 9999){
                    if (count < item.min){
                        LogUtils.d("FireBaseMessage", count + " not match rule : " + item.toString());
                        return false;
                    }
                    continue;
                }

                if (item.min == item.max){
                    if (count != item.min){
                        LogUtils.d("FireBaseMessage", count + " not match rule : " + item.toString());
                        return false;
                    }
                    continue;
                }

                if (count > item.min && count <= item.max){
                    continue;
                }

                LogUtils.d("FireBaseMessage", count + " not match rule : " + item.toString());
                return false;
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        LogUtils.d("FireBaseMessage", "all rules matched");
        return true;
    }

    /**
     * Deletes every row whose event_time is more than 15 days before now, measured in seconds,
     * except the receive_like counter row.
     */
    public static void clearOldData(){
        // With the current time at N seconds, rows whose event_time is below N - 1,296,000 are
        // removed.
        long oldTime = TimeUtils.getCurrentTimeMillis() / 1000 - MAX_TIME_FOR_DATA_LIVE;
        // receive_like is excluded because its event_time holds a small counter value, which would
        // always sit below the cutoff and be deleted.
        String[] args = new String[]{oldTime+"", "receive_like"};
        DBHelper.getInstance().delete(getTableName(), "event_time < ? and event_type != ?", args);
    }

}
