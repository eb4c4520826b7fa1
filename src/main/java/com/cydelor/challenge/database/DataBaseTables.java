/*
 * Describes the database schema as data: a version constant and inner classes marked @Table whose
 * String constants are column names, each marked @Column with its SQL type, key and since value.
 * The constructor only passes the file name and version to DefaultOpenHelper; nothing in this
 * class builds SQL itself. DBHelper opens the database through an anonymous subclass that adds its
 * index statements after the base create and upgrade handling. The since values, on tables and
 * columns alike, run from the default 1 up to SCHEMA_VERSION.
 */
package com.cydelor.challenge.database;

import android.content.Context;

/**
 * 创建数据库表和字段
 */

public class DataBaseTables extends DefaultOpenHelper {
  /**
   * Handed to DefaultOpenHelper as the database version; it equals the highest since value used in
   * this file, 13, found on the last three ChatMessageHistory columns.
   */
  private static final int SCHEMA_VERSION = 13;

  /**
   * Protected, so outside this package it is reached only through a subclass, as with DBHelper's
   * anonymous one; dbname is the full file name, such as challenge.db.
   */
  protected DataBaseTables(Context context, String dbname) {
    super(context, dbname, SCHEMA_VERSION);
  }

  /**
   * 消息记录表
   */
  @Table
  public class ChatMessageHistory{
    @Column(type=Column.FieldType.INTEGER, primaryKey=true)
    public static final String ID = "_id";

    @Column(type=Column.FieldType.TEXT)
    public static final String CHAT_ID = "chat_id";

    @Column(since = 3, type=Column.FieldType.TEXT)
    public static final String MEG_ID = "msgId";

    @Column(type=Column.FieldType.TEXT)
    public static final String FROM_UID = "fuid";

    @Column(type=Column.FieldType.TEXT)
    public static final String TO_UID = "tuid";

    @Column(type=Column.FieldType.TEXT)
    public static final String MSG = "msg";

    @Column(type=Column.FieldType.INTEGER)
    public static final String CREATE_TIME = "createTime";

    @Column(type=Column.FieldType.TEXT)
    public static final String BIG_PHOTO = "bigPhoto";

    @Column(type=Column.FieldType.INTEGER)
    public static final String IS_READ = "isRead";

    @Column(type=Column.FieldType.INTEGER)
    public static final String SEND_TYPE = "sendType";

    @Column(type=Column.FieldType.INTEGER)
    public static final String MSG_TYPE = "msgType";

    @Column(since = 4, type=Column.FieldType.TEXT)
    public static final String TRANSLATE = "translate";

    @Column(since = 8, type=Column.FieldType.INTEGER)
    public static final String IMAGE_WIDTH = "imageWidth";

    @Column(since = 8, type=Column.FieldType.INTEGER)
    public static final String IMAGE_HEIGHT = "imageHeight";

    public static final String IMAGE_URL = "imageUrl";

    @Column(since = 10, type=Column.FieldType.INTEGER)
    public static final String HAS_SENSITIVE_WORDS = "hasSensitiveWords";

    @Column(since = 13, type=Column.FieldType.INTEGER)
    // 消息是否被删除的标记
    public static final String IS_DELETE = "is_delete";

    @Column(since = 13, type=Column.FieldType.TEXT)
    // 消息json字符串，保存各种消息类型的数据
    public static final String MSG_BODY = "msg_body";

    @Column(since = 13, type=Column.FieldType.TEXT)
    // IM消息id
    public static final String TIM_MSG_ID = "timMsgId";
  }

  /**
   * 用户信息(好友列表)
   */
  @Table(since = 4)
  public class FriendList {
    /**
     * Text primary key, so user_id values are distinct within this table; onDBCreate also indexes
     * a user_id column on friendlists.
     */
    @Column(primaryKey = true, type=Column.FieldType.TEXT)
    public static final String USER_ID = "user_id";

    /**
     * 详细的数据存储为json字符串
     */
    @Column(type=Column.FieldType.TEXT)
    public static final String INFO_JSON = "user_info_json";

    /**
     * Its since of 5 is one above the table's own since of 4.
     */
    @Column(since = 5, type=Column.FieldType.INTEGER)
    public static final String USER_GROUP = "user_group";
  }

  /**
   * Shares the _id, user_id, unique_id, friend_id, time and state columns with VoiceCallsInvite,
   * with game fields in place of a call body.
   */
  @Table(since = 5)
  public class GameInvite {
    @Column(primaryKey = true, type = Column.FieldType.INTEGER)
    public static final String ID = "_id";

    @Column(type = Column.FieldType.TEXT)
    public static final String USER_ID = "user_id";

    @Column(type = Column.FieldType.TEXT)
    public static final String UNIQUE_ID = "unique_id";

    @Column(type = Column.FieldType.TEXT)
    public static final String FRIEND_ID = "friend_id";

    @Column(type = Column.FieldType.TEXT)
    public static final String GAME_ID = "game_id";

    @Column(type = Column.FieldType.TEXT)
    public static final String GAME_NAME = "game_name";

    @Column(type = Column.FieldType.INTEGER)
    public static final String INVITE_TIME = "invite_time";

    @Column(type = Column.FieldType.INTEGER)
    public static final String EXPIRED_TIME = "expired_time";

    @Column(type = Column.FieldType.INTEGER)
    public static final String STATE = "state";

    @Column(since = 7, type = Column.FieldType.TEXT)
    // 游戏邀请房间ID
    public static final String ROOM_ID = "room_id";

  }

  @Table(since = 7)
  public class VoiceCallsInvite {
    @Column(primaryKey = true, type = Column.FieldType.INTEGER)
    public static final String ID = "_id";

    @Column(type = Column.FieldType.TEXT)
    public static final String USER_ID = "user_id";

    @Column(type = Column.FieldType.TEXT)
    public static final String UNIQUE_ID = "unique_id";

    @Column(type = Column.FieldType.TEXT)
    public static final String FRIEND_ID = "friend_id";

    @Column(type = Column.FieldType.TEXT)
    public static final String VOICE_CALLS_BODY = "voice_calls_body";

    /**
     * Its since of 7 equals the table's own, while the other columns here keep the default 1.
     */
    @Column(since = 7, type = Column.FieldType.TEXT)
    public static final String ROOM_ID = "room_id";

    @Column(type = Column.FieldType.INTEGER)
    public static final String INVITE_TIME = "invite_time";

    @Column(type = Column.FieldType.INTEGER)
    public static final String EXPIRED_TIME = "expired_time";

    @Column(type = Column.FieldType.INTEGER)
    public static final String STATE = "state";

  }

  @Table(since = 9)
  public class UserEvent {
    /**
     * Integer _id primary key, as in ChatMessageHistory, GameInvite and VoiceCallsInvite.
     */
    @Column(primaryKey = true, type = Column.FieldType.INTEGER)
    public static final String ID = "_id";

    @Column(type = Column.FieldType.TEXT)
    public static final String USER_ID = "user_id";

    @Column(type = Column.FieldType.TEXT)
    public static final String EVENT_TYPE = "event_type";

    @Column(type = Column.FieldType.INTEGER)
    public static final String EVENT_TIME = "event_time";
  }

  // 通知栏消息记录
  @Table(since = 11)
  public class NotifyMessageHistory {
    /**
     * Keyed by the text msgId, the same column name onDBCreate indexes on notifymessagehistories,
     * so each message id has at most one row.
     */
    @Column(primaryKey = true, type = Column.FieldType.TEXT)
    public static final String MEG_ID = "msgId";

    @Column(type = Column.FieldType.INTEGER)
    public static final String CREATE_TIME = "createTime";
  }
}
