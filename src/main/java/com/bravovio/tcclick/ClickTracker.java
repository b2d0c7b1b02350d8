/*
 * One tracker for the whole application keeps the start second of the current run in memory.
 * onAppStart sets it and makes sure a UDID exists in TcClickPrefs; onAppExit turns it into an
 * ActivityEntity row and resets it to 0. Calls must come as start, then exit: a start with no exit
 * is lost when the process ends, and a second start only moves the start time.
 */
package com.bravovio.tcclick;

import android.content.Context;
import android.text.TextUtils;

import com.bravovio.tcclick.db.TCClickDatabase;
import com.bravovio.tcclick.db.entity.ActivityEntity;

import java.util.UUID;

/**
 * 应用使用时长统计: onAppStart 记下开始时间, onAppExit 把这一次使用写入 activities 表.
 * Times are seconds since 1970, as the int columns start_at and end_at hold.
 */
public class ClickTracker {

    private static ClickTracker instance;

    private final Context context;

    // 0 while no run is open.
    private int startAt;

    private ClickTracker(Context context) {
        // Keeping the application context means the singleton holds on to no Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ClickTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ClickTracker(context);
        }
        return instance;
    }

    private static int currentSeconds() {
        // Milliseconds are divided by 1000 before the cast to int, so for example 12345 ms becomes
        // 12 s.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * 应用启动. The first start also gives this install its UDID.
     */
    public void onAppStart() {
        startAt = currentSeconds();
        if (TextUtils.isEmpty(TcClickPrefs.getUdid(context))) {
            TcClickPrefs.setUdid(context, UUID.randomUUID().toString());
        }
    }

    /**
     * 应用退出. A second call without a start in between records nothing.
     */
    public void onAppExit() {
        if (startAt == 0) {
            return;
        }
        ActivityEntity activity = new ActivityEntity();
        activity.activity = context.getPackageName();
        activity.startAt = startAt;
        activity.endAt = currentSeconds();
        TCClickDatabase.getInstance(context).getActivityDao().insert(activity);
        // The reset comes after the insert, so if the insert throws, the open run stays in
        // startAt.
        startAt = 0;
    }
}
