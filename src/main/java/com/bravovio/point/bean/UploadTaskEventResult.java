/*
 * Holds the JSON answer that fastjson fills by the names given in @JSONField: a status string and
 * a data object with show_toast and message.
 */
package com.bravovio.point.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Answer of api/tasks/uploadTaskEvent.
 */
public class UploadTaskEventResult {
    public static class Data {
        @JSONField(name = "show_toast")
        public boolean showToast;

        @JSONField(name = "message")
        public String message;
    }

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "data")
    public Data data;
}
