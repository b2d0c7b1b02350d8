/*
 * Fastjson model for a paged expense record list whose data array maps to ExpenseItem, marked
 * PageData inside an ExtraPageCache type; both nested types declare no fields.
 */
package com.sysato.comic.models.record;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.ExtraPageCache;
import com.bravovio.web.annotations.PageData;

@JSONType
@ExtraPageCache
public class ExpensesResult {
    @JSONField(name = "data")
    @PageData
    public ExpenseItem[] data;

    @JSONType
    public static class ExpenseItem {
    }

    @JSONType
    public static class ExpenseEpisode {
    }
}
