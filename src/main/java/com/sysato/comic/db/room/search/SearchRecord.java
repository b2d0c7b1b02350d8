/*
 * Room entity for one row of the search_record table: a non-null search keyword as primary key and
 * a long timestamp.
 */
package com.sysato.comic.db.room.search;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

@Entity(tableName = "search_record")
public class SearchRecord {

  @PrimaryKey
  @ColumnInfo(name = "key_word")
  @NonNull
  public String keyWord;

  @ColumnInfo(name = "timestamp")
  public long timestamp;
}
