/*
 * fastjson model of the suggestions answer: a status text and an items array, each item filled
 * from keys such as "image_url" into imageUrl through its JSONField name.
 */
package com.bravovio.family.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Answer of api/familyApps/suggestions: the banners listed under FamilyActivity's grid.
 */
public class Suggestions {
    public static class SuggestionInfo {
        @JSONField(name = "title")
        public String title;

        @JSONField(name = "description")
        public String description;

        @JSONField(name = "url")
        public String url;

        @JSONField(name = "target")
        public String target;

        @JSONField(name = "image_url")
        public String imageUrl;
    }

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "items")
    public SuggestionInfo[] items;
}
