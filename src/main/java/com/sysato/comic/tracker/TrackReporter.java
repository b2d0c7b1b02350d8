/*
 * Static helpers that post tracking events for screen transitions, image load failures and a
 * one-off activation, each as a signed, encoded POST body sent through RequestExecutor with
 * PostResult as the response type. Screen and image reports pass no callback. Only activation
 * waits for the result, so it can record in PreferenceUtils that it succeeded and not send again.
 * getActivityShortName turns a component into the simple class name used as a page name.
 */
package com.sysato.comic.tracker;

import android.content.ComponentName;
import android.content.Context;

import com.sysato.comic.models.PostResult;
import com.bravovio.ad.DeviceInfo;
import com.bravovio.util.BodyEncoder;
import com.bravovio.util.ParamBuilder;
import com.bravovio.util.PreferenceUtils;
import com.bravovio.web.ApiResponse;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.RequestExecutor;
import com.bravovio.web.ResponseCallback;

public class TrackReporter {

    public static void reportScreenTrack(final Context context, String pageName, String fromPage, String toPage, int duration, String extra) {
        // A null source or target means the app was in the background and is sent as the literal
        // _background.
        String from = fromPage == null ? "_background" : fromPage;
        String to = toPage == null ? "_background" : toPage;
        // The timestamp is in whole seconds, cast to int.
        ParamBuilder paramBuilder = ParamBuilder.create().put("current", pageName).put("from", from).put("to", to)
                .put("play_stay_time", duration).put("extra_data", extra).put("device", DeviceInfo.getDeviceInfo(context))
                .put("timestamp", (int) (System.currentTimeMillis() / 1000));

        RequestExecutor.execute(HttpRequest.post("http://api.app.example/api/track/screenTrack").addSignQuery()
                .setBody(BodyEncoder.encode(paramBuilder.toMap())), PostResult.class, (ResponseCallback) null);
    }

    public static void reportImageError(final Context context, String imgUrl, Throwable failure, int cartoonId, int episodeId) {
        // failure is dereferenced for its message, so it must be non-null.
        ParamBuilder paramBuilder = ParamBuilder.create().put("device", DeviceInfo.getDeviceInfo(context)).put("cartoon_id", cartoonId)
                .put("episode_id", episodeId).put("image_url", imgUrl).put("error_message", failure.getMessage())
                .put("timestamp", (int) (System.currentTimeMillis() / 1000));

        RequestExecutor.execute(HttpRequest.post("http://api.app.example/api/track/errorPictureReport")
                .setBody(BodyEncoder.encode(paramBuilder.toMap())).addSignQuery(), PostResult.class, (ResponseCallback) null);
    }

    public static void reportActivate(final Context context, final boolean fromReferrer) {
        // Sends only while no referrer-backed activation has succeeded, and then only for a
        // referrer call or when no activation has succeeded yet; for example, a plain launch after
        // a plain activation sends nothing, but a later referrer call still sends once.
        if (!PreferenceUtils.getBoolean(context, "has_upload_activate_with_referrer",
                false) && (fromReferrer || !PreferenceUtils.getBoolean(context, "has_upload_activate", false))) {
            ParamBuilder paramBuilder = ParamBuilder.create()
                    .put("device", DeviceInfo.getDeviceInfo(context))
                    .put("timestamp", (int) (System.currentTimeMillis() / 1000));

            RequestExecutor.execute(HttpRequest.post("http://api.app.example/api/track/activate").addSignQuery()
                    .setBody(BodyEncoder.encode(paramBuilder.toMap())), PostResult.class, (ApiResponse response) -> {
                // The flags are set only on a successful PostResult; a failed or empty response
                // leaves them unset, so a later call retries.
                if (response != null && response.data instanceof PostResult) {
                    if (((PostResult) response.data).isSuccess()) {
                        if (fromReferrer) {
                            PreferenceUtils.putBoolean(context, "has_upload_activate_with_referrer",
                                    true);
                        }
                        PreferenceUtils.putBoolean(context, "has_upload_activate", true);
                    }
                }
            });
        }
    }

    public static String getActivityShortName(ComponentName info) {
        String className = "UnknownActivity";
        if (info != null) {
            className = info.getClassName();
            // For example, a.b.ReaderActivity becomes ReaderActivity; a name without a dot is kept
            // whole, and a null component gives UnknownActivity.
            int start = className.lastIndexOf('.');
            if (start >= 0) {
                className = className.substring(start + 1);
            }
        }
        return className;
    }
}
