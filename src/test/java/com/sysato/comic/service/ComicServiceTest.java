/*
 * Runs the favorite-update check from the refresh broadcast to the bookcase screen. Favorites are
 * stored in the Room database first, then the refresh broadcast is sent and the service start the
 * app asked for is run by hand, since Robolectric records service starts without running them. The
 * test then checks the notification text and the isNew flags against the server's answer. It fires
 * the next alarm to check that it starts the refresh again, and taps the notification to reach the
 * bookcase row marked new.
 */
package com.sysato.comic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.mangadaily.comic.R;
import com.sysato.comic.AppTestBase;
import com.sysato.comic.apps.BookCaseActivity;
import com.sysato.comic.apps.HomeActivity;
import com.sysato.comic.db.room.favorite.ComicFavorite;
import com.sysato.comic.db.room.favorite.ComicFavoriteDao;
import com.sysato.comic.db.room.favorite.ComicFavoriteRoomDatabase;
import com.sysato.comic.layouts.items.CartoonItemView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The favorite-update check: the refresh alarm reaches ComicReceiver, which starts ComicService; the server's
 * updates mark favorites new and post a notification, whose tap opens the bookcase's favorites.
 */
public class ComicServiceTest extends AppTestBase {

    /**
     * Every favorite is stored with episodeStatus 1; only the id, name and episode count differ.
     */
    private static ComicFavorite favorite(int id, String name, int episodes) {
        ComicFavorite favorite = new ComicFavorite();
        favorite.id = id;
        favorite.name = name;
        favorite.episodeCount = episodes;
        favorite.episodeStatus = 1;
        return favorite;
    }

    /** Runs the service start that the app asked Android for. */
    private static void runStartedService() {
        Intent start;
        do {
            start = shadowOf(app()).getNextStartedService();
            // Fails as soon as the queue of started services runs out without the refresh action,
            // instead of looping forever.
            assertNotNull("no refresh service start", start);
        } while (!"com.mangadaily.comic.intent_refresh_data".equals(start.getAction()));
        // startCommand(0, 1) passes flags 0 and start id 1 to the service, which then does the
        // check.
        Robolectric.buildService(ComicService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void refreshAlarmMarksUpdatedFavoritesAndTapOpensThem() throws Exception {
        ComicFavoriteDao dao = ComicFavoriteRoomDatabase.getInstance(app()).getFavoriteDao();
        dao.insert(favorite(1, "Iron Harbor", 3));
        dao.insert(favorite(2, "Lunch Club", 3));
        ComicFavorite removed = favorite(3, "Rose Letters", 1);
        // The third favorite carries modifyStatue -1 and is expected below to stay not new.
        removed.modifyStatue = -1;
        dao.insert(removed);

        app().sendBroadcast(new Intent("com.mangadaily.comic.intent_refresh_data_receiver"));
        // Idling delivers the broadcast, whose receiver asks Android to start the service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runStartedService();

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(1000) != null);
        Notification shown = shadowOf(nm).getNotification(1000);
        // Only the first favorite, stored with 3 episodes, is reported updated to episode 5; the
        // second, also stored with 3, is not listed and stays not new.
        assertEquals("Iron Harbor updated to episode 5\n", shadowOf(shown).getContentText().toString());
        assertEquals(1, dao.getFavorite(1).isNew);
        assertEquals(0, dao.getFavorite(2).isNew);
        assertEquals(0, dao.getFavorite(3).isNew);

        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(am).getNextScheduledAlarm();
        // After a run the next check is scheduled more than eleven hours ahead.
        assertTrue(next.triggerAtTime > System.currentTimeMillis() + 11 * 3600 * 1000L);
        // Firing the scheduled PendingIntent starts the refresh service again.
        next.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent again = shadowOf(app()).getNextStartedService();
        assertEquals("com.mangadaily.comic.intent_refresh_data", again.getAction());

        // HomeActivity is built before the tap, and the tap then starts BookCaseActivity.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shown.contentIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(BookCaseActivity.class.getName(), opened.getComponent().getClassName());
        BookCaseActivity bookcase = Robolectric.buildActivity(BookCaseActivity.class, opened).setup().get();
        View root = bookcase.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("Iron Harbor"));
        CartoonItemView row = (CartoonItemView) findRow(root, "Iron Harbor");
        assertEquals(View.VISIBLE, row.topLeftMarkView.getVisibility());
        // The row of the updated comic shows its corner mark with the "has new" drawable.
        assertEquals(R.drawable.bookcase_has_new, shadowOf(row.topLeftMarkView.getDrawable()).getCreatedFromResId());
    }

    /**
     * Depth-first search that returns the first CartoonItemView whose texts contain the title, or
     * null.
     */
    private static View findRow(View view, String title) {
        if (view instanceof CartoonItemView && texts(view).contains(title)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findRow(group.getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
