/*
 * Uploads a task event and shows a reward message when the server allows it. If the reply has
 * status success, a payload, and showToast set, the payload's message appears as a short
 * HTML-formatted toast with its text centred. Nothing is kept between calls.
 */
package com.bravovio.point;

import android.app.Activity;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovio.point.bean.UploadTaskEventResult;
import com.bravovio.web.ResponseCallback;
import com.bravovio.web.ApiResponse;

public class TaskRewardNotifier {
    /**
     * Walks the view tree depth first and centres every TextView leaf horizontally. A ViewGroup is
     * only recursed into, and any other view is left alone.
     */
    private static void centerTextInView(View root) {
        if (root instanceof ViewGroup) {
            int childCount = ((ViewGroup) root).getChildCount();
            for (int i = 0; i < childCount; i++) {
                centerTextInView(((ViewGroup) root).getChildAt(i));
            }
        } else if (root instanceof TextView) {
            ((TextView) root).setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    public static void uploadAndShowReward(final Activity activity, int userId, int taskId, int appId) {
        TaskEventUploader.uploadTaskEvent(userId, taskId, appId, new ResponseCallback() {
            @Override
            public void onResult(ApiResponse result) {
                if (result.data != null) {
                    UploadTaskEventResult taskEventData = (UploadTaskEventResult) result.data;
                    // Comparing from the literal keeps a null status from throwing. A missing
                    // payload or showToast false shows nothing.
                    if ("success".equals(taskEventData.status) && taskEventData.data != null &&
                            taskEventData.data.showToast) {
                        showHtmlToast(activity, taskEventData.data.message);
                    }
                }
            }
        });
    }

    private static void showHtmlToast(Activity activity, String text) {
        Toast toast = Toast.makeText(activity, Html.fromHtml(text), Toast.LENGTH_SHORT);
        // A null view fails both instanceof checks, so nothing is centred and the toast still
        // shows.
        centerTextInView(toast.getView());
        toast.show();
    }
}
