/*
 * Fastjson model for the channel tab list, mapping the response's data array to id-and-name items;
 * it is marked LocalCache, unlike the sub-tag result's MemoryCache.
 */
package com.sysato.comic.models.channel;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.LocalCache;

// Tab分类
@JSONType
@LocalCache
public class ChannelTabResult {
    @JSONField(name = "data")
    public ChannelItem[] items;

    @JSONType
    public static class ChannelItem {
        @JSONField(name = "id")
        public int id;

        @JSONField(name = "name")
        public String name;
    }
}
