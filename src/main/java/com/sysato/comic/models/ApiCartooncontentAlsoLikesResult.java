/*
 * Binds a related-comics reply with fastjson: a status string plus an array read from the data
 * key, each entry holding an id, image URL and title.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiCartooncontentAlsoLikesResult {
    @JSONField(name = "status")
    public String status;

    @JSONField(name = "data")
    public ApiAlsoLikesResult[] items;

    @JSONType
    public static class ApiAlsoLikesResult {
        @JSONField(name = "id")
        public int id;

        @JSONField(name = "image_url")
        public String imageUrl;

        @JSONField(name = "title")
        public String title;
    }
}
