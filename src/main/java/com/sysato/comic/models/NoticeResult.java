/*
 * Binds a notice list reply: an array under data of notices, each with id, title, content, URL and
 * a creation time held as a long.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class NoticeResult {

    @JSONField(name = "data")
    public NoticeItem[] notices;

    @JSONType
    public static class NoticeItem {

        @JSONField(name = "id")
        public int id;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "content")
        public String content;

        @JSONField(name = "url")
        public String url;

        @JSONField(name = "create_time")
        public long createTime;
    }
}
