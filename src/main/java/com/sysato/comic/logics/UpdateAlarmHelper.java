/*
 * Keeps a refresh time twelve hours ahead in preferences and sets a broadcast alarm for that
 * stored time; startUpdateService triggers a refresh right away instead.
 */
package com.sysato.comic.logics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sysato.comic.service.ComicService;
import com.bravovio.util.PreferenceUtils;

public class UpdateAlarmHelper {
	public static void saveNextUpdateTime() {
		long newTime = System.currentTimeMillis() + 12 * 3600 * 1000;
		PreferenceUtils.putLong("last_update_time", newTime);
	}
	
	public static void startUpdateService(Context context) {
		ComicService.startRefresh(context);
	}
	
    public static void scheduleRefreshAlarm(Context context) {
        Intent startIntent = new Intent("com.mangadaily.comic.intent_refresh_data_receiver");
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, startIntent, 0);
        AlarmManager mAlarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first replaces any earlier alarm set with the same PendingIntent.
        mAlarmMgr.cancel(pIntent);
        // If saveNextUpdateTime never ran, time is -1, a moment in the past, so the alarm fires at
        // once.
        long time = PreferenceUtils.getLong("last_update_time", -1L);
        mAlarmMgr.set(AlarmManager.RTC_WAKEUP, time, pIntent);
    }
}
