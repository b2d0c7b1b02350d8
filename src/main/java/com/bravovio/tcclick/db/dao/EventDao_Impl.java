/*
 * Implements EventDao on a RoomDatabase: it deletes events up to a given id and exposes all events
 * in id order as LiveData that re-queries when the table changes. The constructor prepares an
 * insert adapter for EventEntity and a reusable delete statement. getAll's ComputableLiveData
 * registers a weak observer for events on its first compute. From then on, every compute maps each
 * cursor row into a new EventEntity.
 */
package com.bravovio.tcclick.db.dao;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker.Observer;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.bravovio.tcclick.db.entity.EventEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class EventDao_Impl implements EventDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfEventEntity;

  private final SharedSQLiteStatement __deleteStatement;

  public EventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // As in the activities DAO, nullif(?, 0) maps a rowId of 0 to NULL so SQLite picks the id. A
    // non-zero rowId that already exists aborts with a constraint error.
    this.__insertionAdapterOfEventEntity = new EntityInsertionAdapter<EventEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `events`(`id`,`name`,`param`,`value`,`version`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventEntity value) {
        stmt.bindLong(1, value.rowId);
        // Each of the four text fields is bound as SQL NULL when its Java field is null, matching
        // the nullable TEXT columns. created_at is NOT NULL and is always bound as a long.
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.param == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.param);
        }
        if (value.value == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.value);
        }
        if (value.version == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.version);
        }
        stmt.bindLong(6, value.createdAt);
      }
    };
    // Compiled once and lent out for each call through acquire and release.
    this.__deleteStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM events WHERE id <= ?";
        return _query;
      }
    };
  }

  @Override
  public void deleteUpTo(int maxId) {
    // Removes every row whose id is at or below maxId. With ids 1, 2 and 7 and maxId 2, only 7
    // remains.
    final SupportSQLiteStatement _stmt = __deleteStatement.acquire();
    __db.beginTransaction();
    try {
      _stmt.bindLong(1, maxId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction() runs even if the delete throws. setTransactionSuccessful() is skipped on failure.
      __db.endTransaction();
      // Released after endTransaction, so the shared statement goes back for reuse on success and
      // on failure.
      __deleteStatement.release(_stmt);
    }
  }

  @Override
  public LiveData<List<EventEntity>> getAll() {
    final String _sql = "SELECT * FROM events order by id";
    // No bind arguments, so 0 slots. The statement lives as long as the LiveData and is released
    // in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<EventEntity>>() {
      private Observer _observer;

      @Override
      protected List<EventEntity> compute() {
        // Registered once, on the first computation. After that, any change to events calls invalidate().
        if (_observer == null) {
          _observer = new Observer("events") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Every compute runs a fresh query, so the list reflects the table at that moment. An
        // empty table gives an empty list.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Indices are resolved by name once per query. getColumnIndexOrThrow throws if the
          // events table lacks any of these columns.
          final int _cursorIndexOfRowId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfParam = _cursor.getColumnIndexOrThrow("param");
          final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
          final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
          final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
          final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
          // Rows arrive in ascending id order from the query and are appended in that order.
          while(_cursor.moveToNext()) {
            final EventEntity _item;
            _item = new EventEntity();
            _item.rowId = _cursor.getInt(_cursorIndexOfRowId);
            _item.name = _cursor.getString(_cursorIndexOfName);
            _item.param = _cursor.getString(_cursorIndexOfParam);
            _item.value = _cursor.getString(_cursorIndexOfValue);
            _item.version = _cursor.getString(_cursorIndexOfVersion);
            _item.createdAt = _cursor.getInt(_cursorIndexOfCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the query statement to Room once the LiveData object is collected.
        _statement.release();
      }
    }.getLiveData();
  }
}
