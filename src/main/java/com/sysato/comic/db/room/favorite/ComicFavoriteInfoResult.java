/*
 * fastjson response holder: the JSON "data" array becomes datas. Each element's keys id, name,
 * author, img_url, status, episodes_count and updated_at bind to the nested ComicFavoriteInfo
 * fields in the same order.
 */
package com.sysato.comic.db.room.favorite;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.ExtraPageCache;
import com.bravovio.web.annotations.PageCache;
import com.bravovio.web.annotations.PageData;

@JSONType
@ExtraPageCache
public class ComicFavoriteInfoResult {
    @PageData
    @JSONField(name = "data")
    public ComicFavoriteInfo[] datas;

    @JSONType
    @PageCache
    public static class ComicFavoriteInfo {
        @JSONField(name = "id")
        public int id;
        @JSONField(name = "name")
        public String name;
        @JSONField(name = "author")
        public String author;
        @JSONField(name = "img_url")
        public String imgUrl;
        @JSONField(name = "status")
        public int status;
        @JSONField(name = "episodes_count")
        public int episodesCount;
        @JSONField(name = "updated_at")
        public long updatedAt;
    }
}
