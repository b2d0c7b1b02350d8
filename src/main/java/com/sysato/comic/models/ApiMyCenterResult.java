/*
 * Binds a list reply: a status string plus an array under data of items, each with id, image,
 * title, description, click URL and update time.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache
public class ApiMyCenterResult {
    @JSONField(name = "status")
    public String status;

    @JSONField(name = "data")
    public ApiMyCenterItem[] items;

    @JSONType
    public static class ApiMyCenterItem {
        @JSONField(name = "id")
        public int id;

        @JSONField(name = "image")
        public String image;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "description")
        public String description;

        @JSONField(name = "click_url")
        public String clickUrl;

        /**
         * It is held as a long, unlike the int id, so values beyond the int range still bind.
         */
        @JSONField(name = "update_time")
        public long updateTime;
    }
}
