/*
 * Keeps one process-wide SQLite connection behind a lazily built singleton and wraps queries and
 * writes in transactions. connectDB must run first: it opens the file through an anonymous
 * DataBaseTables subclass whose create hook adds two indexes after the base handling. Each data
 * method checks the table name, does its work in one transaction, prints and swallows exceptions,
 * and returns a boolean or a Cursor that may be null. The handle is static, so closeDb affects
 * every caller.
 */
package com.cydelor.challenge.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.util.List;

/**
 * 数据库管理工具类
 */

public class DBHelper {

  private static final String NAME_DATABASE = "challenge";
  private static DBHelper mDBHelper = null;
  /**
   * Null before connectDB succeeds and after closeDb; the data methods then fail inside their try
   * blocks and return false or null.
   */
  private static SQLiteDatabase mDatabase;

  private DBHelper() {
  }

  /**
   * The lock is taken only while the instance is null, and the second check stops two threads that
   * both passed the first from each creating one.
   */
  public static DBHelper getInstance() {
    if (mDBHelper == null) {
      synchronized (DBHelper.class) {
        if (mDBHelper == null) {
          mDBHelper = new DBHelper();
        }
      }
    }
    return mDBHelper;
  }

  public void connectDB(Context context) {
    connectDB(context, NAME_DATABASE);
  }

  /**
   * getWritableDatabase is what runs the helper's onCreate or onUpgrade. An SQLiteException is
   * only printed and leaves the previous handle, possibly null, in place.
   */
  public void connectDB(Context context, String dbName){
    try{
      mDatabase = new DataBaseTables(context, getDBName(dbName)){
        @Override
        public void onCreate(SQLiteDatabase db) {
          // The base handling runs first because the index statements in onDBCreate fail if their
          // tables do not yet exist.
          super.onCreate(db);
          DBHelper.this.onDBCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
          super.onUpgrade(db, oldVersion, newVersion);
          DBHelper.this.onDBUpgrade(db, oldVersion, newVersion);
        }
      }.getWritableDatabase();
    } catch(SQLiteException e) {
      e.printStackTrace();
    }
  }

  /**
   * IF NOT EXISTS makes each statement do nothing when that index is already there.
   */
  protected void onDBCreate(SQLiteDatabase db){
    db.execSQL("CREATE INDEX IF NOT EXISTS msgIdIndex ON notifymessagehistories(msgId);");
    db.execSQL("CREATE INDEX IF NOT EXISTS friendIndex ON friendlists(user_id);");
  }

  protected void onDBUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
  }

  private String getDBName(String dbName) {
    return String.format("%s.db", dbName);
  }

  public Cursor queryAll(String table) {
    return query(table, null, null, null);
  }

  public Cursor query(String table, String selection, String[] selectionArgs, String orderBy) {
    return query(table, null, selection, selectionArgs, null, null, orderBy, null);
  }

  public Cursor query(String table, String selection, String[] selectionArgs, String orderBy, String limit) {
    return query(table, null, selection, selectionArgs, null, null, orderBy, limit);
  }

  /**
   * Returns null if the table name is empty, the database is not open or the query throws. The
   * caller owns the Cursor and must close it; the transaction covers only building it.
   */
  public synchronized Cursor query(
          String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
          String having, String orderBy, String limit) {
    Cursor cursor = null;
    try {
      mDatabase.beginTransaction();
      assertTable(table);
      cursor = mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
      mDatabase.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    }finally {
      try {
        // setTransactionSuccessful above makes this commit, otherwise it rolls back; the guards
        // skip it when the handle is null or closed or no transaction began.
        if(mDatabase != null && mDatabase.isOpen() && mDatabase.inTransaction()) mDatabase.endTransaction();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return cursor;
  }

  /**
   * Each row replaces any existing row with a conflicting primary key or unique value. result is
   * overwritten per row, so only the last row decides the answer, and an empty list returns false.
   */
  public boolean replace(String table, List<ContentValues> listValues){
    long result = -1;
    try {
      assertTable(table);
      mDatabase.beginTransaction();
      for (ContentValues values:listValues) {
        result = mDatabase.replace(table, null, values);
      }
      mDatabase.setTransactionSuccessful();
    }catch (Exception e){
      e.printStackTrace();
    }finally {
      try {
        if(mDatabase != null && mDatabase.isOpen() && mDatabase.inTransaction()) mDatabase.endTransaction();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return result > -1;
  }

  public synchronized  boolean insert(String table, ContentValues values) {
    long result = -1;
    try {
      assertTable(table);
      mDatabase.beginTransaction();
      // insert returns -1 on failure rather than throwing, which the check below turns into false.
      result = mDatabase.insert(table, null, values);
      mDatabase.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    }finally {
      try {
        if(mDatabase != null && mDatabase.isOpen() && mDatabase.inTransaction()) mDatabase.endTransaction();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return result > -1;
  }

  /**
   * A thrown exception rolls back the whole batch; as in replace, only the last row's id sets the
   * result and an empty list gives false.
   */
  public synchronized boolean insert(String table, List<ContentValues> listValues){
    long result = -1;
    try {
      assertTable(table);
      mDatabase.beginTransaction();
      for (ContentValues values:listValues) {
        result = mDatabase.insert(table, null, values);
      }
      mDatabase.setTransactionSuccessful();
    }catch (Exception e){
      e.printStackTrace();
    }finally {
      try {
        if(mDatabase != null && mDatabase.isOpen() && mDatabase.inTransaction()) mDatabase.endTransaction();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return result > -1;
  }

  /**
   * Returns false both on error and when the where clause matches no rows.
   */
  public synchronized boolean update(String table, String whereClause, String[] whereArgs, ContentValues values) {
    int count = 0;
    try {
      assertTable(table);
      mDatabase.beginTransaction();
      count = mDatabase.update(table, values, whereClause, whereArgs);
      mDatabase.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    }finally {
      try {
        if(mDatabase != null && mDatabase.isOpen() && mDatabase.inTransaction()) mDatabase.endTransaction();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return count > 0;
  }

  /**
   * The lists are parallel, entry i of each forming one update, and unequal sizes return false
   * before the database is touched.
   */
  public synchronized boolean update(String table, List<String> listWhereClause, List<String[]> listWhereArgs, List<ContentValues> listValues) {
    if(listWhereClause.size() != listWhereArgs.size() || listWhereClause.size() != listValues.size()){
      return false;
    }
    int count = 0;
    try {
      assertTable(table);
      mDatabase.beginTransaction();
      for (int i = 0; i < listWhereClause.size(); i++) {
        ContentValues values = listValues.get(i);
        String whereClause = listWhereClause.get(i);
        String[] whereArgs = listWhereArgs.get(i);
        // count is overwritten each pass, so counts of 3 then 0 give false.
        count = mDatabase.update(table, values, whereClause, whereArgs);
      }
      mDatabase.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    }finally {
      try {
        if(mDatabase != null && mDatabase.isOpen() && mDatabase.inTransaction()) mDatabase.endTransaction();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return count > 0;
  }

  /**
   * A null where clause deletes every row; an already empty table returns false because the count
   * is 0.
   */
  public boolean deleteAll(String tableName) {
    return delete(tableName, null, null);
  }

  public synchronized boolean delete(String table, String whereClause, String[] whereArgs) {
    int count = 0;
    try {
      assertTable(table);
      mDatabase.beginTransaction();
      count = mDatabase.delete(table, whereClause, whereArgs);
      mDatabase.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    }finally {
      try {
        if(mDatabase != null && mDatabase.isOpen() && mDatabase.inTransaction()) mDatabase.endTransaction();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return count > 0;
  }

  /**
   * The IllegalStateException is caught by the calling method, which then returns false or null.
   */
  private void assertTable(String table) {
    if (TextUtils.isEmpty(table)) {
      throw new IllegalStateException("Table not specified");
    }
  }

  /**
   * Clearing the handle lets a later connectDB open it again.
   */
  public void closeDb (){
    if(mDatabase != null && mDatabase.isOpen()) {
      mDatabase.close();
      mDatabase = null;
    }
  }
}
