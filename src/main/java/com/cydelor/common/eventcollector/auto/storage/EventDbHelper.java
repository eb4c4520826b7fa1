/*
 * Keeps events in one SQLite table keyed by event id, holding each event's time and its JSON form.
 * Rows are read back oldest first in pages of at most 100 and removed by time range, which is how
 * the upload path consumes them after sending.
 */
package com.cydelor.common.eventcollector.auto.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydelor.common.eventcollector.auto.model.EventInfo;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class EventDbHelper extends SQLiteOpenHelper {
	public SQLiteDatabase database;

	/**
	 * Opens the writable database at once and then runs onCreate again; the IF NOT EXISTS clauses
	 * make that repeat harmless when the table and index already exist.
	 */
	public EventDbHelper(Context context) {
		super(context, "event.db", null, 1);
		database = getWritableDatabase();
		this.onCreate(database);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS event_table(" +
				"event_id TEXT PRIMARY KEY," +
				"event_time TEXT NOT NULL ," +
				"event_json TEXT  NOT NULL)");

		db.execSQL("CREATE INDEX IF NOT EXISTS indeId ON event_table(event_time)");
	}


	/**
	 * The stored JSON is info.toString(), which queryEvents parses back with JsonUtils, so that
	 * string must round-trip to an EventInfo. A duplicate event_id breaks the primary key; insert
	 * then returns -1 instead of throwing, and that result is not checked.
	 */
	public void insertEvent(EventInfo info) {
		ContentValues values = new ContentValues();
		values.put("event_id", info.id);
		values.put("event_time", info.time);
		values.put("event_json", info.toString());
		database.insert("event_table", null, values);
	}

	/**
	 * Both bounds are inclusive and quoted, so against the TEXT column they are compared as
	 * strings.
	 */
	public void deleteRange(long start, long end) {
		database.execSQL("DELETE FROM event_table WHERE event_time>= '" + start + "' AND event_time<= '" + end + "'");
		LogUtils.d("EventDBHelper", "delete from " + start + " to " + end);
		LogUtils.d("EventDBHelper", "============================");
	}

	public void clearAll() {
		database.execSQL("DELETE FROM event_table WHERE event_time> ' 0 '");
		LogUtils.d("EventDBHelper", "clear database");
	}


	/**
	 * Returns at most 100 events ordered by event_time, oldest first; the upload thread treats a
	 * list of exactly 100 as a sign that more rows may remain.
	 */
	public List<EventInfo> queryEvents() {
		String[] column = {"event_json"};
		Cursor cursor = database.query("event_table", column, null, null, null, null, "event_time asc", "100");
		List<EventInfo> events = new ArrayList<>();
		while (cursor.moveToNext()) {
			String json = cursor.getString(cursor.getColumnIndex("event_json"));
			events.add(JsonUtils.fromJson(json, EventInfo.class));
		}
		LogUtils.d("EventDBHelper", "============================");
		if (CollectionUtils.isEmpty(events)) {
			LogUtils.d("EventDBHelper", "empty");
		} else {
			LogUtils.d("EventDBHelper", "query start" + events.get(0).eventName + " time :" + events.get(0).time);
			LogUtils.d("EventDBHelper", "query end" + events.get(events.size() - 1).eventName + " time :" + events.get(events.size() - 1).time);
		}
		cursor.close();
		return events;
	}



	/**
	 * Dropping the table on a version change discards every stored event.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS event_table");
		this.onCreate(db);
	}

	/**
	 * Counts by fetching every row's time and reading the cursor size.
	 */
	public int count() {
		String[] column = {"event_time"};
		Cursor cursor = database.query("event_table", column, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
