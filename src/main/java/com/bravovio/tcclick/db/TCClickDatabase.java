/*
 * Defines the Room database over the activities and events tables at schema version 3, hands out
 * one shared instance, and holds the steps that bring version 1 and version 2 files up to version
 * 3. getInstance builds the database on its first call and returns the same object on every later
 * call. The DAO getters are abstract and are supplied by the concrete subclass. Both migrations
 * rebuild each table the same way: create a new table, copy the rows into it, drop the old table
 * and rename the copy, so the final columns match the version 3 definitions exactly.
 */
package com.bravovio.tcclick.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.support.annotation.NonNull;

import com.bravovio.tcclick.db.dao.ActivityDao;
import com.bravovio.tcclick.db.dao.EventDao;
import com.bravovio.tcclick.db.entity.ActivityEntity;
import com.bravovio.tcclick.db.entity.EventEntity;

/**
 * TCClick 数据库
 */
@Database(entities = {ActivityEntity.class, EventEntity.class}, version = 3, exportSchema = false)
public abstract class TCClickDatabase extends RoomDatabase {
    // Assigned only inside the synchronized getInstance, so every caller after the first gets the
    // object built on the first call.
    private static TCClickDatabase INSTANCE;

    public abstract ActivityDao getActivityDao();

    public abstract EventDao getEventDao();

    // Room 数据库创建入口方法
    public static synchronized TCClickDatabase getInstance(Context context) {
        // getInstance is synchronized on the class, so two threads calling at once cannot both see
        // null and build two databases.
        if (INSTANCE == null) {
            // The application context keeps the singleton from holding on to whatever context was
            // passed first. allowMainThreadQueries lets DAO calls run on the UI thread, and the
            // two migrations let a version 1 or version 2 file open at version 3.
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), TCClickDatabase.class, "tcclick.db")
                    .allowMainThreadQueries()
                    .addMigrations(MIGRATION_1_3,MIGRATION_2_3)
                    .build();
        }
        return INSTANCE;
    }

    // 从版本 1 升级到版本 3
    private static final Migration MIGRATION_1_3 = new Migration(1, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // The table is created under a temporary name first because SQLite cannot change
            // column constraints in place. After the copy, the new table takes over the old name.
            database.execSQL("CREATE TABLE IF NOT EXISTS `activities_tmp` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `activity` TEXT, `start_at` INTEGER NOT NULL, `end_at` INTEGER NOT NULL)");
            // Rows keep their original ids. INSERT OR ABORT stops the migration if any row breaks
            // the new NOT NULL rules, for example a null start_at.
            database.execSQL("INSERT OR ABORT INTO activities_tmp (id,activity,start_at,end_at) SELECT id,activity,start_at,end_at FROM activities");
            database.execSQL("DROP TABLE activities");
            database.execSQL("ALTER TABLE activities_tmp RENAME TO activities");

            // The same create, copy, drop and rename sequence is applied to events, which has six
            // columns.
            database.execSQL("CREATE TABLE IF NOT EXISTS `events_tmp` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `param` TEXT, `value` TEXT, `version` TEXT, `created_at` INTEGER NOT NULL)");
            database.execSQL("INSERT OR ABORT INTO events_tmp (id,name,param,value,version,created_at) SELECT id,name,param,value,version,created_at FROM events");
            database.execSQL("DROP TABLE events");
            database.execSQL("ALTER TABLE events_tmp RENAME TO events");
        }
    };
    // 从版本 2 升级到版本 3：重建 activities 与 events 表
    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Version 2 files go through the same statements as version 1, so either starting
            // version ends with the same table definitions.
            database.execSQL("CREATE TABLE IF NOT EXISTS `activities_tmp` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `activity` TEXT, `start_at` INTEGER NOT NULL, `end_at` INTEGER NOT NULL)");
            database.execSQL("INSERT OR ABORT INTO activities_tmp (id,activity,start_at,end_at) SELECT id,activity,start_at,end_at FROM activities");
            database.execSQL("DROP TABLE activities");
            database.execSQL("ALTER TABLE activities_tmp RENAME TO activities");

            database.execSQL("CREATE TABLE IF NOT EXISTS `events_tmp` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `param` TEXT, `value` TEXT, `version` TEXT, `created_at` INTEGER NOT NULL)");
            database.execSQL("INSERT OR ABORT INTO events_tmp (id,name,param,value,version,created_at) SELECT id,name,param,value,version,created_at FROM events");
            database.execSQL("DROP TABLE events");
            database.execSQL("ALTER TABLE events_tmp RENAME TO events");
        }
    };
}
