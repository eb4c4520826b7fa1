/*
 * Writes challenge.db by hand in a version-4 layout with one message row, then lets DBHelper open
 * the file so the upgrade runs. The test checks that the old row survives and that columns and
 * tables added later accept writes. The singleton DBHelper is closed after the test so its
 * connection is released.
 */
package com.cydelor.challenge.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Chat history kept in challenge.db survives the schema upgrade DefaultOpenHelper runs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DBHelperUpgradeTest {

    @After
    public void close() {
        // DBHelper is a singleton; this releases the connection that connectDB opened.
        DBHelper.getInstance().closeDb();
    }

    @Test
    public void upgradeFromVersion4KeepsRowsAndAddsNewerColumnsAndTables() {
        Context context = RuntimeEnvironment.getApplication();
        // challenge.db as version 4 wrote it: the message table up to "translate", friends without user_group.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("challenge.db"), null);
        old.execSQL("CREATE TABLE chatmessagehistories (_id INTEGER PRIMARY KEY, chat_id TEXT, msgId TEXT, fuid TEXT,"
                + " tuid TEXT, msg TEXT, createTime INTEGER, bigPhoto TEXT, isRead INTEGER, sendType INTEGER,"
                + " msgType INTEGER, translate TEXT)");
        old.execSQL("CREATE TABLE friendlists (user_id TEXT PRIMARY KEY, user_info_json TEXT)");
        old.execSQL("INSERT INTO chatmessagehistories (chat_id, msg) VALUES (?, ?)", new Object[]{"1_2", "hello"});
        // With user_version at 4, the next open through DBHelper upgrades from 4.
        old.setVersion(4);
        old.close();

        DBHelper db = DBHelper.getInstance();
        db.connectDB(context);

        ContentValues body = new ContentValues();
        body.put(DataBaseTables.ChatMessageHistory.MSG_BODY, "{\"text\":\"hello\"}");
        body.put(DataBaseTables.ChatMessageHistory.IS_DELETE, 1);
        // The update succeeds only if the upgrade added MSG_BODY and IS_DELETE to the old table.
        assertTrue(db.update("chatmessagehistories", "chat_id=?", new String[]{"1_2"}, body));
        Cursor cursor = db.query("chatmessagehistories", "chat_id=?", new String[]{"1_2"}, null);
        assertTrue(cursor.moveToFirst());
        // The original msg value must still be there next to the new body.
        assertEquals("hello", cursor.getString(cursor.getColumnIndex(DataBaseTables.ChatMessageHistory.MSG)));
        assertEquals("{\"text\":\"hello\"}", cursor.getString(cursor.getColumnIndex(DataBaseTables.ChatMessageHistory.MSG_BODY)));
        // hasSensitiveWords (since 10) was added with its INTEGER default 0.
        assertEquals(0, cursor.getInt(cursor.getColumnIndex(DataBaseTables.ChatMessageHistory.HAS_SENSITIVE_WORDS)));
        cursor.close();

        ContentValues friend = new ContentValues();
        friend.put(DataBaseTables.FriendList.USER_ID, "1_2");
        friend.put(DataBaseTables.FriendList.USER_GROUP, 2);
        // USER_GROUP was missing from the version-4 friend table, so this insert proves it was
        // added.
        assertTrue(db.insert("friendlists", friend));
        ContentValues notify = new ContentValues();
        notify.put(DataBaseTables.NotifyMessageHistory.MEG_ID, "m1");
        // Neither notifymessagehistories nor userevents existed in the old file; these inserts
        // prove the upgrade created them.
        assertTrue(db.insert("notifymessagehistories", notify));
        ContentValues event = new ContentValues();
        event.put(DataBaseTables.UserEvent.EVENT_TYPE, "like");
        assertTrue(db.insert("userevents", event));
    }
}
