/*
 * An empty fastjson-marked container with an empty nested ComicCustomContent; it binds no JSON
 * keys.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ComicCustomContentResult {

	@JSONType
	public static class ComicCustomContent {

	}
}
