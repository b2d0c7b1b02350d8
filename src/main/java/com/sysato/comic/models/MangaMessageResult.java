/*
 * An empty reply container with a Serializable message item whose only field, isNew, starts true.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.MemoryCache;

import java.io.Serializable;

@MemoryCache
@JSONType
public class MangaMessageResult {

	@JSONType
	public static class MangaMessageItemResult implements Serializable {

		public boolean isNew = true;

	}
}
