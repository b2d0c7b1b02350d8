/*
 * Binds one page of a category listing: a data array, marked as page data, of comic entries with
 * title, author, cover, counts, status, badge image URLs and reward and type codes. There are no
 * methods; every field is public and kept as the JSON gives it.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.ExtraPageCache;
import com.bravovio.web.annotations.PageData;

@ExtraPageCache
@JSONType
public class CategoryResult {
    @PageData
    @JSONField(name = "data")
    public CategoryItem[] data;

    @JSONType
    public static class CategoryItem {

        @JSONField(name = "id")
        public int id;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "author")
        public String author;

        @JSONField(name = "img_url")
        public String imgUrl;

        @JSONField(name = "like_count")
        public int likeCount;

        @JSONField(name = "watch_count")
        public int watchCount;

        /**
         * Read as an int, whereas the update times in several other replies here are longs.
         */
        @JSONField(name = "update_time")
        public int updateTime;

        /**
         * A raw integer code; nothing in this class interprets it.
         */
        @JSONField(name = "status")
        public int status;

        @JSONField(name = "episodes_count")
        public int episodesCount;

        @JSONField(name = "cover_top_left_icon_url")
        public String coverTopLeftIconUrl;

        @JSONField(name = "title_icon_url")
        public String titleIconUrl;

        @JSONField(name = "reward_rice")
        public int rewardRice;

        @JSONField(name = "superscript_image")
        public String superscriptImage;

        @JSONField(name = "update_prompt_str")
        public String updatePromptStr;

        /**
         * A raw integer code with no helper here to interpret it, unlike the type checks in other
         * models.
         */
        @JSONField(name = "type")
        public int type;
    }
}
