package com.sysato.comic.db.room.history;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import com.sysato.comic.db.room.BaseEntity;

/**
 * Entity for episode read history
 */
@Entity(tableName = "episode_read_history")
public class EpisodeReadHistory extends BaseEntity {
    // episode id
    @PrimaryKey
    @ColumnInfo(name = "episode_id")
    public int episodeId;
    // cartoon id
    @ColumnInfo(name = "cartoon_id")
    public int cartoonId;
}
