/*
 * Background service that performs the periodic refresh. startRefresh sends its action, and
 * onStartCommand then records the next update time, registers the favourites update checker and
 * schedules the next alarm. A static, lock-guarded task counter stops the service once it falls
 * back to zero. The work runs inline in onStartCommand, so the count returns to zero within the
 * same call.
 */
package com.sysato.comic.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.UpdateAlarmHelper;
import com.bravovio.util.PreferenceUtils;

import java.util.concurrent.locks.ReentrantLock;

public class ComicService extends Service {
    private static ReentrantLock lock = new ReentrantLock();
    /**
     * Static, so shared across instances; beginTask raises it, and endTask lowers it and calls
     * stopSelf at zero.
     */
    private static int runningTasks = 0;

    private void endTask() {
        lock.lock();

        runningTasks--;

        if (runningTasks == 0) {
            stopSelf();
        }

        lock.unlock();
    }

    private void beginTask(int count) {
        lock.lock();

        runningTasks += count;

        lock.unlock();
    }

    public static void startRefresh(Context context) {
        Intent intent = new Intent();
        // make implicit intent explicit since android 5.0
        if (Build.VERSION.SDK_INT >= 21) {
            intent.setPackage(context.getPackageName());
        }
        intent.setAction("com.mangadaily.comic.intent_refresh_data");
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PreferenceUtils.init(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mangadaily.comic.intent_refresh_data".equals(intent.getAction())) {
            beginTask(1);

            UpdateAlarmHelper.saveNextUpdateTime();

            FavoriteManager.registerUpdateChecker(getApplicationContext());

            UpdateAlarmHelper.scheduleRefreshAlarm(getApplicationContext());

            endTask();
        }

        // Asks the system to restart the service with the last intent if the process is killed
        // before the service stops itself.
        return START_REDELIVER_INTENT;
    }
}
