/*
 * Maps the server's JSON answer through fastjson annotations: the top-level "data" object becomes
 * ImageData, whose "image_url" key fills imageUrl.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

/**
 * Answer to a head image upload; data carries the new image address.
 */
@JSONType
public class ChangeImageResult extends RequestResult {

    @JSONField(name = "data")
    public ImageData data;

    @JSONType
    public static class ImageData {

        @JSONField(name = "image_url")
        public String imageUrl;
    }
}
