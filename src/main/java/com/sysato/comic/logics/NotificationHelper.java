/*
 * Posts and cancels the app's status-bar notifications through NotificationManager. Each show
 * method builds its notification with NotificationCompat, picks a small icon by API level and
 * posts it under a fixed id, which it returns. Posting again with the same id replaces the
 * notification, and passing the id to cancelNotification removes it.
 */
package com.sysato.comic.logics;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.mangadaily.comic.R;
import com.sysato.comic.apps.BookCaseActivity;

//创建通知栏
public class NotificationHelper {

    //启动下载的通知栏
    public static int showCommonNotification(Context context, String strTicker, String strTitle, String strMessage) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // Devices below API 21 get the launcher icon; newer ones get a separate drawable.
            if (Build.VERSION.SDK_INT < 21) {
                builder.setSmallIcon(R.mipmap.app_icon);
            } else {
                builder.setSmallIcon(R.drawable.notify_download_icon);
            }
        builder.setTicker(strTicker);
        builder.setContentTitle(strTitle);
        builder.setContentText(strMessage);
        builder.setWhen(System.currentTimeMillis());
        Intent intent = new Intent(context, BookCaseActivity.class);
        intent.putExtra("type", 0);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
        // target, so a tap always carries the latest extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = builder.build();
        // Tapping the notification removes it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.contentIntent = contentIntent;
        // Fixed id, so each new call replaces the notification shown before.
        int resId = 1003;
        nm.notify(resId, notification);
        return resId;
    }

    //更新通知栏的下载进度
    public static int showProgressNotification(Context context, String strTicker, String strTitle, String strMessage, int progress) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        if (Build.VERSION.SDK_INT < 21) {
            builder.setSmallIcon(R.mipmap.app_icon);
        } else {
            builder.setSmallIcon(R.drawable.notify_download_icon);
        }
        builder.setTicker(strTicker);
        builder.setContentTitle(strTitle);
        builder.setContentText(strMessage);
        builder.setWhen(System.currentTimeMillis());
        // Determinate bar out of 100, so a progress of 45 shows 45%.
        builder.setProgress(100, progress, false);
        Notification notification = builder.build();
        // Ongoing means the user cannot swipe it away. It has no content intent, so only
        // cancelNotification with the returned id 1002 removes it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        int resId = 1002;
        nm.notify(resId, notification);
        return resId;
    }
    //取消通知栏
    public static void cancelNotification(Context context, int notificationId){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
    }

    public static int showFavoriteNotification (Context context, String title, String message, String url) {
        NotificationManager notifactionManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.app_icon);
        builder.setTicker(title);
        // The title argument becomes the ticker, message the content title, and url the content
        // text.
        builder.setContentTitle(message);
        builder.setContentText(url);
        builder.setWhen(System.currentTimeMillis());

        // Replaces the icon set above, so on API 21 and newer the notify_icon drawable is shown.
        if (Build.VERSION.SDK_INT < 21) {
            builder.setSmallIcon(R.mipmap.app_icon);
        } else {
            builder.setSmallIcon(R.drawable.notify_icon);
        }

        Intent intent = new Intent("com.mangadaily.comic.intent_update_favorite_comic_receiver");
        int tag = 0;

        intent.putExtra("favorite_comic_notify_tag", tag);

        // FLAG_UPDATE_CURRENT keeps an existing pending intent for request code 0 and replaces its
        // extras with these.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification  = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.contentIntent = contentIntent;
        int notificationId = 1000;
        notifactionManager.notify(notificationId, notification);
        return notificationId;
    }

}
