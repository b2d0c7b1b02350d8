/*
 * Provides one Room database file for the whole process, holding the comic_history and
 * episode_read_history tables, and hands out a DAO for each table.
 */
package com.sysato.comic.db.room.history;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

/**
 * the dataBase for ComicHistory and EpisodeReadHistory
 */
@Database(entities = {ComicHistory.class, EpisodeReadHistory.class}, version = 1, exportSchema = false)
public abstract class ComicHistoryRoomDataBase extends RoomDatabase {
    // Built on the first call to getInstance. The outer null check skips the lock once the
    // database exists, and the inner check stops two threads from both building it.
    private static ComicHistoryRoomDataBase instance;
    private static final Object lock = new Object();

    public static ComicHistoryRoomDataBase getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // allowMainThreadQueries lets the DAO calls run on the UI thread.
                    // fallbackToDestructiveMigration drops and recreates the tables, losing stored
                    // history, when there is no migration for a version change.
                    instance = (ComicHistoryRoomDataBase) Room.databaseBuilder(context, ComicHistoryRoomDataBase.class, "comic_history.db")
                            .allowMainThreadQueries().fallbackToDestructiveMigration().build();
                }
            }
        }
        return instance;
    }

    public abstract ComicHistoryDao getComicHistoryDao();

    public abstract EpisodeReadHistoryDao getEpisodeReadHistoryDao();
}
