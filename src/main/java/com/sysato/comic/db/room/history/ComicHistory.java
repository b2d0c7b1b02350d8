package com.sysato.comic.db.room.history;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import com.sysato.comic.db.room.BaseEntity;

/**
 * Entity for comic history
 */
@Entity(tableName = "comic_history")
public class ComicHistory extends BaseEntity {
    /**
     * comic id
     */
    @PrimaryKey
    @ColumnInfo(name = "id")
    public int comicId;
    /**
     * cover
     */
    @ColumnInfo(name = "cover")
    public String coverUrl;
    /**
     * comic name
     */
    @ColumnInfo(name = "name")
    public String comicName;
    /**
     * actor name
     */
    @ColumnInfo(name = "actor")
    public String actorName;
    /**
     * comic status
     */
    @ColumnInfo(name = "status")
    public int status;
    /**
     * episode index
     */
    @ColumnInfo(name = "episode_index")
    public int episodeIndex;
    /***
     * episode id
     */
    @ColumnInfo(name = "episode_id")
    public int episodeId;
    /**
     * episode count
     */
    @ColumnInfo(name = "episode_count")
    public int episodeCount;
    /**
     * read page
     */
    @ColumnInfo(name = "page")
    public int page;
    /**
     * recent date
     */
    @ColumnInfo(name = "recent_date")
    public long recentDate;
}
