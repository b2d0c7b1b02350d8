/*
 * Checks the app's tracking: activation reports, screen tracks sent to the stub server, the local
 * activity-time database and reports of reader pages that fail to load. tracks reads the server's
 * recorded events by reflection and is shared with ReferrerReceiverTest, while launchToHome grants
 * both startup permissions and follows WelcomeActivity to HomeActivity. Tests wait on preference
 * flags or on event counts, because the reports are sent off the main thread.
 */
package com.sysato.comic.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.bravovio.tcclick.ClickTracker;
import com.bravovio.tcclick.db.TCClickDatabase;
import com.bravovio.util.PreferenceUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sysato.comic.AppTestBase;
import com.sysato.comic.apps.HomeActivity;
import com.sysato.comic.apps.WelcomeActivity;
import com.sysato.comic.apps.read.ReadActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Job 29: the pages' screen tracks, the activation report and the click-tracking database, from the launcher to
 * the double-back exit.
 */
public class TrackingTest extends AppTestBase {

    /** What the stub server recorded of one kind of track report. */
    public static List<JSONObject> tracks(StubServer server, String kind) throws Exception {
        // The server keeps its events in a private "data" object whose "trackEvents" list is read
        // by reflection, so renaming either field breaks every caller.
        Field dataField = StubServer.class.getDeclaredField("data");
        dataField.setAccessible(true);
        Object data = dataField.get(server);
        Field events = data.getClass().getDeclaredField("trackEvents");
        events.setAccessible(true);
        List<JSONObject> out = new ArrayList<>();
        // Copies the matching events while holding the data object's monitor, so callers get their
        // own list.
        synchronized (data) {
            for (Object event : (List<?>) events.get(data)) {
                if (kind.equals(((JSONObject) event).getString("kind"))) {
                    out.add((JSONObject) event);
                }
            }
        }
        return out;
    }

    private HomeActivity launchToHome() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app()).grantPermissions(storage);
        // The storage and phone results go in that order, with request codes 1111 and 1112, and
        // the three-second idle then lets the welcome screen move on to HomeActivity.
        welcome.onRequestPermissionsResult(1111, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        shadowOf(app()).grantPermissions(phone);
        welcome.onRequestPermissionsResult(1112, phone, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return follow(welcome, HomeActivity.class).get();
    }

    @Test
    public void launchAndDoubleBackExitAreTrackedAndRecorded() throws Exception {
        // AppTestBase dropped the ClickTracker of an earlier test's application: this run's starts as ComicApps.onCreate starts it.
        ClickTracker.getInstance(app()).onAppStart();

        HomeActivity home = launchToHome();
        waitFor(() -> PreferenceUtils.getBoolean(app(), "has_upload_activate", false));
        // Exactly one activation is recorded: it is not sent again once the flag is set.
        assertEquals(1, tracks(server, "activate").size());
        JSONObject device = JSONObject.parseObject(tracks(server, "activate").get(0).getString("device"));
        assertEquals("com.mangadaily.comic", device.getString("package_name"));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        home.dispatchKeyEvent(back);
        // The second back press exits the app; together with the first it sends the exit screen
        // track.
        home.dispatchKeyEvent(back);
        assertTrue(home.isFinishing());
        waitFor(() -> tracks(server, "screenTrack").size() >= 2);

        // Index 0 is the welcome-to-home track and index 1 the exit, so the order the tracks are
        // recorded in matters.
        JSONObject welcome = tracks(server, "screenTrack").get(0);
        assertEquals("WelcomeActivity", welcome.getString("current"));
        assertEquals("HomeActivity", welcome.getString("to"));
        JSONObject exit = tracks(server, "screenTrack").get(1);
        assertEquals("HomeActivity", exit.getString("current"));
        assertEquals("WelcomeActivity", exit.getString("from"));
        assertEquals("_exit", exit.getString("to"));
        assertTrue(exit.getString("extra_data").contains("total_app_time"));

        Cursor rows = TCClickDatabase.getInstance(app()).getOpenHelper().getReadableDatabase()
                .query("SELECT activity, start_at, end_at FROM activities");
        // The activities table has one row for the whole session, keyed by the package name, and
        // its end time is not before its start time.
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("com.mangadaily.comic", rows.getString(0));
        assertTrue(rows.getInt(1) > 0 && rows.getInt(2) >= rows.getInt(1));
        rows.close();
    }

    /** Activation is sent until one succeeds; an install referrer sends it once more, and only once. */
    @Test
    public void activationIsSentOnceWithoutAndOnceWithReferrer() throws Exception {
        TrackReporter.reportActivate(app(), false);
        waitFor(() -> PreferenceUtils.getBoolean(app(), "has_upload_activate", false));
        // This second call adds no activation because the flag is already set.
        TrackReporter.reportActivate(app(), false);

        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName())
                .putExtra("referrer", "utm_source=friend");
        app().sendBroadcast(referrer);
        waitFor(() -> PreferenceUtils.getBoolean(app(), "has_upload_activate_with_referrer", false));
        // The second broadcast must add nothing, which leaves two activations in all.
        app().sendBroadcast(referrer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The idle and the sleep give a second referrer report time to reach the server before the
        // count is taken.
        Thread.sleep(300);
        assertEquals(2, tracks(server, "activate").size());
    }
    /** A reader page that fails to load (here: it cannot be decoded on this host) is reported with its URL. */
    @Test
    public void failedReaderPageIsReported() throws Exception {
        Intent read = new Intent(app(), ReadActivity.class).putExtra("cartoon_id", 1).putExtra("episode_id", 101)
                .putExtra("episode_index", 0);
        ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, read).setup().get();
        List<SimpleDraweeView> pages = new ArrayList<>();
        waitFor(() -> collectPages(reader.getWindow().getDecorView(), pages));
        // Shown on screen, the page's image is requested.
        pages.get(0).getTopLevelDrawable().setVisible(true, false);
        waitFor(() -> tracks(server, "errorPictureReport").size() > 0);
        JSONObject report = tracks(server, "errorPictureReport").get(0);
        assertEquals("1", report.getString("cartoon_id"));
        assertEquals("101", report.getString("episode_id"));
        // The report carries the cartoon and episode ids as strings and the server URL of the
        // failed page.
        assertTrue(report.getString("image_url").startsWith(base + "/pages/"));
    }

    /**
     * Collects drawee views that have a controller and does not look inside them. It returns true
     * once any was found, so it can serve as a waitFor condition; repeated calls keep appending,
     * and the test only reads the first element.
     */
    private static boolean collectPages(View view, List<SimpleDraweeView> out) {
        if (view instanceof SimpleDraweeView && ((SimpleDraweeView) view).getController() != null) {
            out.add((SimpleDraweeView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectPages(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return !out.isEmpty();
    }
}
