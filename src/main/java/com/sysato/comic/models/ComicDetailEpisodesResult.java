/*
 * Binds one page of a comic's episode list and defines the episode entry that ComicDetailResult
 * reuses. Each ComicEpisode holds server fields such as index, fee and lock flags, plus local
 * progress and download positions that start at -1. Episodes sort ascending by index through a raw
 * Comparator, whose compare casts both arguments and delegates to compareIndex.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.ExtraPageCache;
import com.bravovio.web.annotations.MemoryCache;
import com.bravovio.web.annotations.PageCache;
import com.bravovio.web.annotations.PageData;

import java.io.Serializable;
import java.util.Comparator;

@MemoryCache
@ExtraPageCache
@JSONType
public class ComicDetailEpisodesResult {
    @PageData
    @JSONField(name = "data")
    public ComicEpisode[] episodes;
    
    @JSONType
    @PageCache 
    public static class ComicEpisode implements Serializable,Comparator {

		/**
		 * Orders ascending by index: indexes 3 and 5 give -1, so 3 sorts first. If either side is
		 * null the result is 0.
		 */
		public int compareIndex(ComicEpisode episode1, ComicEpisode episode2) {
			if(episode1 != null && episode2 != null && episode1.index > episode2.index){
				return  1;
			}else if(episode1 != null && episode2 != null && episode1.index < episode2.index){
				return -1;
			}else{
				return 0;
			}
		}
		/**
		 * Sets both local positions to -1, the same value their field initializers already give.
		 */
		public ComicEpisode() {
			progressIndex = -1;
			downloadIndex = -1;
		}
        @JSONField(name = "index")
        public int index;

        @JSONField(name = "episodes_id")
        public int episodesId;
        
        @JSONField(name = "title")
        public String title;

        @JSONField(name = "img_url")
        public String imgUrl;
        @JSONField(name = "unlock_day")
        public int unlockDay;

        @JSONField(name = "fee")
        public int fee;

        @JSONField(name = "fee_status")
        public boolean feeStatus;
        
        @JSONField(name = "fee_status_lock")
        public boolean feeStatusLock;

        @JSONField(name = "like_status")
        public boolean likeStatus;
        
        @JSONField(name = "created_at")
        public int createdAt;
        
        @JSONField(name = "is_support_ad_unlock")
        public boolean supportAdUnlock;
        @JSONField(name = "is_18_prohibition")
        public int is18Prohibition;

        /**
         * Returns true only when the flag is exactly 1; 0 and every other value read as not
         * prohibited.
         */
        public boolean is18Prohibited() {
            return is18Prohibition == 1;
        }

        @JSONField(name = "size")
        public int size = 0;
        /**
         * These local positions have no JSONField key and stay at -1 until code assigns one.
         */
        public int progressIndex = -1;
        public int downloadIndex = -1;
		/**
		 * This is the raw Comparator signature, so any argument that is not a ComicEpisode throws
		 * ClassCastException at the cast. A null passes the cast, and compareIndex then returns 0.
		 */
		@Override
		public int compare(Object o1, Object o2) {
			return compareIndex((ComicEpisode)o1,(ComicEpisode)o2);
		}

    }
}
