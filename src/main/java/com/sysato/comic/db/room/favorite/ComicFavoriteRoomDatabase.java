/*
 * Process-wide Room database holding the comic_favorite table, created lazily by getInstance with
 * double-checked locking on DB_LOCK. Only the Context from the first call is used, and later calls
 * return the same instance. The builder allows DAO calls on the main thread. On a schema version
 * change without migrations, it drops and recreates the table, losing stored favorites.
 */
package com.sysato.comic.db.room.favorite;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

@Database(entities = {ComicFavorite.class}, version = 1, exportSchema = false)
public abstract class ComicFavoriteRoomDatabase extends RoomDatabase {

    private static ComicFavoriteRoomDatabase instance;

    private static final Object DB_LOCK = new Object();

    public static ComicFavoriteRoomDatabase getInstance(Context context) {
        if (null == instance) {
            synchronized (DB_LOCK) {
                if (null == instance) {
                    instance = Room.databaseBuilder(context,
                        ComicFavoriteRoomDatabase.class, "comic_favorite.db")
                        .allowMainThreadQueries()
                        .fallbackToDestructiveMigration()
                        .build();
                }
            }
        }

        return instance;
    }

    public abstract ComicFavoriteDao getFavoriteDao();

}
