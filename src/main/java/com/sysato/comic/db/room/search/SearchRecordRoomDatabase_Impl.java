/*
 * Concrete Room database for search_record. createOpenHelper() wires a RoomOpenHelper delegate
 * that creates, drops, checks and opens the single table, then asks the configured factory for the
 * SupportSQLiteOpenHelper that Room uses. The delegate's onOpen() stores the database and starts
 * the invalidation tracker, which watches the table named in createInvalidationTracker().
 * searchRecordDao() lazily builds one SearchRecordDaoImpl bound to this database and reuses it
 * afterwards.
 */
package com.sysato.comic.db.room.search;

import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Room implementation of SearchRecordRoomDatabase. The table created in createAllTables() and
 * the one expected in validateMigration() must both describe the SearchRecord entity, or opening
 * the file fails.
 */
public class SearchRecordRoomDatabase_Impl extends SearchRecordRoomDatabase {

  private volatile SearchRecordDao searchRecordDao;

  @Override
  protected android.arch.persistence.db.SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 equals the @Database version, and the hash string passed after the
    // delegate must equal the one createAllTables() writes into room_master_table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      // Drops all tables
      @Override
      public void dropAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Drops only search_record; room_master_table stays, and createAllTables() overwrites its
        // hash row.
        _db.execSQL("DROP TABLE IF EXISTS `search_record`");
      }

      // Creates the tables and stores the schema identity hash
      @Override
      public void createAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // key_word is TEXT NOT NULL and the primary key, and timestamp is INTEGER NOT NULL. IF NOT
        // EXISTS keeps an existing table and its rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `search_record` (`key_word` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`key_word`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps exactly one hash row under the fixed id, so running this again
        // adds no rows.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a8230d4da4d34aa6eb3bdfed65b2dd6d\")");
      }

      // Keeps the opened database, starts invalidation tracking and notifies the callbacks
      @Override
      public void onOpen(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // The database is stored first, so the tracker setup and callbacks that follow run against
        // an instance this class already holds.
        SearchRecordRoomDatabase_Impl.this.mDatabase = _db;
        SearchRecordRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (SearchRecordRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = SearchRecordRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            SearchRecordRoomDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Notifies the callbacks
      @Override
      protected void onCreate(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        if (SearchRecordRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = SearchRecordRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            SearchRecordRoomDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Checks that the table on disk matches the entity
      @Override
      protected void validateMigration(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Each Column holds name, type, not-null flag and primary key position, 0 meaning not part
        // of the key. These must mirror the CREATE TABLE in createAllTables().
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsSearchRecord = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(2);
        // key_word: TEXT, not null, primary key position 1, matching PRIMARY KEY(`key_word`).
        _columnsSearchRecord.put("key_word", new android.arch.persistence.room.util.TableInfo.Column("key_word", "TEXT", true, 1));
        _columnsSearchRecord.put("timestamp", new android.arch.persistence.room.util.TableInfo.Column("timestamp", "INTEGER", true, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysSearchRecord = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesSearchRecord = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoSearchRecord = new android.arch.persistence.room.util.TableInfo("search_record", _columnsSearchRecord, _foreignKeysSearchRecord, _indicesSearchRecord);
        // Reads the schema SQLite reports for search_record. Any difference in columns, foreign
        // keys or indices makes equals() false, and opening throws.
        final android.arch.persistence.room.util.TableInfo _existingSearchRecord = android.arch.persistence.room.util.TableInfo.read(_db, "search_record");
        if (!_infoSearchRecord.equals(_existingSearchRecord)) {
          throw new IllegalStateException("Migration didn't properly handle search_record(com.sysato.comic.db.room.search.SearchRecord).\n"
                  + " Expected:\n" + _infoSearchRecord + "\n"
                  + " Found:\n" + _existingSearchRecord);
        }
      }
    }, "a8230d4da4d34aa6eb3bdfed65b2dd6d");
    // The helper gets the configured file name and the RoomOpenHelper as its callback, so create,
    // upgrade and open events reach the delegate above.
    final android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final android.arch.persistence.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Rejects calls from the main thread unless the builder allowed main-thread queries, as
    // SearchRecordRoomDatabase does.
    super.assertNotMainThread();
    final android.arch.persistence.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `search_record`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint writes the emptied table back into the main file before VACUUM
      // compacts it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when clearAllTables() was called
      // within an outer transaction that is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers registered for search_record are notified when that table changes.
    return new InvalidationTracker(this, "search_record");
  }

  @Override
  public SearchRecordDao searchRecordDao() {
    // The volatile field lets later calls return without locking. The second null check under the
    // lock stops two threads from each building a DAO.
    if (searchRecordDao != null) {
      return searchRecordDao;
    } else {
      synchronized(this) {
        if(searchRecordDao == null) {
          searchRecordDao = new SearchRecordDaoImpl(this);
        }
        return searchRecordDao;
      }
    }
  }
}
