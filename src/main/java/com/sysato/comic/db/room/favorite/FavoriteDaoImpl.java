/*
 * Gives a Room database read and write access to the comic_favorite table through the
 * ComicFavoriteDao interface. The constructor builds the insert, update and delete adapters and
 * the shared update and delete statements once and keeps them in final fields. Each write method
 * runs inside a transaction on the same database. Each read method acquires a pooled query, maps
 * the cursor rows into ComicFavorite objects or Integer ids, and closes the cursor and releases
 * the query in a finally block. The modify_statue column acts as a flag: updateModifyStatus sets
 * it to -1 and stamps modify_timestamp, and the finder methods select rows by that flag or by the
 * timestamp.
 */
package com.sysato.comic.db.room.favorite;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDaoImpl implements ComicFavoriteDao {
  /**
   * Every query and transaction in this class runs on this database, and every adapter and shared
   * statement is bound to it in the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR REPLACE, so inserting a favorite whose id already exists overwrites the whole
   * stored row instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfComicFavorite;

  /**
   * Binds only the id, so the other fields of the object passed for deletion have no effect on
   * which row is removed.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfComicFavorite;

  /**
   * Binds all ten columns and then the id a second time for the WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfComicFavorite;

  /**
   * A shared statement is reused across calls, so each use must acquire it and release it again
   * when finished.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkModified;

  private final SharedSQLiteStatement __preparedStmtOfMarkAllModified;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public FavoriteDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfComicFavorite = new EntityInsertionAdapter<ComicFavorite>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indices 1 to 10 used in bind below, so adding a
        // column means changing both together.
        return "INSERT OR REPLACE INTO `comic_favorite`(`id`,`cover`,`name`,`actor`,`episode_count`,`episode_status`,`modify_statue`,`new`,`modify_timestamp`,`update_timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ComicFavorite value) {
        stmt.bindLong(1, value.id);
        // A null string field is bound with bindNull so that the column stores SQL NULL;
        // getIdsWithoutName depends on NULL names.
        if (value.cover == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.cover);
        }
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        if (value.actor == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.actor);
        }
        stmt.bindLong(5, value.episodeCount);
        stmt.bindLong(6, value.episodeStatus);
        stmt.bindLong(7, value.modifyStatue);
        // The isNew field is stored in the column named `new`.
        stmt.bindLong(8, value.isNew);
        stmt.bindLong(9, value.modifyTimestamp);
        stmt.bindLong(10, value.updateTimestamp);
      }
    };
    this.__deletionAdapterOfComicFavorite = new EntityDeletionOrUpdateAdapter<ComicFavorite>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `comic_favorite` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ComicFavorite value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfComicFavorite = new EntityDeletionOrUpdateAdapter<ComicFavorite>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT stops the statement on a constraint conflict, and the transaction in
        // update or updateAll is then not marked successful.
        return "UPDATE OR ABORT `comic_favorite` SET `id` = ?,`cover` = ?,`name` = ?,`actor` = ?,`episode_count` = ?,`episode_status` = ?,`modify_statue` = ?,`new` = ?,`modify_timestamp` = ?,`update_timestamp` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ComicFavorite value) {
        stmt.bindLong(1, value.id);
        if (value.cover == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.cover);
        }
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        if (value.actor == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.actor);
        }
        stmt.bindLong(5, value.episodeCount);
        stmt.bindLong(6, value.episodeStatus);
        stmt.bindLong(7, value.modifyStatue);
        stmt.bindLong(8, value.isNew);
        stmt.bindLong(9, value.modifyTimestamp);
        stmt.bindLong(10, value.updateTimestamp);
        // The eleventh placeholder is the WHERE id, which is the same value as the first
        // placeholder, so the key is rewritten with itself and never changes; if no stored row has
        // that id, nothing is updated.
        stmt.bindLong(11, value.id);
      }
    };
    this.__preparedStmtOfMarkModified = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Marks one row by setting modify_statue to -1 and stamping modify_timestamp with the time
        // passed to updateModifyStatus.
        final String _query = "UPDATE comic_favorite SET modify_statue = -1, modify_timestamp = (?) WHERE id = (?)";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAllModified = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Like the statement above but with no WHERE clause, so it marks every row in the table.
        final String _query = "UPDATE comic_favorite SET modify_statue = -1, modify_timestamp = (?)";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM comic_favorite";
        return _query;
      }
    };
  }

  @Override
  public int findUnmodifiedId(int id) {
    // Returns the id only when the row exists and its modify_statue is 0; for example, a row with
    // id 5 and modify_statue -1 gives 0. A stored id of 0 gives the same result as no match.
    final String _sql = "SELECT id FROM comic_favorite WHERE id = (?) AND modify_statue = 0";
    // The second argument is the number of placeholders; the query is taken from a pool and must
    // be released in the finally block and not used after that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool, on both the normal path and
      // the exception path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Integer> getIdsWithoutName() {
    // Finds rows whose name is still NULL, such as favorites stored with an id but no details yet.
    final String _sql = "SELECT id FROM comic_favorite WHERE name IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // The cursor count is only used as the starting capacity; the loop below adds the rows.
      final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Integer _item;
        // A NULL id becomes a null element, so the returned list can hold nulls.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getInt(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Integer> getAllIds() {
    final String _sql = "SELECT id FROM comic_favorite";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // No ORDER BY is used, so the order of the ids is not fixed by this query.
        _result.add(_cursor.getInt(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ComicFavorite> getFavoritesModifiedSince(long time) {
    // The comparison includes the boundary: with time 1000, a row whose modify_timestamp is 1000
    // is returned.
    final String _sql = "SELECT * FROM comic_favorite WHERE modify_timestamp >= (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once before the loop; getColumnIndexOrThrow throws
      // IllegalArgumentException if a column is missing from the result.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow("cover");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfActor = _cursor.getColumnIndexOrThrow("actor");
      final int _cursorIndexOfEpisodeCount = _cursor.getColumnIndexOrThrow("episode_count");
      final int _cursorIndexOfEpisodeStatus = _cursor.getColumnIndexOrThrow("episode_status");
      final int _cursorIndexOfModifyStatus = _cursor.getColumnIndexOrThrow("modify_statue");
      final int _cursorIndexOfIsNew = _cursor.getColumnIndexOrThrow("new");
      final int _cursorIndexOfModifyTimestamp = _cursor.getColumnIndexOrThrow("modify_timestamp");
      final int _cursorIndexOfUpdateTimestamp = _cursor.getColumnIndexOrThrow("update_timestamp");
      final List<ComicFavorite> _result = new ArrayList<ComicFavorite>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ComicFavorite _item;
        _item = new ComicFavorite();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        // getString gives null for NULL columns, so cover, name and actor can come back as null.
        _item.cover = _cursor.getString(_cursorIndexOfCover);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.actor = _cursor.getString(_cursorIndexOfActor);
        _item.episodeCount = _cursor.getInt(_cursorIndexOfEpisodeCount);
        _item.episodeStatus = _cursor.getInt(_cursorIndexOfEpisodeStatus);
        _item.modifyStatue = _cursor.getInt(_cursorIndexOfModifyStatus);
        _item.isNew = _cursor.getInt(_cursorIndexOfIsNew);
        _item.modifyTimestamp = _cursor.getLong(_cursorIndexOfModifyTimestamp);
        _item.updateTimestamp = _cursor.getLong(_cursorIndexOfUpdateTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateModifyStatus(long time, int id) {
    // The statement is acquired before the transaction and released only after endTransaction, so
    // no other caller uses it while it is bound.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkModified.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, time);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, id);
      // If no row has this id, execute changes nothing and no error is raised.
      _stmt.execute();
      // This line is reached only when execute did not throw; otherwise endTransaction rolls the
      // change back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkModified.release(_stmt);
    }
  }

  @Override
  public void insert(ComicFavorite data) {
    __db.beginTransaction();
    try {
      // Because of INSERT OR REPLACE, this also works as an upsert for a favorite that already
      // exists.
      __insertionAdapterOfComicFavorite.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(List<ComicFavorite> data) {
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so if any row throws, endTransaction rolls
      // back every row of this call.
      __insertionAdapterOfComicFavorite.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ComicFavorite> getAllFavorites() {
    // Favorites come back with the highest update_timestamp first.
    final String _sql = "SELECT * FROM comic_favorite ORDER BY update_timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow("cover");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfActor = _cursor.getColumnIndexOrThrow("actor");
      final int _cursorIndexOfEpisodeCount = _cursor.getColumnIndexOrThrow("episode_count");
      final int _cursorIndexOfEpisodeStatus = _cursor.getColumnIndexOrThrow("episode_status");
      final int _cursorIndexOfModifyStatus = _cursor.getColumnIndexOrThrow("modify_statue");
      final int _cursorIndexOfIsNew = _cursor.getColumnIndexOrThrow("new");
      final int _cursorIndexOfModifyTimestamp = _cursor.getColumnIndexOrThrow("modify_timestamp");
      final int _cursorIndexOfUpdateTimestamp = _cursor.getColumnIndexOrThrow("update_timestamp");
      final List<ComicFavorite> _result = new ArrayList<ComicFavorite>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ComicFavorite _item;
        _item = new ComicFavorite();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.cover = _cursor.getString(_cursorIndexOfCover);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.actor = _cursor.getString(_cursorIndexOfActor);
        _item.episodeCount = _cursor.getInt(_cursorIndexOfEpisodeCount);
        _item.episodeStatus = _cursor.getInt(_cursorIndexOfEpisodeStatus);
        _item.modifyStatue = _cursor.getInt(_cursorIndexOfModifyStatus);
        _item.isNew = _cursor.getInt(_cursorIndexOfIsNew);
        _item.modifyTimestamp = _cursor.getLong(_cursorIndexOfModifyTimestamp);
        _item.updateTimestamp = _cursor.getLong(_cursorIndexOfUpdateTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Integer> getIdsByModifyStatus(int status) {
    // Passing -1, for example, returns the ids of rows marked by updateModifyStatus.
    final String _sql = "SELECT id FROM comic_favorite WHERE modify_statue = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, status);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Integer _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getInt(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(ComicFavorite data) {
    __db.beginTransaction();
    try {
      // handle returns the number of rows it changed, but this method discards that count, so
      // callers cannot tell whether the id existed.
      __updateAdapterOfComicFavorite.handle(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(List<ComicFavorite> data) {
    __db.beginTransaction();
    try {
      // Each element is deleted by its id, and ids that are not stored are skipped without an
      // error; all deletions commit or roll back together.
      __deletionAdapterOfComicFavorite.handleMultiple(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int countNew() {
    // Counts only rows whose new column is exactly 1; any other value is not counted.
    final String _sql = "SELECT COUNT(*) FROM comic_favorite WHERE new = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) always yields one row, so the 0 branch is reached only if the cursor is empty.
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
  public ComicFavorite getFavorite(int id) {
    // Returns null when no row has this id; if more than one row matches, only the first is read.
    final String _sql = "SELECT * FROM comic_favorite WHERE id = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow("cover");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfActor = _cursor.getColumnIndexOrThrow("actor");
      final int _cursorIndexOfEpisodeCount = _cursor.getColumnIndexOrThrow("episode_count");
      final int _cursorIndexOfEpisodeStatus = _cursor.getColumnIndexOrThrow("episode_status");
      final int _cursorIndexOfModifyStatus = _cursor.getColumnIndexOrThrow("modify_statue");
      final int _cursorIndexOfIsNew = _cursor.getColumnIndexOrThrow("new");
      final int _cursorIndexOfModifyTimestamp = _cursor.getColumnIndexOrThrow("modify_timestamp");
      final int _cursorIndexOfUpdateTimestamp = _cursor.getColumnIndexOrThrow("update_timestamp");
      final ComicFavorite _result;
      // The column lookups above run even when there is no row, so a missing column throws before
      // the null result is returned.
      if(_cursor.moveToFirst()) {
        _result = new ComicFavorite();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.cover = _cursor.getString(_cursorIndexOfCover);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.actor = _cursor.getString(_cursorIndexOfActor);
        _result.episodeCount = _cursor.getInt(_cursorIndexOfEpisodeCount);
        _result.episodeStatus = _cursor.getInt(_cursorIndexOfEpisodeStatus);
        _result.modifyStatue = _cursor.getInt(_cursorIndexOfModifyStatus);
        _result.isNew = _cursor.getInt(_cursorIndexOfIsNew);
        _result.modifyTimestamp = _cursor.getLong(_cursorIndexOfModifyTimestamp);
        _result.updateTimestamp = _cursor.getLong(_cursorIndexOfUpdateTimestamp);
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
  public void updateAll(List<ComicFavorite> data) {
    __db.beginTransaction();
    try {
      // All updates run in one transaction, so an abort on any element undoes the earlier ones in
      // the list.
      __updateAdapterOfComicFavorite.handleMultiple(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    // Deletes every row in the table inside a transaction and releases the shared statement
    // afterwards, in the same order of steps as updateModifyStatus.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.execute();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }
}
