/*
 * An empty type carrying the LocalCache and JSONType markers, with an empty nested WebLine; it
 * binds no JSON keys.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.LocalCache;

@LocalCache
@JSONType
public class ApiWebLinesConf {

	@JSONType
	public static class WebLine {

	}

}
