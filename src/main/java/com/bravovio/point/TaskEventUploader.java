/*
 * Sends one task event for a user, task and app to the points server. ParamBuilder packs the three
 * ids, and SecurityUtils signs them with the current millisecond timestamp. The reply is parsed
 * into UploadTaskEventResult and passed to the caller's callback.
 */
package com.bravovio.point;

import com.bravovio.point.bean.UploadTaskEventResult;
import com.bravovio.util.SecurityUtils;
import com.bravovio.util.ParamBuilder;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.RequestExecutor;
import com.bravovio.web.ResponseCallback;

class TaskEventUploader {
    public static void uploadTaskEvent(int userId, int taskId, int appId, ResponseCallback callback) {
        HttpRequest request = HttpRequest.create("https://points.appserver.example/api/tasks/uploadTaskEvent");
        String rawData = ParamBuilder.create()
                .put("user_id", userId)
                .put("task_id", taskId)
                .put("app_id", appId)
                .build();
        // The same timestamp goes into the signature and into the s query value, so both sides of
        // the request carry one matching number.
        long s = System.currentTimeMillis();
        String data = SecurityUtils.sign(rawData, s);
        request.addQuery("data", data);
        request.addQuery("s", s);
        RequestExecutor.execute(request, UploadTaskEventResult.class, callback, 0, null);
    }
}
