/*
 * Binds one page of search results: the matched entries under data, marked as page data, and
 * recommended entries under recommend_data, marked as extra data. Both use the same item type,
 * with id, title, image, counts, status and episode count.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.ExtraData;
import com.bravovio.web.annotations.ExtraPageCache;
import com.bravovio.web.annotations.PageData;

@ExtraPageCache
@JSONType
public class SearchResult {

    @PageData
    @JSONField(name = "data")
    public SearchItemResult[] data;

    /**
     * The field name keeps the snake_case JSON key, unlike the camel case names elsewhere in these
     * models.
     */
    @ExtraData
    @JSONField(name = "recommend_data")
    public SearchItemResult[] recommend_data;

    @JSONType
    public static class SearchItemResult {

        @JSONField(name = "id")
        public int id;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "img_url")
        public String imgUrl;

        @JSONField(name = "like_count")
        public int likeCount;

        @JSONField(name = "watch_count")
        public int watchCount;

        @JSONField(name = "status")
        public int status;

        @JSONField(name = "episodes_count")
        public int episodesCount;

    }
}
