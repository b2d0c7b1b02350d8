/*
 * Implements SearchRecordDao against a RoomDatabase. Reads take a pooled RoomSQLiteQuery, run it
 * through database.query and map the cursor by column name. Writes go through adapters or a shared
 * statement built once in the constructor. Reads and writes both release their cursor, query or
 * statement in finally blocks, so each call leaves nothing held.
 */
package com.sysato.comic.db.room.search;

import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

/**
 * Room implementation of SearchRecordDao. Each write runs between database.beginTransaction() and
 * database.setTransactionSuccessful(), with database.endTransaction() in a finally block so it
 * runs even when the write throws.
 */
public class SearchRecordDaoImpl implements SearchRecordDao {

  private final RoomDatabase database;
  private final EntityInsertionAdapter insertionAdapter;
  private final EntityDeletionOrUpdateAdapter deletionAdapter;
  private final EntityDeletionOrUpdateAdapter updateAdapter;
  private final SharedSQLiteStatement deleteAllStatement;

  public SearchRecordDaoImpl(RoomDatabase database) {
    this.database = database;
    // Binds keyWord, then timestamp, to the two placeholders in column order. With OR REPLACE,
    // inserting a keyword already stored replaces that row: inserting ("cat", 100) and then
    // ("cat", 200) leaves one row with timestamp 200.
    this.insertionAdapter = new EntityInsertionAdapter<SearchRecord>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `search_record`(`key_word`,`timestamp`) VALUES (?,?)";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, SearchRecord value) {
        // A null keyWord is bound as NULL, which the NOT NULL key column in the schema rejects, so
        // callers must set keyWord.
        if (value.keyWord == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.keyWord);
        }
        stmt.bindLong(2, value.timestamp);
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<SearchRecord>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `search_record` WHERE `key_word` = ?";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, SearchRecord value) {
        if (value.keyWord == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.keyWord);
        }
      }
    };
    // The key is bound twice, at placeholder 1 for SET and 3 for WHERE. The row whose key_word
    // equals record.keyWord keeps its key and gets the new timestamp; if no row has that keyword,
    // nothing changes.
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<SearchRecord>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `search_record` SET `key_word` = ?,`timestamp` = ? WHERE `key_word` = ?";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, SearchRecord value) {
        if (value.keyWord == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.keyWord);
        }
        stmt.bindLong(2, value.timestamp);
        if (value.keyWord == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.keyWord);
        }
      }
    };
    // Holds one compiled DELETE that deleteAll() borrows and returns on each call.
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String query = "DELETE FROM search_record";
        return query;
      }
    };
  }

  @Override
  public SearchRecord findByKeyWord(String key_word) {
    final String _sql = "SELECT * FROM search_record WHERE key_word = (?)";
    // Takes a pooled query with one argument slot, which must be released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument is compared with NULL, which never equals anything in SQL, so the lookup
    // then returns null.
    if (key_word == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key_word);
    }
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfKeyWord = _cursor.getColumnIndexOrThrow("key_word");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final SearchRecord _result;
      // key_word is the primary key, so at most one row comes back; no row gives null rather than
      // an empty record.
      if(_cursor.moveToFirst()) {
        _result = new SearchRecord();
        _result.keyWord = _cursor.getString(_cursorIndexOfKeyWord);
        _result.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(SearchRecord record) {
    // If the adapter throws, setTransactionSuccessful() is skipped but endTransaction() still runs
    // from the finally block.
    database.beginTransaction();
    try {
      insertionAdapter.insert(record);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public String[] getAllKeyWords() {
    final String _sql = "SELECT key_word FROM search_record";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = database.query(_statement);
    try {
      // The array is sized from the row count before reading, so an empty table gives a
      // zero-length array. Row order is whatever SQLite returns, since the query has no ORDER BY.
      final String[] _result = new String[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final String _item;
        // Column 0 is key_word, the only column selected.
        _item = _cursor.getString(0);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is taken before beginTransaction() and given back only after
    // endTransaction(), inside finally, so it is returned even when the delete throws.
    final android.arch.persistence.db.SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public void update(SearchRecord record) {
    // A constraint failure in UPDATE OR ABORT throws before setTransactionSuccessful(), so
    // endTransaction() rolls the change back.
    database.beginTransaction();
    try {
      updateAdapter.handle(record);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }
}
