/*
 * Room DAO for system_message. It inserts while replacing rows with the same id, reads all rows or
 * one by id, deletes by id, changes is_new for one id, and returns the id of the earliest-created
 * message or the largest id.
 */
package com.sysato.comic.db.room.system;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface SystemMessageDao {

  @Query("UPDATE system_message SET is_new = (:is_new) WHERE id = (:id)")
  int updateIsNew(int is_new, int id);

  @Query("SELECT * FROM system_message")
  List<SystemMessage> getAllMessages();

  @Query("DELETE FROM system_message WHERE id = (:id)")
  void deleteById(int id);

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void insert(SystemMessage systemMessage);

  /**
   * Ordered ascending by create_time, so this is the id of the message with the smallest creation
   * time.
   */
  @Query("SELECT id FROM system_message ORDER BY create_time LIMIT 1")
  int getOldestId();

  @Query("SELECT * FROM system_message WHERE id = (:id)")
  SystemMessage findById(int id);

  /**
   * The highest stored message id; an empty table gives 0.
   */
  @Query("SELECT MAX(id) FROM system_message")
  int getMaxMessageId();
}
