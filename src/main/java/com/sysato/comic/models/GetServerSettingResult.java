/*
 * Binds a server settings reply: the inherited RequestResult fields plus one boolean read from
 * is_analyse_network.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.MemoryCache;

@MemoryCache
@JSONType
public class GetServerSettingResult extends RequestResult {

    @JSONField(name = "is_analyse_network")
    public boolean analyseNetwork;
}
