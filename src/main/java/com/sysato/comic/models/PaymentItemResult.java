/*
 * Binds a payment item reply: a status string plus an array under data whose entries each carry
 * only a string item_id.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class PaymentItemResult {

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "data")
    public PaymentItemResultData[] items;

    @JSONType
    public static class PaymentItemResultData {
        @JSONField(name = "item_id")
        public String itemId;
    }
}
