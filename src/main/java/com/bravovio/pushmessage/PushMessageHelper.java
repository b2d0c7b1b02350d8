/*
 * Builds the intent action names for push clicks and periodic refresh, each prefixed with the
 * app's package name. Also issues the push-message request, passing the last stored message id as
 * min_id and parsing the reply into ApiPushMessages.
 */
package com.bravovio.pushmessage;

import android.content.Context;

import com.bravovio.pushmessage.model.ApiPushMessages;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.RequestExecutor;
import com.bravovio.web.ResponseCallback;

public class PushMessageHelper {
    /**
     * 点击推送通知时触发的广播action.
     */
    public static String getPushMessageAction(Context context) {
        // The package-name prefix keeps the action distinct for each app that contains this code.
        return context.getPackageName() +  ".intent.action.push_message";
    }

    /**
     * 每隔6小时闹钟以这个action启动PushService，触发刷新，来实现定时刷新.
     */
    public static String getRefreshAction(Context context) {
        return context.getPackageName() + ".intent.action.refresh_data";
    }

    private static String apiDomain = "appserver.example";

    static void requestPushMessages(Context context, int lastPushMessageId, ResponseCallback callback) {
        // The host comes from apiDomain, so changing that field moves every push request.
        HttpRequest request = HttpRequest.create(String.format("https://game.center.%s/api/pushMessages/index", apiDomain));

        request.addQuery("min_id", lastPushMessageId).addQuery("package_name", context.getPackageName());
        RequestExecutor.execute(request, ApiPushMessages.class, callback, 0, null);
    }
}
