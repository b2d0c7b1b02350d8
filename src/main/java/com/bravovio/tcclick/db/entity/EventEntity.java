/*
 * Room entity for table "events": one row per recorded event with its name, parameter, value, app
 * version and creation value.
 */
package com.bravovio.tcclick.db.entity;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * 事件计数
 */
@Entity(tableName = "events")
public class EventEntity {
    /**
     * Left at 0 on insert so that Room assigns the next key.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public int rowId;

    //事件名称
    @ColumnInfo(name = "name")
    public String name;

    //事件参数
    @ColumnInfo(name = "param")
    public String param;

    /**
     * Stored as text, so numeric values must be converted by the caller before saving and after
     * loading.
     */
    @ColumnInfo(name = "value")
    public String value;

    //App版本
    @ColumnInfo(name = "version")
    public String version;

    /**
     * Plain 32-bit int column, the same width as the time columns in ActivityEntity.
     */
    @ColumnInfo(name = "created_at")
    public int createdAt;
}
