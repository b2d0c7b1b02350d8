/*
 * Binds the home page section list: the inherited RequestResult fields plus an array under data of
 * sections. Each section has a title, an item count, a more link, an array of comic entries and a
 * ranking status.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.LocalCache;

@LocalCache
@JSONType
public class HomeListResult extends RequestResult {

    @JSONField(name = "data")
    public HomeListData[] lists;

    @JSONType
    public static class HomeListData {
        @JSONField(name = "title")
        public String title;

        @JSONField(name = "list_num")
        public int listNum;

        @JSONField(name = "more_link")
        public String moreLink;

        @JSONField(name = "cartoon_data")
        public HomeListCartoonData[] cartoonData;

        /**
         * Defaults to -1 so that a reply without ranking_status can be told apart from an explicit
         * 0.
         */
        @JSONField(name = "ranking_status")
        public int rankingStatus = -1;

        /**
         * Returns true only for exactly 0; the -1 default and every other value read as not off.
         */
        public boolean isRankingOff() {
            return rankingStatus == 0;
        }
    }
    
    @JSONType
    public static class HomeListCartoonData {
        
        @JSONField(name = "title")
        public String title;

        @JSONField(name = "img_url")
        public String imgUrl;
        
        @JSONField(name = "id")
        public int id;
        @JSONField(name = "url")
        public String url;

    }
    
    
    
}
