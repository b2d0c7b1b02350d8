/*
 * Binds a picture-list reply: a status string plus an array under data of pictures, each with
 * image URL, width, height and size read from JSON.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache
public class ApiComicPicturesResult {
    @JSONField(name = "status")
    public String status;

    @JSONField(name = "data")
    public ApiPictureResult[] pictures;

    @JSONType
    public static class ApiPictureResult {
        @JSONField(name = "image_url")
        public String imageUrl;

        @JSONField(name = "width")
        public int width;

        @JSONField(name = "height")
        public int height;

        @JSONField(name = "size")
        public int size;

        /**
         * There is no JSONField key here, so it is not tied to a snake_case JSON name, and it
         * starts null.
         */
        public String filePath;
        /**
         * It starts at -1 so that an entry whose position was never assigned can be told apart
         * from one at position 0.
         */
        public int index = -1;
    }
}
