/*
 * Runs FamilyActivity against the stub server. The tests cover the app grid and the suggestion
 * loading, taps that open a market page or launch an installed app, and an unreachable server
 * whose error text retries when tapped. Before each test the static icon size is reset so every
 * activity measures again. installWithLauncher registers a package and its launcher entry with
 * Robolectric's package manager, so the screen can tell installed apps from missing ones. grid
 * reads the tiles from the first child of the family container.
 */
package com.bravovio.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import com.sysato.comic.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

/**
 * Job 31: the family-apps screen. Nothing in the app starts it (the first commit names it nowhere else), so it is
 * started as Android starts a declared activity.
 */
public class FamilyActivityTest extends AppTestBase {

    /**
     * Zeroing the static before each test keeps a size worked out by an earlier test's activity
     * from carrying over. If the field is renamed, getDeclaredField throws and every test here
     * fails.
     */
    @Before
    public void measureForThisScreen() throws Exception {
        // The sizes are kept in statics, worked out by the first FamilyActivity of the process.
        Field iconSize = FamilyActivity.class.getDeclaredField("appIconSize");
        iconSize.setAccessible(true);
        iconSize.setInt(null, 0);
    }

    /**
     * Registers both the package and a MAIN/LAUNCHER resolve entry limited to that package, so a
     * launch-intent lookup for pkg resolves to pkg + ".Main".
     */
    private static void installWithLauncher(String pkg) {
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        packages.installPackage(info);
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = pkg;
        main.activityInfo.name = pkg + ".Main";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(pkg), main);
    }

    /**
     * The grid is taken to be the container's first child; the test taps child 1 later as the
     * suggestion.
     */
    private static ViewGroup grid(FamilyActivity family) {
        return (ViewGroup) ((ViewGroup) family.findViewById(R.id.ll_qx_family_container)).getChildAt(0);
    }

    @Test
    public void gridAndSuggestionFromServerOpenOrLaunchOnTap() throws Exception {
        installWithLauncher("com.example.tideradio.lite");
        FamilyActivity family = Robolectric.buildActivity(FamilyActivity.class).setup().get();
        View root = family.getWindow().getDecorView();
        // Both texts are needed: the suggestion comes from the server answer, and "Tide Radio"
        // shows only once the list is on screen.
        waitFor(() -> texts(root).contains("Try Puzzle Town Relaxing puzzles, one a day.")
                && texts(root).contains("Tide Radio"));
        // The test also waits for the second row to be laid out, because the position checks below
        // need non-zero sizes.
        waitFor(() -> grid(family).getChildAt(3).getWidth() > 0);

        // Three to a row on this screen; the last row is filled up with "Stay tuned".
        ViewGroup grid = grid(family);
        List<String> shown = texts(grid);
        // Four apps at three per row fill one and a third rows, so two "Stay tuned" tiles pad the
        // list to six.
        assertEquals(Arrays.asList("Puzzle Town", "Word Garden", "Star Cards", "Tide Radio", "Stay tuned", "Stay tuned"),
                shown);
        assertEquals(View.GONE, family.findViewById(R.id.loading_view).getVisibility());
        assertEquals(View.GONE, family.findViewById(R.id.error_text).getVisibility());
        // The second row starts where the first does.
        assertEquals(grid.getChildAt(0).getLeft(), grid.getChildAt(3).getLeft());
        assertTrue(grid.getChildAt(3).getTop() >= grid.getChildAt(0).getBottom());

        // Puzzle Town is not installed, so its tile opens the market page with a "target" extra of
        // "market".
        grid.getChildAt(0).performClick();
        Intent market = shadowOf(family).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.puzzletown", market.getDataString());
        assertEquals("market", market.getStringExtra("target"));

        // Tide Radio's package was registered with a launcher entry, so its tile launches that
        // entry's activity.
        grid.getChildAt(3).performClick();
        assertEquals("com.example.tideradio.lite.Main",
                shadowOf(family).getNextStartedActivity().getComponent().getClassName());

        // A filler tile starts nothing.
        grid.getChildAt(5).performClick();
        assertNull(shadowOf(family).getNextStartedActivity());

        ((ViewGroup) family.findViewById(R.id.ll_qx_family_container)).getChildAt(1).performClick();
        assertEquals("market://details?id=com.example.puzzletown",
                shadowOf(family).getNextStartedActivity().getDataString());
    }

    @Test
    public void unreachableServerShowsErrorAndTapRetries() throws Exception {
        // Binding to port 0 and then closing the socket leaves a free port that nothing listens
        // on, so the screen's request is refused.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        System.setProperty("comic.server", "http://127.0.0.1:" + closedPort);
        FamilyActivity family = Robolectric.buildActivity(FamilyActivity.class).setup().get();
        View error = family.findViewById(R.id.error_text);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, family.findViewById(R.id.loading_view).getVisibility());

        // The server address is restored before the tap, so the retry reaches the live stub
        // server.
        System.setProperty("comic.server", base);
        error.performClick();
        // The loading view shows as soon as the tap is handled, before any answer arrives.
        assertEquals(View.VISIBLE, family.findViewById(R.id.loading_view).getVisibility());
        waitFor(() -> error.getVisibility() == View.GONE && texts(grid(family)).contains("Puzzle Town"));
    }
}
