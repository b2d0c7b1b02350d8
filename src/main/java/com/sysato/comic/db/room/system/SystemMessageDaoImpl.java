/*
 * Implements SystemMessageDao on a RoomDatabase. Reads take a pooled RoomSQLiteQuery, run it
 * through database.query and copy cursor columns, found by name, into SystemMessage objects.
 * Writes reuse an adapter or a shared compiled statement created once in the constructor. Every
 * cursor, pooled query and shared statement is given back in a finally block, so a failing call
 * holds none of them.
 */
package com.sysato.comic.db.room.system;

import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Room implementation of SystemMessageDao. Each write runs between database.beginTransaction() and
 * database.setTransactionSuccessful(), with database.endTransaction() in a finally block so it
 * runs even when the write throws.
 */
public class SystemMessageDaoImpl implements SystemMessageDao {

  private final RoomDatabase database;
  private final EntityInsertionAdapter insertionAdapter;
  private final EntityDeletionOrUpdateAdapter deletionAdapter;
  private final EntityDeletionOrUpdateAdapter updateAdapter;
  private final SharedSQLiteStatement deleteByIdStatement;
  private final SharedSQLiteStatement updateIsNewStatement;

  public SystemMessageDaoImpl(RoomDatabase database) {
    this.database = database;
    // Binds all six columns in the order of the column list. With OR REPLACE, an existing id is
    // overwritten whole: inserting id 5 twice keeps only the second message.
    this.insertionAdapter = new EntityInsertionAdapter<SystemMessage>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `system_message`(`id`,`title`,`content`,`url`,`create_time`,`is_new`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, SystemMessage value) {
        stmt.bindLong(1, value.messageId);
        // A null title, content or url is bound as NULL, which these nullable columns accept.
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.content == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.content);
        }
        if (value.url == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.url);
        }
        // createTime and isNew are primitives, so they are always bound as numbers, never NULL.
        stmt.bindLong(5, value.createTime);
        stmt.bindLong(6, value.isNew);
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<SystemMessage>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `system_message` WHERE `id` = ?";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, SystemMessage value) {
        stmt.bindLong(1, value.messageId);
      }
    };
    // Placeholder 1 sets id and placeholder 7 selects the row, both from messageId. The row keeps
    // its id while every other column is overwritten with the object's values.
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<SystemMessage>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `system_message` SET `id` = ?,`title` = ?,`content` = ?,`url` = ?,`create_time` = ?,`is_new` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, SystemMessage value) {
        stmt.bindLong(1, value.messageId);
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.content == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.content);
        }
        if (value.url == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.url);
        }
        stmt.bindLong(5, value.createTime);
        stmt.bindLong(6, value.isNew);
        stmt.bindLong(7, value.messageId);
      }
    };
    // Shared DELETE that deleteById() borrows on each call.
    this.deleteByIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String query = "DELETE FROM system_message WHERE id = (?)";
        return query;
      }
    };
    // Shared UPDATE that updateIsNew() borrows; placeholder 1 is the new is_new value and
    // placeholder 2 the id.
    this.updateIsNewStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String query = "UPDATE system_message SET is_new = (?) WHERE id = (?)";
        return query;
      }
    };
  }

  @Override
  public int updateIsNew(int is_new, int id) {
    // The shared statement is taken before beginTransaction() and given back only after
    // endTransaction(), inside finally, so it is returned even when the update throws.
    final android.arch.persistence.db.SupportSQLiteStatement _stmt = updateIsNewStatement.acquire();
    database.beginTransaction();
    try {
      int _argIndex = 1;
      // Arguments are bound to the borrowed statement in SQL order: is_new first, then id.
      _stmt.bindLong(_argIndex, is_new);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, id);
      // executeUpdateDelete() counts changed rows: 1 when the id exists, otherwise 0, since id is
      // the primary key.
      final int _result = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
      updateIsNewStatement.release(_stmt);
    }
  }

  @Override
  public List<SystemMessage> getAllMessages() {
    final String _sql = "SELECT * FROM system_message";
    // There are no arguments, so the pooled query gets zero slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = database.query(_statement);
    try {
      // Column positions are looked up once by name before the loop, so the column order of SELECT
      // * does not matter; a missing column throws.
      final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("create_time");
      final int _cursorIndexOfIsNew = _cursor.getColumnIndexOrThrow("is_new");
      // Capacity comes from the row count. An empty table gives an empty list, never null.
      final List<SystemMessage> _result = new ArrayList<SystemMessage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SystemMessage _item;
        _item = new SystemMessage();
        // Nullable text columns come back as null strings; the NOT NULL numeric columns always
        // hold values.
        _item.messageId = _cursor.getInt(_cursorIndexOfMessageId);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.content = _cursor.getString(_cursorIndexOfContent);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.isNew = _cursor.getInt(_cursorIndexOfIsNew);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteById(int id) {
    // Follows the same acquire-before and release-after-endTransaction order as updateIsNew(). A
    // missing id deletes nothing and does not throw.
    final android.arch.persistence.db.SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
    database.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, id);
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByIdStatement.release(_stmt);
    }
  }

  @Override
  public void insert(SystemMessage systemMessage) {
    database.beginTransaction();
    try {
      // Runs the INSERT OR REPLACE built in the constructor inside this call's transaction.
      insertionAdapter.insert(systemMessage);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int getOldestId() {
    // Rows with equal create_time have no defined order here, so any one of them may be returned.
    final String _sql = "SELECT id FROM system_message ORDER BY create_time LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _result;
      // An empty table yields no row, so the result is 0.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SystemMessage findById(int id) {
    // Uses the same mapping as getAllMessages() but reads only the first row; id is the primary
    // key, so there is at most one.
    final String _sql = "SELECT * FROM system_message WHERE id = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("create_time");
      final int _cursorIndexOfIsNew = _cursor.getColumnIndexOrThrow("is_new");
      final SystemMessage _result;
      if(_cursor.moveToFirst()) {
        _result = new SystemMessage();
        _result.messageId = _cursor.getInt(_cursorIndexOfMessageId);
        _result.title = _cursor.getString(_cursorIndexOfTitle);
        _result.content = _cursor.getString(_cursorIndexOfContent);
        _result.url = _cursor.getString(_cursorIndexOfUrl);
        _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.isNew = _cursor.getInt(_cursorIndexOfIsNew);
      } else {
        // A missing id returns null rather than an empty message.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getMaxMessageId() {
    // An aggregate without GROUP BY returns one row, so moveToFirst() succeeds even on an empty
    // table and the value comes from column 0.
    final String _sql = "SELECT MAX(id) FROM system_message";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
