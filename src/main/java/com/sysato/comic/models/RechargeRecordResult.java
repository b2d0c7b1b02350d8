/*
 * Binds one page of recharge records: the RequestResult fields plus a data array marked as page
 * data, whose record type declares no fields.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.ExtraPageCache;
import com.bravovio.web.annotations.PageData;

@ExtraPageCache
@JSONType
public class RechargeRecordResult extends RequestResult{



	@PageData
	@JSONField(name = "data")
	public RechargeRecordData[] data;

	@JSONType
	public static class RechargeRecordData {

	}
}
