package com.sysato.comic.db.room.history;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

/**
 * comic history dao
 * 表中以漫画为单位，一本漫画一条记录，新的记录会把已有的记录覆盖
 */
@Dao
public interface ComicHistoryDao {
    /**
     * Returns null when no row has this comic id. id is the primary key, so at most one row
     * matches.
     */
    @Query("SELECT * FROM comic_history WHERE id = (:id)")
    ComicHistory findByComicId(int id);

    /**
     * get the single ComicHistory with the comic id and episode
     *
     * @param id            comic id
     * @param episode_index the episode index of the comic
     * @return comic
     */
    @Query("SELECT * FROM comic_history WHERE id = (:id) AND episode_index = (:episode_index)")
    ComicHistory findByComicIdAndEpisodeIndex(int id, int episode_index);

    /**
     * Newest first by recent_date. Rows with equal dates come back in no fixed order.
     */
    @Query("SELECT * FROM comic_history ORDER BY recent_date DESC")
    List<ComicHistory> getAllByRecentDate();

    /**
     * replace the same comic history info, or insert the new data
     * @param comicHistory comic history info
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ComicHistory comicHistory);

    /**
     * delete the specific comics
     * @param comicHistories specific comic data
     */
    @Delete
    void delete(List<ComicHistory> comicHistories);
}
