/*
 * Background service that polls the push-message endpoint and shows the reply as a notification.
 * startIfNeeded starts it with the refresh action when enough time has passed and the network is
 * connected. onStartCommand allows one request per minute, counts the request as pending, stores
 * the refresh time and arms a six-hour alarm that restarts the service with the same action. The
 * response listener saves the message id, loads the optional image and posts the notification,
 * then decrements the shared pending count, stopping the service at zero. A start with any other
 * intent stops the service at once.
 */
package com.bravovio.pushmessage;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.bravovio.image.ImageLoader;
import com.bravovio.pushmessage.model.ApiPushMessages;
import com.bravovio.util.NetworkUtils;
import com.bravovio.util.PreferenceUtils;
import com.bravovio.util.ServiceUtils;
import com.bravovio.web.ApiResponse;
import com.bravovio.web.ResponseCallback;

import java.util.concurrent.locks.ReentrantLock;

public class PushService extends Service {
    private static final String TAG = PushService.class.getCanonicalName();
    /**
     * Static, so the lock and the count of unanswered requests are shared by every instance of the
     * service.
     */
    private static ReentrantLock lock = new ReentrantLock();
    private static int pendingCount = 0;

    /**
     * Decrements the pending count for each result it receives, including a null result or data of
     * another type, so a failed reply can still stop the service.
     */
    private ResponseCallback listener = new ResponseCallback() {
        @Override
        public void onResult(ApiResponse result) {
            if (result != null && result.data instanceof ApiPushMessages) {
                ApiPushMessages pushMessages = (ApiPushMessages) result.data;
                if ("success".equals(pushMessages.status) && pushMessages.data != null) {
                    final ApiPushMessages.MessageData msgData = pushMessages.data;

                    // Stored before showing, so the next refresh sends this id as min_id.
                    PreferenceUtils.putInt(PushService.this, "last_push_message_id", msgData.id);

                    PushService.loadAndShowNotification(PushService.this, msgData.title, msgData.description, msgData.imageUrl, msgData.clickUrl);
                }
            }
            onRequestFinished();
        }
    };

    /**
     * Uses time since boot, so the alarm fires 21,600,000 ms (six hours) later whatever the wall
     * clock does. The fixed request code 0 gives an equal PendingIntent each time, so a new alarm
     * replaces the earlier one.
     */
    private void scheduleNextRefresh() {
        PendingIntent sender = PendingIntent.getService(this, 0,
                new Intent(PushMessageHelper.getRefreshAction(this)).setClass(this, PushService.class), 0);
        long firstTime = SystemClock.elapsedRealtime();
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME, firstTime
                + 6 * 60 * 60 * 1000L, sender);
    }

    /**
     * Takes the shared lock so this update cannot interleave with the decrement in
     * onRequestFinished.
     */
    private void addPendingCount(int count) {
        lock.lock();
        pendingCount += count;
        lock.unlock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ServiceUtils.onServiceCreated(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any action other than refresh falls through to stopSelf below.
        if (null != intent) {
            String action = intent.getAction();
            if (PushMessageHelper.getRefreshAction(this).equals(action)) {
                long lastRefreshTime = PreferenceUtils.getLong(this, "last_refresh_time", 0L);
                long now = System.currentTimeMillis();
                // Allows at most one request per minute. With lastRefreshTime 1,000,000, a start
                // at 1,030,000 stops the service, while one at 1,060,000 sends a request.
                if (now >= lastRefreshTime + 1 * 60 * 1000) {
                    // Sends -1 when no message id has been stored yet.
                    int lastPushMessageId = PreferenceUtils.getInt(this, "last_push_message_id", -1);
                    PushMessageHelper.requestPushMessages(this, lastPushMessageId, listener);
                    // Counts this request so that onRequestFinished stops the service only after
                    // every reply has arrived.
                    incrementPendingCount();
                    PreferenceUtils.putLong(PushService.this, "last_refresh_time", now);
                    scheduleNextRefresh();//设定下次刷新

                    // Returns without stopping; the service stays alive until the pending count
                    // reaches zero.
                    return super.onStartCommand(intent, flags, startId);
                }
            }
        }
        PushService.this.stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    private static void showNotification(final Context context, final String title, final String description,
                           Bitmap bigIcon, final String clickUrl) {
        final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notify_icon)
                .setContentTitle(title)
                .setContentText(description)
                .setAutoCancel(true);

        if (null != bigIcon) {
            // 有大图，采用 NotificationCompat.BigPictureStyle
            NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle();
            s.setBigContentTitle(title).setSummaryText(description);
            s.bigPicture(bigIcon);
            builder.setStyle(s);
        } else {
            // 无大图，采用文本样式
            NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
            s.setBigContentTitle(title);
            s.bigText(description);
            builder.setStyle(s);
        }

        Intent pushMessageIntent = new Intent(PushMessageHelper.getPushMessageAction(context));
        pushMessageIntent.putExtra("push_message_url", clickUrl);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its
        // push_message_url extra always holds the latest message's URL.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, pushMessageIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // The fixed id 1499 makes each new message replace the previous notification instead of
        // stacking.
        nm.cancel(1499);
        nm.notify(1499, builder.build());
    }

    private static void loadAndShowNotification(final Context context, final String title, final String description,
                           String bigIconUrl, final String clickUrl) {

        // With an image URL, the notification waits for the image to load. If the listener passes
        // a null bitmap, showNotification falls back to the big-text style.
        if (!TextUtils.isEmpty(bigIconUrl)) {
            ImageLoader.loadImage(bigIconUrl, new ImageLoader.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(String url, Bitmap loadedData) {
                    showNotification(context, title, description, loadedData, clickUrl);
                }
            });
        } else {
            showNotification(context, title, description, (Bitmap)null, clickUrl);
        }
    }

    private void incrementPendingCount() {
        addPendingCount(1);
    }

    /**
     * Decrements under the lock and stops the service only when no request is left pending.
     */
    private void onRequestFinished() {
        lock.lock();
        pendingCount--;
        if (pendingCount == 0) {
            stopSelf();
        }
        lock.unlock();
    }

    /**
     * 外部调用，判断是否需要启动该服务.
     * @param force 为true时按6小时间隔判断，否则按1小时
     */
    public static void startIfNeeded(Context context, boolean force) {
        long lastRefreshTime = PreferenceUtils.getLong(context, "last_refresh_time", 0L);
        long now = System.currentTimeMillis();

        // force selects a six-hour gap (21,600,000 ms), otherwise a one-hour gap (3,600,000 ms).
        // With no stored time the default 0 lets the first check pass.
        if (now >= lastRefreshTime + (force ? 6 * 60 * 60 * 1000L : 1 * 60 * 60 * 1000) && NetworkUtils.isConnected(context)) {
            Intent intent = new Intent(context, PushService.class);
            intent.setAction(PushMessageHelper.getRefreshAction(context));
            ServiceUtils.startService(context, intent);
        }
    }
}
