/*
 * Concrete ComicFavoriteRoomDatabase that Room.databaseBuilder instantiates. createOpenHelper
 * wires a RoomOpenHelper delegate that creates, drops and checks the comic_favorite schema; the
 * resulting SupportSQLiteOpenHelper opens the file named in the configuration. The invalidation
 * tracker watches that table, and clearAllTables empties it. getFavoriteDao hands out one lazily
 * created DAO per database instance.
 */
package com.sysato.comic.db.room.favorite;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class ComicFavoriteRoomDatabase_Impl extends ComicFavoriteRoomDatabase {
  private volatile ComicFavoriteDao favoriteDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 matches @Database(version = 1). The last constructor argument is the
    // identity hash that Room compares with the one stored in room_master_table when the file is
    // opened.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used when fallbackToDestructiveMigration discards the old schema, before createAllTables
        // runs again.
        _db.execSQL("DROP TABLE IF EXISTS `comic_favorite`");
      }

      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Primitive entity fields become NOT NULL columns and String fields nullable ones. The
        // same hash passed to the open helper is recorded in row 42 of room_master_table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `comic_favorite` (`id` INTEGER NOT NULL, `cover` TEXT, `name` TEXT, `actor` TEXT, `episode_count` INTEGER NOT NULL, `episode_status` INTEGER NOT NULL, `modify_statue` INTEGER NOT NULL, `new` INTEGER NOT NULL, `modify_timestamp` INTEGER NOT NULL, `update_timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"86a85e6f3ce64283752d916e6eaa6698\")");
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the handle and sets up invalidation tracking before any registered callback's
        // onOpen is called.
        ComicFavoriteRoomDatabase_Impl.this.mDatabase = _db;
        ComicFavoriteRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (ComicFavoriteRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ComicFavoriteRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ComicFavoriteRoomDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (ComicFavoriteRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ComicFavoriteRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ComicFavoriteRoomDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected schema: each Column gives its name, type, whether it is NOT NULL and its
        // primary-key position (1 for id, 0 otherwise), with no foreign keys or indices.
        final HashMap<String, TableInfo.Column> _columnsComicFavorite = new HashMap<String, TableInfo.Column>(10);
        _columnsComicFavorite.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsComicFavorite.put("cover", new TableInfo.Column("cover", "TEXT", false, 0));
        _columnsComicFavorite.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsComicFavorite.put("actor", new TableInfo.Column("actor", "TEXT", false, 0));
        _columnsComicFavorite.put("episode_count", new TableInfo.Column("episode_count", "INTEGER", true, 0));
        _columnsComicFavorite.put("episode_status", new TableInfo.Column("episode_status", "INTEGER", true, 0));
        _columnsComicFavorite.put("modify_statue", new TableInfo.Column("modify_statue", "INTEGER", true, 0));
        _columnsComicFavorite.put("new", new TableInfo.Column("new", "INTEGER", true, 0));
        _columnsComicFavorite.put("modify_timestamp", new TableInfo.Column("modify_timestamp", "INTEGER", true, 0));
        _columnsComicFavorite.put("update_timestamp", new TableInfo.Column("update_timestamp", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysComicFavorite = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesComicFavorite = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoComicFavorite = new TableInfo("comic_favorite", _columnsComicFavorite, _foreignKeysComicFavorite, _indicesComicFavorite);
        final TableInfo _existingComicFavorite = TableInfo.read(_db, "comic_favorite");
        // After a migration, any difference between the expected and the actual table info aborts
        // with an IllegalStateException that lists both.
        if (! _infoComicFavorite.equals(_existingComicFavorite)) {
          throw new IllegalStateException("Migration didn't properly handle comic_favorite(com.sysato.comic.db.room.favorite.ComicFavorite).\n"
                  + " Expected:\n" + _infoComicFavorite + "\n"
                  + " Found:\n" + _existingComicFavorite);
        }
      }
    }, "86a85e6f3ce64283752d916e6eaa6698");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Registers comic_favorite so writes to it invalidate observers of that table.
    return new InvalidationTracker(this, "comic_favorite");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `comic_favorite`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, whether or not the DELETE succeeded; the FULL checkpoint
      // writes WAL content back into the main database file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM is skipped while an outer transaction is still open, since SQLite refuses to VACUUM
      // inside a transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ComicFavoriteDao getFavoriteDao() {
    // Double-checked locking on this: the volatile field lets later callers skip the lock once the
    // DAO exists.
    if (favoriteDao != null) {
      return favoriteDao;
    } else {
      synchronized(this) {
        if(favoriteDao == null) {
          favoriteDao = new FavoriteDaoImpl(this);
        }
        return favoriteDao;
      }
    }
  }
}
