/*
 * Binds an unlock reply: the RequestResult fields plus the data key read as a plain string.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class UnlockResult extends RequestResult {

	@JSONField(name = "data")
	public String result;
}
