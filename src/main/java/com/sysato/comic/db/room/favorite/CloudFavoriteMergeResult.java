/*
 * fastjson binds the top-level JSON keys "status" and "data" to the two String fields of this
 * response holder.
 */
package com.sysato.comic.db.room.favorite;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class CloudFavoriteMergeResult {
    @JSONField(name = "status")
    public String status;
    @JSONField(name = "data")
    public String data;
}
