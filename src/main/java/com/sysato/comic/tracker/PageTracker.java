/*
 * Lifecycle observer that times one screen and reports each visit through
 * TrackReporter.reportScreenTrack. ON_START stamps the start time and re-arms reporting. report,
 * called on ON_STOP or by the owner when navigating, sends one event per start and then marks it
 * done, so a later stop sends nothing. A static appStartTime, shared by all trackers, measures
 * total app time and is reset when a page reports an exit or a move to the background.
 */
package com.sysato.comic.tracker;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class PageTracker implements LifecycleObserver {
    private static long appStartTime = 0;
    private Context context;
    private String pageName;
    private String fromPage;

    private boolean reported;
    private long pageStartTime;
    private JSONObject extras;

    private PageTracker(Context context, String pageName, String fromPage) {
        this.context = context;
        this.pageName = pageName;
        this.fromPage = fromPage;
    }

    public static PageTracker create(Context context, Lifecycle lifecycle, String pageName, String fromPage) {
        PageTracker res = new PageTracker(context, pageName, fromPage);
        lifecycle.addObserver(res);
        return res;
    }

    public static void detach(Lifecycle lifecycle, PageTracker tracker) {
        lifecycle.removeObserver(tracker);
    }

    public void report(String toPage) {
        if (!reported) {
            long now = System.currentTimeMillis();
            // Elapsed milliseconds since ON_START, cast to int; for example, a start at 1000 and a
            // report at 4500 give 3500.
            int stayTime = (int) (now - pageStartTime);
            // Null means the app went to the background and _exit means the user left; both close
            // the app session, so the next start sets a new appStartTime.
            if (toPage == null || toPage.equals("_exit")) {
                putIntExtra("total_app_time", (int) (now - appStartTime));
                appStartTime = 0;
            }
            TrackReporter.reportScreenTrack(context, pageName, fromPage, toPage, stayTime, extras == null ? null : extras.toString());
            extras = null;
            // Sets the source for this page's next visit: _back after it navigated elsewhere, or
            // null (sent as _background) after the app went to the background.
            fromPage = toPage != null ? "_back" : null;
            reported = true;
        }
    }

    /**
     * Extras accumulate in one JSON object that report sends and then drops.
     */
    public void putIntExtra(String key, int value) {
        if (extras == null) {
            extras = new JSONObject();
        }
        try {
            extras.put(key, value);
        } catch (JSONException e) {

        }
    }

    public void putBooleanExtra(String key, boolean value) {
        if (extras == null) {
            extras = new JSONObject();
        }
        try {
            extras.put(key, value);
        } catch (JSONException e) {

        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void start() {
        reported = false;
        pageStartTime = System.currentTimeMillis();
        // Only the first page started since the last exit or backgrounding sets the app start
        // time.
        if (appStartTime == 0) {
            appStartTime = pageStartTime;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void stop() {
        report(null);
    }
}
