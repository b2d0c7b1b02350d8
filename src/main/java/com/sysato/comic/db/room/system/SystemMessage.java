/*
 * Room entity for one system_message row: an int id as primary key, nullable title, content and
 * url text, a long creation time and an int is_new value.
 */
package com.sysato.comic.db.room.system;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

@Entity(tableName = "system_message")
public class SystemMessage {

  @PrimaryKey
  @ColumnInfo(name = "id")
  public int messageId;

  @ColumnInfo(name = "title")
  public String title;

  @ColumnInfo(name = "content")
  public String content;

  @ColumnInfo(name = "url")
  public String url;

  @ColumnInfo(name = "create_time")
  public long createTime;

  @ColumnInfo(name = "is_new")
  public int isNew;
}
