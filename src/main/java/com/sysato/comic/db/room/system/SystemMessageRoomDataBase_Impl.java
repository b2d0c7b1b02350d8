/*
 * Concrete Room database for system_message. createOpenHelper() gives a RoomOpenHelper a delegate
 * that creates, drops, validates and opens the table, and the configured factory turns that into
 * the SupportSQLiteOpenHelper Room uses. onOpen() keeps the opened database and starts change
 * tracking for system_message, which createInvalidationTracker() names. clearAllTables() empties
 * the table and compacts the file, and systemMessageDao() builds one SystemMessageDaoImpl on first
 * use and returns it afterwards.
 */
package com.sysato.comic.db.room.system;

import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Room implementation of SystemMessageRoomDataBase. The table created in createAllTables() and
 * the one expected in validateMigration() must both describe the SystemMessage entity, or opening
 * the file fails.
 */
public class SystemMessageRoomDataBase_Impl extends SystemMessageRoomDataBase {

  private volatile SystemMessageDao systemMessageDao;

  @Override
  protected android.arch.persistence.db.SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 equals the @Database version, and the hash string passed after the
    // delegate must equal the one createAllTables() writes into room_master_table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      // Drops all tables
      @Override
      public void dropAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Only system_message is dropped; the hash row in room_master_table is rewritten when
        // createAllTables() runs.
        _db.execSQL("DROP TABLE IF EXISTS `system_message`");
      }

      // Creates the tables and stores the schema identity hash
      @Override
      public void createAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // id is the INTEGER NOT NULL primary key, title, content and url are nullable TEXT, and
        // create_time and is_new are INTEGER NOT NULL, matching the entity's primitive and String
        // fields.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `system_message` (`id` INTEGER NOT NULL, `title` TEXT, `content` TEXT, `url` TEXT, `create_time` INTEGER NOT NULL, `is_new` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash row is written with INSERT OR REPLACE under a fixed id, so repeated runs leave
        // a single row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"631cf4711a607abf05249ce11eddda16\")");
      }

      // Keeps the opened database, starts invalidation tracking and notifies the callbacks
      @Override
      public void onOpen(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Storing the database before tracker setup and callbacks means both see an instance this
        // class already holds.
        SystemMessageRoomDataBase_Impl.this.mDatabase = _db;
        SystemMessageRoomDataBase_Impl.this.internalInitInvalidationTracker(_db);
        if (SystemMessageRoomDataBase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = SystemMessageRoomDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            SystemMessageRoomDataBase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Notifies the callbacks
      @Override
      protected void onCreate(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // The null check skips the loop when no callback list exists.
        if (SystemMessageRoomDataBase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = SystemMessageRoomDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            SystemMessageRoomDataBase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Checks that the table on disk matches the entity
      @Override
      protected void validateMigration(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Each Column holds name, type, not-null flag and primary key position, 0 meaning not part
        // of the key. The flags must mirror the CREATE TABLE in createAllTables(): only title, content and url
        // are nullable.
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsSystemMessage = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(6);
        // id: INTEGER, not null, position 1 in the primary key.
        _columnsSystemMessage.put("id", new android.arch.persistence.room.util.TableInfo.Column("id", "INTEGER", true, 1));
        // title, content and url carry false for not-null because their CREATE TABLE columns lack
        // NOT NULL.
        _columnsSystemMessage.put("title", new android.arch.persistence.room.util.TableInfo.Column("title", "TEXT", false, 0));
        _columnsSystemMessage.put("content", new android.arch.persistence.room.util.TableInfo.Column("content", "TEXT", false, 0));
        _columnsSystemMessage.put("url", new android.arch.persistence.room.util.TableInfo.Column("url", "TEXT", false, 0));
        _columnsSystemMessage.put("create_time", new android.arch.persistence.room.util.TableInfo.Column("create_time", "INTEGER", true, 0));
        _columnsSystemMessage.put("is_new", new android.arch.persistence.room.util.TableInfo.Column("is_new", "INTEGER", true, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysSystemMessage = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesSystemMessage = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoSystemMessage = new android.arch.persistence.room.util.TableInfo("system_message", _columnsSystemMessage, _foreignKeysSystemMessage, _indicesSystemMessage);
        // Reads the schema SQLite reports for system_message. A mismatch in any column, foreign
        // key or index throws, and the database does not open.
        final android.arch.persistence.room.util.TableInfo _existingSystemMessage = android.arch.persistence.room.util.TableInfo.read(_db, "system_message");
        if (!_infoSystemMessage.equals(_existingSystemMessage)) {
          throw new IllegalStateException("Migration didn't properly handle system_message(com.sysato.comic.db.room.system.SystemMessage).\n"
                  + " Expected:\n" + _infoSystemMessage + "\n"
                  + " Found:\n" + _existingSystemMessage);
        }
      }
    }, "631cf4711a607abf05249ce11eddda16");
    // The configuration names the file and routes create, upgrade and open events through the
    // RoomOpenHelper built above.
    final android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final android.arch.persistence.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed, which
    // SystemMessageRoomDataBase.getInstance() does.
    super.assertNotMainThread();
    final android.arch.persistence.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Deletes every message inside one transaction, so a failure leaves all rows in place.
      _db.execSQL("DELETE FROM `system_message`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Checkpointing the write-ahead log first moves the deletion into the main database file, so
      // VACUUM can shrink it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside an open transaction, so it is skipped if the caller still
      // holds one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Changes to system_message notify observers registered on that table.
    return new InvalidationTracker(this, "system_message");
  }

  @Override
  public SystemMessageDao systemMessageDao() {
    // The fast path reads the volatile field without locking. The check inside synchronized(this)
    // makes sure only one DAO instance is created.
    if (systemMessageDao != null) {
      return systemMessageDao;
    } else {
      synchronized(this) {
        if(systemMessageDao == null) {
          systemMessageDao = new SystemMessageDaoImpl(this);
        }
        return systemMessageDao;
      }
    }
  }
}
