package com.sysato.comic.db.room.favorite;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import com.sysato.comic.db.room.BaseEntity;

import java.util.Comparator;

/**
 * One favourite comic, keyed by comic id. The class also serves as its own Comparator.
 */
@Entity(tableName = "comic_favorite")
public class ComicFavorite extends BaseEntity implements Comparator<ComicFavorite> {

    @PrimaryKey
    @ColumnInfo(name = "id")
    public int id;

    @ColumnInfo(name = "cover")
    public String cover;

    @ColumnInfo(name = "name")
    public String name;

    @ColumnInfo(name = "actor")
    public String actor;

    @ColumnInfo(name = "episode_count")
    public int episodeCount;

    @ColumnInfo(name = "episode_status")
    public int episodeStatus;

    @ColumnInfo(name = "modify_statue")
    public int modifyStatue;

    @ColumnInfo(name = "new")
    public int isNew;

    @ColumnInfo(name = "modify_timestamp")
    public long modifyTimestamp;

    @ColumnInfo(name = "update_timestamp")
    public long updateTimestamp;


    /**
     * Orders by isNew first (higher first). When isNew is equal, returns -1 (lhs first) when lhs
     * has a later updateTimestamp, or an equal updateTimestamp and a later modifyTimestamp. It
     * returns 0 when both timestamps are equal, and 1 otherwise. Example: isNew 1 vs 1 with update
     * times 200 vs 100 gives -1, while isNew 0 vs 1 gives 1 whatever the times.
     */
    public int compareFavorites(ComicFavorite lhs, ComicFavorite rhs) {
        int result = 1;
        if (lhs.isNew != rhs.isNew) {
            return lhs.isNew > rhs.isNew ? -1 : 1;
        }
        if (lhs.updateTimestamp - rhs.updateTimestamp >= 0) {
            if (lhs.updateTimestamp - rhs.updateTimestamp > 0) {
                result = -1;
            } else if (lhs.modifyTimestamp - rhs.modifyTimestamp >= 0) {
                result = lhs.modifyTimestamp - rhs.modifyTimestamp > 0 ? -1 : 0;
            }
        }

        return result;
    }

    @Override
    public int compare(ComicFavorite lhs, ComicFavorite rhs) {
        return compareFavorites(lhs, rhs);
    }

}
