/*
 * The concrete database behind TCClickDatabase: it tells Room how to create, drop, validate and
 * open the two tables, which tables the invalidation tracker watches, and how to wipe all rows,
 * and it hands out one lazily built DAO per table. createOpenHelper wraps a RoomOpenHelper
 * delegate in the SQLite helper made by the configuration's factory. Room calls that delegate to
 * create a new file, to check tables after a migration, and on every open. The DAO fields are
 * volatile and are filled under a lock on this object, so one database instance shares a single
 * ActivityDao_Impl and a single EventDao_Impl across threads.
 */
package com.bravovio.tcclick.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.bravovio.tcclick.db.dao.ActivityDao;
import com.bravovio.tcclick.db.dao.ActivityDao_Impl;
import com.bravovio.tcclick.db.dao.EventDao;
import com.bravovio.tcclick.db.dao.EventDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public class TCClickDatabase_Impl extends TCClickDatabase {
  private volatile ActivityDao activityDao;

  private volatile EventDao eventDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 3 must agree with the @Database version. The hash passed after the
    // delegate is the one written to room_master_table in createAllTables.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // IF EXISTS keeps each drop from failing when the table is absent.
        _db.execSQL("DROP TABLE IF EXISTS `activities`");
        _db.execSQL("DROP TABLE IF EXISTS `events`");
      }

      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // These definitions match, statement for statement, the tables that the migrations in
        // TCClickDatabase build, which is what lets validateMigration accept a migrated file.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `activities` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `activity` TEXT, `start_at` INTEGER NOT NULL, `end_at` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `param` TEXT, `value` TEXT, `version` TEXT, `created_at` INTEGER NOT NULL)");
        // INSERT OR REPLACE keeps a single master row with that id rather than failing on a second
        // create.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f66aeab46019c19ddd84bae87713ed0c\")");
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before the tracker is set up and before the callbacks run. A null
        // mCallbacks means no callbacks, and callbacks run in list order.
        TCClickDatabase_Impl.this.mDatabase = _db;
        TCClickDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (TCClickDatabase_Impl.this.mCallbacks != null) {
          int _size = TCClickDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            TCClickDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // When no callbacks were registered, the list is null and the loop is skipped.
        if (TCClickDatabase_Impl.this.mCallbacks != null) {
          int _size = TCClickDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            TCClickDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected layout of activities: id is the only primary key column (position 1), start_at
        // and end_at are NOT NULL, and activity may be null. The Column arguments are name, type,
        // not-null flag and primary key position.
        final HashMap<String, TableInfo.Column> _columnsActivities = new HashMap<String, TableInfo.Column>(4);
        _columnsActivities.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsActivities.put("activity", new TableInfo.Column("activity", "TEXT", false, 0));
        _columnsActivities.put("start_at", new TableInfo.Column("start_at", "INTEGER", true, 0));
        _columnsActivities.put("end_at", new TableInfo.Column("end_at", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysActivities = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesActivities = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoActivities = new TableInfo("activities", _columnsActivities, _foreignKeysActivities, _indicesActivities);
        // TableInfo.read inspects the live table, and equals compares columns, foreign keys and
        // indices, so a nullable start_at or an extra index left by a migration fails here.
        final TableInfo _existingActivities = TableInfo.read(_db, "activities");
        if (! _infoActivities.equals(_existingActivities)) {
          // Throwing stops the open, so a bad migration shows up at once, with both the expected
          // and the found layout in the message.
          throw new IllegalStateException("Migration didn't properly handle activities(com.bravovio.tcclick.db.entity.ActivityRecord).\n"
                  + " Expected:\n" + _infoActivities + "\n"
                  + " Found:\n" + _existingActivities);
        }
        // Same check for events: id as primary key, four nullable TEXT columns, and created_at NOT
        // NULL.
        final HashMap<String, TableInfo.Column> _columnsEvents = new HashMap<String, TableInfo.Column>(6);
        _columnsEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsEvents.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsEvents.put("param", new TableInfo.Column("param", "TEXT", false, 0));
        _columnsEvents.put("value", new TableInfo.Column("value", "TEXT", false, 0));
        _columnsEvents.put("version", new TableInfo.Column("version", "TEXT", false, 0));
        _columnsEvents.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEvents = new TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents);
        final TableInfo _existingEvents = TableInfo.read(_db, "events");
        if (! _infoEvents.equals(_existingEvents)) {
          throw new IllegalStateException("Migration didn't properly handle events(com.bravovio.tcclick.db.entity.EventRecord).\n"
                  + " Expected:\n" + _infoEvents + "\n"
                  + " Found:\n" + _existingEvents);
        }
      }
    }, "f66aeab46019c19ddd84bae87713ed0c");
    // The RoomOpenHelper is installed as the SQLite callback, so create, upgrade and open events
    // from the platform helper reach the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openHelper).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only these two tables are tracked, and LiveData queries on them re-run when a write touches
    // either one.
    return new InvalidationTracker(this, "activities","events");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, even though getInstance allows main-thread queries for
    // DAO calls.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `activities`");
      _db.execSQL("DELETE FROM `events`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint copies pending pages into the main file,
      // and then VACUUM shrinks it. VACUUM cannot run inside a transaction, so it is skipped while
      // an outer transaction is still open on this connection.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ActivityDao getActivityDao() {
    // The fast path reads the volatile field without locking. The second null check inside the
    // lock stops two threads that both saw null from creating two DAOs.
    if (activityDao != null) {
      return activityDao;
    } else {
      synchronized(this) {
        if(activityDao == null) {
          activityDao = new ActivityDao_Impl(this);
        }
        return activityDao;
      }
    }
  }

  @Override
  public EventDao getEventDao() {
    // Same double-checked creation as getActivityDao, guarded by the same lock on this.
    if (eventDao != null) {
      return eventDao;
    } else {
      synchronized(this) {
        if(eventDao == null) {
          eventDao = new EventDao_Impl(this);
        }
        return eventDao;
      }
    }
  }
}
