/*
 * fastjson model of the push-message reply: a status string and at most one message. The message
 * carries an id, title, description, image URL and click URL, with the keys image_url and
 * click_url mapped to camel-case fields.
 */
package com.bravovio.pushmessage.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiPushMessages {
    @JSONType
    public static class MessageData {
        @JSONField(name = "id")
        public int id;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "description")
        public String description;

        @JSONField(name = "image_url")
        public String imageUrl;

        @JSONField(name = "click_url")
        public String clickUrl;
    }

    @JSONField(name = "status")
    public String status;

    /**
     * When this is null, PushService shows nothing and keeps the stored message id.
     */
    @JSONField(name = "data")
    public MessageData data;
}
