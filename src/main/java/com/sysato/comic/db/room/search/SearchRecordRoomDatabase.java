/*
 * Declares the Room database that holds only the search_record table and hands out one shared
 * static instance, built under a lock on the first getInstance() call.
 */
package com.sysato.comic.db.room.search;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

@Database(
    entities = {SearchRecord.class},
    version = 1,
    exportSchema = false
)
public abstract class SearchRecordRoomDatabase extends RoomDatabase {

  private static SearchRecordRoomDatabase sInstance;
  private static final Object sLock = new Object();

  public static SearchRecordRoomDatabase getInstance(Context context) {
    if (sInstance == null) {
      synchronized (sLock) {
        if (sInstance == null) {
          // The file is search_record.db and main-thread queries are allowed. A version change
          // with no migration drops and recreates the table, losing stored keywords.
          sInstance = Room.databaseBuilder(context, SearchRecordRoomDatabase.class, "search_record.db").allowMainThreadQueries()
              .fallbackToDestructiveMigration().build();
        }
      }
    }
    return sInstance;
  }

  public abstract SearchRecordDao searchRecordDao();
}
