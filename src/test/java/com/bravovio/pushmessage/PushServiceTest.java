/*
 * Tests push messages against the stub server. The first test finds the PushService start that the
 * app asked Android for, runs it, and checks the posted notification. It then sends the
 * notification's content intent twice, once while HomeActivity is resumed and once after it is
 * paused, to see which activity opens the link. The second test starts the refresh action twice. A
 * repeat within a minute stops at once and leaves last_refresh_time untouched. A repeat after the
 * time is moved back 61 seconds runs but posts nothing. Both tests rely on the preferences the
 * first service run writes.
 */
package com.bravovio.pushmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bravovio.util.PreferenceUtils;
import com.sysato.comic.AppTestBase;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.apps.HomeActivity;
import com.sysato.comic.apps.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Push messages: the app's start asks for PushService, which fetches the next message from the server and posts
 * it; a tap goes to ComicReceiver's push action, which opens the message's link.
 */
public class PushServiceTest extends AppTestBase {

    /** The PushService start the app asked Android for, run. */
    private static ServiceController<PushService> runStartedPushService() {
        // Consumes started services until it finds PushService, skipping any other service the app
        // started; it fails if the queue runs out first. The run uses flags 0 and startId 1.
        Intent start;
        do {
            start = shadowOf(app()).getNextStartedService();
            assertNotNull("no push service start", start);
        } while (!PushService.class.getName().equals(start.getComponent().getClassName()));
        return Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void fetchedMessageIsPostedAndTapOpensItsLink() throws Exception {
        ServiceController<PushService> service = runStartedPushService();
        // 1499 is the notification id this test reads the posted message under.
        waitFor(() -> shadowOf(notifications()).getNotification(1499) != null);
        Notification shown = shadowOf(notifications()).getNotification(1499);
        assertEquals("Iron Harbor episode 5", shadowOf(shown).getContentTitle().toString());
        assertEquals("The Lighthouse is out now.", shadowOf(shown).getContentText().toString());
        // The id of the message just posted is stored in preferences.
        assertEquals(1, PreferenceUtils.getInt(app(), "last_push_message_id", -1));
        // Once the message is posted, the service stops itself.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Clears the starts left over from HomeActivity's setup, so the next started activity is
        // the one the tap caused.
        shadowOf(home.get()).clearNextStartedActivities();
        // While HomeActivity is resumed, the link opens DetailActivity for cartoon 1 straight from
        // the home screen.
        shown.contentIntent.send();
        waitFor(() -> shadowOf(home.get()).peekNextStartedActivity() != null);
        Intent opened = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("cartoon_id", -1));

        // Once home is paused, the same tap starts WelcomeActivity from the application instead,
        // and passes the link as "push_message_url".
        home.pause();
        shown.contentIntent.send();
        // A single idle is enough here because no background thread takes part.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("com.dailymanga://cartoon/1", start.getStringExtra("push_message_url"));
    }

    @Test
    public void refreshWithinAMinuteAsksNothingAndNoNewMessagePostsNothing() throws Exception {
        runStartedPushService();
        waitFor(() -> shadowOf(notifications()).getNotification(1499) != null);
        notifications().cancelAll();
        // Kept so the test can show that the quick refresh below does not move the timestamp.
        long last = PreferenceUtils.getLong(app(), "last_refresh_time", 0L);

        Intent refresh = new Intent(PushMessageHelper.getRefreshAction(app())).setClass(app(), PushService.class);
        ServiceController<PushService> soon = Robolectric.buildService(PushService.class, refresh).create().startCommand(0, 2);
        // The service stops inside startCommand itself, with no waiting, because the last refresh
        // was less than a minute ago.
        assertTrue(shadowOf(soon.get()).isStoppedBySelf());
        assertEquals(last, PreferenceUtils.getLong(app(), "last_refresh_time", 0L));

        // Moving the time back 61 seconds puts the last refresh just over a minute ago, so this
        // refresh goes on to ask the server.
        PreferenceUtils.putLong(app(), "last_refresh_time", last - 61 * 1000L);
        ServiceController<PushService> later = Robolectric.buildService(PushService.class, refresh).create().startCommand(0, 3);
        waitFor(() -> shadowOf(later.get()).isStoppedBySelf());
        // cancelAll removed the earlier notification, so a null result means the refresh posted
        // nothing new.
        assertNull(shadowOf(notifications()).getNotification(1499));
    }
}
