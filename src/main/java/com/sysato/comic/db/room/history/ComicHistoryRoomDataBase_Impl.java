/*
 * Backs the database class with the open helper that creates, drops and checks the two history
 * tables. It also supplies the invalidation tracker for both tables, the clearAllTables routine
 * and one lazily created DAO per table. RoomOpenHelper drives the delegate: createAllTables on a
 * new file, validateMigration after a version change, dropAllTables on the destructive fallback,
 * and onOpen each time the file opens. The CREATE statements, the expected columns in
 * validateMigration and the DAO SQL must all agree. The identity hash passed with the delegate
 * must equal the one written into room_master_table.
 */
package com.sysato.comic.db.room.history;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class ComicHistoryRoomDataBase_Impl extends ComicHistoryRoomDataBase {
    /**
     * The DAO fields are volatile, so a DAO set inside the synchronized block is visible to
     * threads that read it in the unlocked fast path of the getters.
     */
    private volatile ComicHistoryDao comicHistoryDao;
    private volatile EpisodeReadHistoryDao episodeReadHistoryDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The version passed to the delegate is 1, the same as the @Database version.
        RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            // drops all tables
            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // IF EXISTS keeps the drop from failing when a table is already missing, so both
                // statements can always run.
                db.execSQL("DROP TABLE IF EXISTS `comic_history`");
                db.execSQL("DROP TABLE IF EXISTS `episode_read_history`");
            }

            // creates all tables
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Must match validateMigration below: id is the only primary key, the three text
                // columns allow NULL, and every numeric column is NOT NULL.
                db.execSQL("CREATE TABLE IF NOT EXISTS `comic_history` (`id` INTEGER NOT NULL, `cover` TEXT, `name` TEXT, `actor` TEXT, `status` INTEGER NOT NULL, `episode_index` INTEGER NOT NULL, `episode_id` INTEGER NOT NULL, `episode_count` INTEGER NOT NULL, `page` INTEGER NOT NULL, `recent_date` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // Keyed by episode_id alone, so each episode has one row whichever cartoon it
                // belongs to.
                db.execSQL("CREATE TABLE IF NOT EXISTS `episode_read_history` (`episode_id` INTEGER NOT NULL, `cartoon_id` INTEGER NOT NULL, PRIMARY KEY(`episode_id`))");
                // room_master_table holds the identity hash, which Room checks on open against the
                // hash this class was built with.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"975e808466cea382322b686fa040e62b\")");
            }

            // database opened: keep it and notify the callbacks
            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The opened database is stored before the tracker and the callbacks run, so they
                // already see it.
                ComicHistoryRoomDataBase_Impl.this.mDatabase = db;
                // Starts the invalidation tracker on the opened database, so later changes to the
                // two tables can be reported to observers.
                ComicHistoryRoomDataBase_Impl.this.internalInitInvalidationTracker(db);
                // mCallbacks is null when no callbacks were added to the builder. Otherwise each
                // callback is called in list order.
                if (ComicHistoryRoomDataBase_Impl.this.mCallbacks != null) {
                    int _size = ComicHistoryRoomDataBase_Impl.this.mCallbacks.size();

                    for (int _i = 0; _i < _size; ++_i) {
                        ((RoomDatabase.Callback) ComicHistoryRoomDataBase_Impl.this.mCallbacks.get(_i)).onOpen(db);
                    }
                }

            }

            // database created: notify the callbacks
            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                // Called only when the file is first created, after createAllTables, and it uses
                // the same null check and ordered loop as onOpen.
                if (ComicHistoryRoomDataBase_Impl.this.mCallbacks != null) {
                    int _size = ComicHistoryRoomDataBase_Impl.this.mCallbacks.size();

                    for (int _i = 0; _i < _size; ++_i) {
                        ((RoomDatabase.Callback) ComicHistoryRoomDataBase_Impl.this.mCallbacks.get(_i)).onCreate(db);
                    }
                }

            }

            // checks that the existing tables match the expected schema
            @Override
            protected void validateMigration(SupportSQLiteDatabase db) {
                // Each expected column gives its type, a NOT NULL flag and its position in the
                // primary key, which is 1 for id and 0 for the columns outside the key.
                HashMap<String, TableInfo.Column> stmt = new HashMap<>(10);
                stmt.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                stmt.put("cover", new TableInfo.Column("cover", "TEXT", false, 0));
                stmt.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                stmt.put("actor", new TableInfo.Column("actor", "TEXT", false, 0));
                stmt.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
                stmt.put("episode_index", new TableInfo.Column("episode_index", "INTEGER", true, 0));
                stmt.put("episode_id", new TableInfo.Column("episode_id", "INTEGER", true, 0));
                stmt.put("episode_count", new TableInfo.Column("episode_count", "INTEGER", true, 0));
                stmt.put("page", new TableInfo.Column("page", "INTEGER", true, 0));
                stmt.put("recent_date", new TableInfo.Column("recent_date", "INTEGER", true, 0));
                HashSet<TableInfo.ForeignKey> _foreignKeys = new HashSet<>(0);
                HashSet<TableInfo.Index> _indices = new HashSet<>(0);
                TableInfo _infoComicHistory = new TableInfo("comic_history", stmt, _foreignKeys, _indices);
                // TableInfo.read reads the real table from the database, and equals compares it
                // with the expected columns, foreign keys and indices.
                TableInfo _existingComicHistory = TableInfo.read(db, "comic_history");
                // A mismatch makes opening fail with both the expected and found layouts in the
                // message. The second table is checked only after the first one passes.
                if (!_infoComicHistory.equals(_existingComicHistory)) {
                    throw new IllegalStateException("Migration didn't properly handle comic_history(com.sysato.comic.db.room.history.ComicHistory).\n Expected:\n" + _infoComicHistory + "\n" + " Found:\n" + _existingComicHistory);
                } else {
                    HashMap<String, TableInfo.Column> stmt2 = new HashMap<>(2);
                    stmt2.put("episode_id", new TableInfo.Column("episode_id", "INTEGER", true, 1));
                    stmt2.put("cartoon_id", new TableInfo.Column("cartoon_id", "INTEGER", true, 0));
                    HashSet<TableInfo.ForeignKey> _foreignKeys2 = new HashSet<>(0);
                    HashSet<TableInfo.Index> _indices2 = new HashSet<>(0);
                    TableInfo _infoEpisodeReadHistory = new TableInfo("episode_read_history", stmt2, _foreignKeys2, _indices2);
                    TableInfo _existingEpisodeReadHistory = TableInfo.read(db, "episode_read_history");
                    if (!_infoEpisodeReadHistory.equals(_existingEpisodeReadHistory)) {
                        throw new IllegalStateException("Migration didn't properly handle episode_read_history(com.sysato.comic.db.room.history.EpisodeReadHistory).\n Expected:\n" + _infoEpisodeReadHistory + "\n" + " Found:\n" + _existingEpisodeReadHistory);
                    }
                }
            }
        }, "975e808466cea382322b686fa040e62b");
        // Builds the SQLite helper configuration from the file name and context given to the Room
        // builder, plus the callback above. The configured factory then creates the helper.
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Observers are told about changes to these two table names only.
        return new InvalidationTracker(this, "comic_history", "episode_read_history");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        // Opens or reuses the writable connection before the transaction starts, so the cleanup in
        // finally can use it.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Both deletes share one transaction, so either both tables are emptied or neither is.
            _db.execSQL("DELETE FROM `comic_history`");
            _db.execSQL("DELETE FROM `episode_read_history`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction, a full WAL checkpoint moves logged pages into the main file,
            // and VACUUM then compacts it. VACUUM cannot run inside a transaction, so it is
            // skipped while an outer transaction is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public ComicHistoryDao getComicHistoryDao() {
        // Once a DAO is created, later calls return it here without locking, so each database
        // instance keeps one ComicHistoryDaoImpl.
        if (comicHistoryDao != null) {
            return comicHistoryDao;
        } else {
            // Locks on this database, the same lock the other getter uses. The second null check
            // stops two threads from creating two DAOs.
            synchronized (this) {
                if (comicHistoryDao == null) {
                    comicHistoryDao = new ComicHistoryDaoImpl(this);
                }
                return comicHistoryDao;
            }
        }
    }

    @Override
    public EpisodeReadHistoryDao getEpisodeReadHistoryDao() {
        // Uses the same lazy pattern as getComicHistoryDao, giving one EpisodeReadHistoryDaoImpl
        // per database instance.
        if (episodeReadHistoryDao != null) {
            return episodeReadHistoryDao;
        } else {
            synchronized (this) {
                if (episodeReadHistoryDao == null) {
                    episodeReadHistoryDao = new EpisodeReadHistoryDaoImpl(this);
                }
                return episodeReadHistoryDao;
            }
        }
    }
}
