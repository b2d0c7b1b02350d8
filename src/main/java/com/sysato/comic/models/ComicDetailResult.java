/*
 * Binds a comic detail reply: the inherited RequestResult fields, the detail object under data,
 * and a local timestamp with no JSON key. ComicDetail mixes server fields with local reading,
 * cache, download and sync state that starts at -1. It reuses ComicEpisode for the newest chapter,
 * the first episode and an optional episode array, and all of these are Serializable along with
 * ComicDetail.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.MemoryCache;

import java.io.Serializable;

@MemoryCache
@JSONType
public class ComicDetailResult extends RequestResult {

    @JSONField(name = "data")
    public ComicDetail detail;

    /**
     * There is no JSONField key here, so this is not bound to a snake_case JSON name.
     */
    public long timestamp;
    
    @JSONType
    public static class ComicDetail implements Serializable{
    	
		/**
		 * The defaults are zero and non-null because fastjson sets only the keys present in the
		 * JSON, so a reply that lacks them still leaves usable values.
		 */
		@JSONField(name = "id")
        public int id = 0;

        @JSONField(name = "name")
        public String name = "";

        @JSONField(name = "img_url")
        public String imgUrl = "";

        @JSONField(name = "big_img_url")
        public String bigImgUrl;

        @JSONField(name = "intro")
        public String intro = "";

        @JSONField(name = "episodes_count")
        public int episodesCount = 0;

        @JSONField(name = "status")
        public int status;

        @JSONField(name = "author")     //作者
        public String author;

        @JSONField(name = "like_count")
        public int likeCount;

        @JSONField(name = "tag_name")
        public String tagName;

        @JSONField(name = "watch_count")
        public int watchCount;
        
        @JSONField(name = "share_url")
        public String shareUrl;

        @JSONField(name = "updated_at")
        public long updatedAt;
        
        @JSONField(name = "updatecycle_prompt_str")
        public String updateCyclePrompt;

        /**
         * Local state not bound to any snake_case JSON key; each of these four stays at -1 until
         * code sets it.
         */
        public int readProgress = -1;
        public long cacheTimestamp = -1;
        public int downloadState = -1;
        public long syncTimestamp = -1;

        /**
         * Starts null and has no JSONField key, so no reply fills it directly.
         */
        public ComicDetailEpisodesResult.ComicEpisode[] episodes = null;

        @JSONField(name = "type")
        public int type = 1;

        @JSONField(name = "superscript_image")
        public String superscriptImage = null;

        @JSONField(name = "new_chapter")
        public ComicDetailEpisodesResult.ComicEpisode newChapter;

        @JSONField(name = "first_episode")
        public ComicDetailEpisodesResult.ComicEpisode firstEpisode;
        
        @JSONField(name = "discount")
        public int discount = -1;

        /**
         * This key is camel case (packCount), unlike the snake_case keys above it.
         */
        @JSONField(name = "packCount")
        public int packCount = 0;
    
    }

    /**
     * An empty Serializable type with no fields.
     */
    @JSONType
    public static class PackBuyItem  implements Serializable {
    	
    	
    }
}
