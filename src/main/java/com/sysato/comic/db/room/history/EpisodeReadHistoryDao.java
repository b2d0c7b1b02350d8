/*
 * Declares the lookup by cartoon and the insert-or-replace for per-episode read records.
 */
package com.sysato.comic.db.room.history;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

/**
 * single episode history table
 */

@Dao
public interface EpisodeReadHistoryDao {
    /**
     * Returns every episode row stored for one cartoon, as a list.
     */
    @Query("SELECT * FROM episode_read_history WHERE cartoon_id = (:cartoon_id)")
    List<EpisodeReadHistory> findByCartoonId(int cartoon_id);
    /**
     * REPLACE keys on episode_id, so saving the same episode again overwrites its row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EpisodeReadHistory readHistory);
}
