/*
 * Binds one page of reward entries: a total count marked as the page total, and an item array
 * marked as page data, whose item type declares no fields.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.ExtraPageCache;
import com.bravovio.web.annotations.PageData;
import com.bravovio.web.annotations.PageTotalCount;

@ExtraPageCache
@JSONType
public class DetailRewardResult {
  @PageTotalCount
  @JSONField(name = "total")
  public int total;

  @PageData
  @JSONField(name = "data")
  public DetailRewardItemResult[] data;

  @JSONType
  public static class DetailRewardItemResult {

  }
}
