/*
 * Binds a generic post reply: the RequestResult fields plus the data key as a string and an
 * integer error_code.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class PostResult extends RequestResult {


	@JSONField(name = "data")
	public String result;

	@JSONField(name = "error_code")
	public int errorCode;

}
