/*
 * Binds a favorites update reply: an array under data of items with id, update time and episode
 * count. Each item also has a local sortKey, and a raw Comparator orders items by it, largest
 * first.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import java.util.Comparator;

@JSONType
public class FavoriteUpdateResult {
    @JSONField(name = "data")
    public FavoriteUpdateItem[] items;

    @JSONType
    public static class FavoriteUpdateItem implements Comparator{
        @JSONField(name = "id")
        public int id;

        @JSONField(name = "updated_at")
        public long updatedAt;

        @JSONField(name = "episodes_count")
        public int episodesCount;

        /**
         * Has no JSONField key, and compareSortKey reads only this field.
         */
        public long sortKey;

		// Descending by sortKey
		public int compareSortKey(FavoriteUpdateItem item1, FavoriteUpdateItem item2) {
			 if(item1 != null && item2 != null && item1.sortKey > item2.sortKey){
					return -1;
			 }else if(item1 != null && item2 != null && item1.sortKey < item2.sortKey){
					return 1;
			}else {
				return 0;
			}
		}

		/**
		 * Casts both arguments and delegates to compareSortKey: keys 10 and 4 give -1, which puts
		 * 10 first, and a null on either side gives 0.
		 */
		@Override
		public int compare(Object o1, Object o2) {
			return compareSortKey((FavoriteUpdateItem)o1,(FavoriteUpdateItem)o2);
		}
    }
}
