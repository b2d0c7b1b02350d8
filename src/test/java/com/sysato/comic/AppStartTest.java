/*
 * Plays through a launch as a user would. WelcomeActivity asks for the storage permission and then
 * the phone permission. Each grant is handed back through onRequestPermissionsResult with the
 * request codes 1111 and 1112. After 3 simulated seconds pass for the splash, the test follows the
 * start of HomeActivity and checks that its feed shows the server's titles.
 */
package com.sysato.comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.sysato.comic.apps.ComicApps;
import com.sysato.comic.apps.HomeActivity;
import com.sysato.comic.apps.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

/**
 * The start: the manifest's Application and launcher, the user granting the two permissions WelcomeActivity asks
 * for, the splash ad ending in its no-fill path and the hand-over to HomeActivity, which shows the server's home
 * feed. It prints what the home screen shows (the README's start command runs this test).
 */
public class AppStartTest extends AppTestBase {

    @Test
    public void launcherHandsOverToHomeWithServerFeed() throws Exception {
        // The Robolectric application is the Application class declared in the manifest.
        assertTrue(app() instanceof ComicApps);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(welcome).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded before the callback runs, so any permission check the activity
        // makes agrees with the result it is given.
        shadowOf(app()).grantPermissions(storage);
        welcome.onRequestPermissionsResult(1111, storage, new int[]{PackageManager.PERMISSION_GRANTED});

        // The phone permission is asked for only after the storage result, so the last request
        // recorded is now the phone one.
        String[] phone = shadowOf(welcome).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, phone[0]);
        shadowOf(app()).grantPermissions(phone);
        welcome.onRequestPermissionsResult(1112, phone, new int[]{PackageManager.PERMISSION_GRANTED});

        // Runs the splash timers and the ad's failure path, after which WelcomeActivity starts
        // HomeActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        HomeActivity home = follow(welcome, HomeActivity.class).get();
        View root = home.getWindow().getDecorView();
        // "Popular" appears once the feed has arrived, so the texts collected afterwards include
        // the server's titles.
        waitFor(() -> texts(root).contains("Popular"));

        List<String> shown = texts(root);
        System.out.println("Home screen shows: " + shown);
        assertTrue(shown.contains("Iron Harbor"));
        assertTrue(shown.contains("Rose Letters"));
    }
}
