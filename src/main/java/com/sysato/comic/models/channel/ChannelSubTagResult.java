/*
 * Fastjson model for a channel's sub-tag list: the response's data array becomes items, each an id
 * and a name; it extends RequestResult and is marked MemoryCache.
 */
package com.sysato.comic.models.channel;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache
public class ChannelSubTagResult extends RequestResult {
    @JSONField(name = "data")
    public ChannelTabItem[] items;

    @JSONType
    public static class ChannelTabItem {
        @JSONField(name = "id")
        public int id;

        @JSONField(name = "name")
        public String name;
    }
}
