/*
 * Room entity for table "activities": one row per recorded activity, holding its name and start
 * and end values as 32-bit ints.
 */
package com.bravovio.tcclick.db.entity;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * Activity流水计数
 */
@Entity(tableName = "activities")
public class ActivityEntity {
    /**
     * With autoGenerate, Room treats an int key of 0 as unset on insert, so new rows should leave
     * rowId at 0.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public int rowId;

    @ColumnInfo(name = "activity")
    public String activity;

    //记录开始时间
    @ColumnInfo(name = "start_at")
    public int startAt;

    //记录结束时间
    @ColumnInfo(name = "end_at")
    public int endAt;
}
