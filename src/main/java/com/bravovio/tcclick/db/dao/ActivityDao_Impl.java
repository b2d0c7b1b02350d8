/*
 * Implements ActivityDao on a RoomDatabase: it inserts one ActivityEntity, deletes rows up to an
 * id, and exposes all rows in id order as LiveData that refreshes itself. The insert adapter and
 * the delete statement are built once in the constructor and reused on every call, and each write
 * runs in its own transaction. getAll returns a ComputableLiveData whose compute queries the table
 * and registers a weak observer on the database's invalidation tracker. Later writes to
 * activities, including the ones made through this class, then trigger a fresh query.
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

import com.bravovio.tcclick.db.entity.ActivityEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ActivityDao_Impl implements ActivityDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfActivityEntity;

  private final SharedSQLiteStatement __deleteStatement;

  public ActivityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // nullif(?, 0) turns a rowId of 0 into NULL, so SQLite assigns the next AUTOINCREMENT id (for
    // example 1 on an empty table). Any other rowId is inserted as given, and an id that already
    // exists aborts the insert with a constraint error.
    this.__insertionAdapterOfActivityEntity = new EntityInsertionAdapter<ActivityEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `activities`(`id`,`activity`,`start_at`,`end_at`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ActivityEntity value) {
        stmt.bindLong(1, value.rowId);
        // A null activity is bound as SQL NULL, which the nullable column accepts. rowId, startAt
        // and endAt are always bound as longs.
        if (value.activity == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.activity);
        }
        stmt.bindLong(3, value.startAt);
        stmt.bindLong(4, value.endAt);
      }
    };
    // One compiled DELETE is kept, and deleteUpTo lends it out and returns it through acquire and
    // release so it can be reused.
    this.__deleteStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM activities WHERE id <= ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(ActivityEntity record) {
    // endTransaction() sits in finally, so it runs even when the insert throws.
    // setTransactionSuccessful() is reached only when the insert succeeds.
    __db.beginTransaction();
    try {
      __insertionAdapterOfActivityEntity.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteUpTo(int maxId) {
    // Deletes every row whose id is at or below maxId. With ids 3, 5 and 8 and maxId 5, only 8
    // remains; a maxId below the smallest id deletes nothing.
    final SupportSQLiteStatement _stmt = __deleteStatement.acquire();
    __db.beginTransaction();
    try {
      _stmt.bindLong(1, maxId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends, so it goes back for reuse whether
      // the delete succeeded or threw.
      __deleteStatement.release(_stmt);
    }
  }

  @Override
  public LiveData<List<ActivityEntity>> getAll() {
    final String _sql = "SELECT * FROM activities order by id";
    // The query takes no arguments, hence 0 bind slots. The statement is kept for the life of the
    // LiveData and released only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<ActivityEntity>>() {
      private Observer _observer;

      @Override
      protected List<ActivityEntity> compute() {
        // The observer is made and registered only on the first computation. Every change to
        // activities after that calls invalidate().
        if (_observer == null) {
          _observer = new Observer("activities") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Each compute runs a fresh query, and an empty table yields an empty list rather than
        // null.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfRowId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfActivity = _cursor.getColumnIndexOrThrow("activity");
          final int _cursorIndexOfStartAt = _cursor.getColumnIndexOrThrow("start_at");
          final int _cursorIndexOfEndAt = _cursor.getColumnIndexOrThrow("end_at");
          final List<ActivityEntity> _result = new ArrayList<ActivityEntity>(_cursor.getCount());
          // Column indices are looked up by name once per query. Each row becomes a new
          // ActivityEntity, appended in the ascending id order set by the query.
          while(_cursor.moveToNext()) {
            final ActivityEntity _item;
            _item = new ActivityEntity();
            _item.rowId = _cursor.getInt(_cursorIndexOfRowId);
            _item.activity = _cursor.getString(_cursorIndexOfActivity);
            _item.startAt = _cursor.getInt(_cursorIndexOfStartAt);
            _item.endAt = _cursor.getInt(_cursorIndexOfEndAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the query statement to Room once the LiveData object is garbage collected.
        _statement.release();
      }
    }.getLiveData();
  }
}
