/*
 * Room data-access interface for the comic_favorite table. Its queries read favorites by id, in
 * update_timestamp order, by modify_statue value or by modification time. @Update and @Delete
 * match rows on the id primary key, and both insert methods replace any existing row with the same
 * id.
 */
package com.sysato.comic.db.room.favorite;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface ComicFavoriteDao {

    @Query("SELECT * FROM comic_favorite WHERE id = (:id)")
    ComicFavorite getFavorite(int id);

    @Query("SELECT * FROM comic_favorite ORDER BY update_timestamp DESC")
    List<ComicFavorite> getAllFavorites();

    /**
     * REPLACE deletes a conflicting row with the same id and writes the new one, so inserting id 5
     * twice leaves one row holding the second values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ComicFavorite favorite);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ComicFavorite> favorites);

    @Update
    void update(ComicFavorite favorite);

    @Update
    void updateAll(List<ComicFavorite> favorites);

    @Delete
    void deleteAll(List<ComicFavorite> favorites);

    /**
     * Counts only rows whose new column is exactly 1.
     */
    @Query("SELECT COUNT(*) FROM comic_favorite WHERE new = 1")
    int countNew();

    /**
     * id是否在本地数据库中未被修改
     */
    @Query("SELECT id FROM comic_favorite WHERE id = (:id) AND modify_statue = 0")
    int findUnmodifiedId(int id);

    /**
     * 修改本地更新状态，更新时间
     */
    @Query("UPDATE comic_favorite SET modify_statue = -1, modify_timestamp = (:modify_timestamp) WHERE id = (:id)")
    void updateModifyStatus(long modify_timestamp, int id);

    /**
     * 获取有修改的收藏
     */
    @Query("SELECT * FROM comic_favorite WHERE modify_timestamp >= (:modify_timestamp)")
    List<ComicFavorite> getFavoritesModifiedSince(long modify_timestamp);

    @Query("DELETE FROM comic_favorite")
    void clearAll();

    /**
     * Returns the ids whose modify_statue equals the argument; updateModifyStatus writes -1 into
     * this column.
     */
    @Query("SELECT id FROM comic_favorite WHERE modify_statue = (:state)")
    List<Integer> getIdsByModifyStatus(int state);

    @Query("SELECT id FROM comic_favorite WHERE name IS NULL")
    List<Integer> getIdsWithoutName();

    @Query("SELECT id FROM comic_favorite")
    List<Integer> getAllIds();

}
