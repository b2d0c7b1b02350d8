/*
 * Room DAO for search_record: looks up one record by keyword, lists every keyword, inserts
 * replacing any row with the same keyword, updates by keyword, and deletes all rows.
 */
package com.sysato.comic.db.room.search;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

@Dao
public interface SearchRecordDao {

  @Query("SELECT * FROM search_record WHERE key_word = (:key_word)")
  SearchRecord findByKeyWord(String key_word);

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void insert(SearchRecord record);

  @Query("SELECT key_word FROM search_record")
  String[] getAllKeyWords();

  @Query("DELETE FROM search_record")
  void deleteAll();

  @Update
  void update(SearchRecord record);
}
