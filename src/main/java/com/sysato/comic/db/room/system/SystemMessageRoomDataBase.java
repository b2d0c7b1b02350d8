/*
 * Declares the Room database that holds only system_message and hands out one shared static
 * instance, built under a lock on the first getInstance() call.
 */
package com.sysato.comic.db.room.system;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

@Database(
    entities = {SystemMessage.class},
    version = 1,
    exportSchema = false
)
public abstract class SystemMessageRoomDataBase extends RoomDatabase {

  private static SystemMessageRoomDataBase sInstance;
  private static final Object sLock = new Object();

  public static SystemMessageRoomDataBase getInstance(Context context) {
    if (sInstance == null) {
      synchronized (sLock) {
        if (sInstance == null) {
          // Stored in system_message.db with main-thread queries allowed. No migration or
          // destructive fallback is configured, so a version change without a migration fails to
          // open.
          sInstance = Room.databaseBuilder(context, SystemMessageRoomDataBase.class, "system_message.db")
              .allowMainThreadQueries().build();
        }
      }
    }
    return sInstance;
  }

  public abstract SystemMessageDao systemMessageDao();
}
