/*
 * Binds a home poster list reply: the inherited RequestResult fields plus an array under data of
 * posters, each with an image URL and a link URL. HomePosterMenuData declares no fields.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.LocalCache;

@LocalCache
@JSONType
public class HomePosterListResult extends RequestResult {

    @JSONField(name = "data")
    public HomePosterListData[] items;

    @JSONType
    public static class HomePosterListData {
        @JSONField(name = "image_url")
        public String imageUrl;

        @JSONField(name = "link_url")
        public String linkUrl;
    }
    
    @JSONType
    public static class HomePosterMenuData {

    }
    
    
    
}
