/*
 * Checks the update flow that starts when Home opens. It covers the version dialog from the stub
 * data, its market link, and a recreated Home. It also covers an https APK link that is downloaded
 * into the files folder and handed to the package installer, including when part of the file is
 * already there. For the download tests the data is copied and edited, and restartOn gets the
 * changed folder before Home is built.
 */
package com.sysato.comic.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.mangadaily.comic.R;
import com.sysato.comic.apps.HomeActivity;
import com.sysato.comic.apps.TabsTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The update check: Home's version dialog, then AppInstaller opens the market or downloads the APK for the installer. */
public class AppInstallerTest extends TabsTestBase {

    /** Opens Home as on a fresh start of the process and waits for the update dialog. */
    private View updateDialog(HomeActivity[] home) throws Exception {
        // The array carries the built activity back to the caller, since the method returns the
        // dialog's view.
        home[0] = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> dialog(home[0]) != null);
        return dialog(home[0]);
    }

    private static View dialog(HomeActivity home) {
        android.support.v4.app.DialogFragment f = (android.support.v4.app.DialogFragment)
                home.getSupportFragmentManager().findFragmentByTag("update_apk_dialog_tag");
        // Returns null until both the fragment and its Dialog exist, which lets waitFor poll it.
        return f == null || f.getDialog() == null ? null : f.getDialog().getWindow().getDecorView();
    }

    @Test
    public void newerVersionDialogOpensTheMarketLink() throws Exception {
        HomeActivity[] home = new HomeActivity[1];
        View dialog = updateDialog(home);
        assertTrue(texts(dialog).contains("Version 1.1 is out: faster pages and a new reader."));
        dialog.findViewById(R.id.confirm_sure_view).performClick();
        Intent market = shadowOf(home[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market link names the app's own package id.
        assertEquals("market://details?id=com.mangadaily.comic", market.getDataString());
    }

    /** Home recreated while the dialog shows (for example on rotation) leaves no empty dialog behind. */
    @Test
    public void recreatedHomeShowsNoEmptyDialog() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> dialog(controller.get()) != null);
        controller.recreate();
        // Idling runs what recreate queued. The test passes when there is no dialog fragment, or
        // one that has no dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(controller.get()));
    }

    /** An https APK link goes to that host (not under the API base) and the file lands inside the files folder. */
    private byte[] downloadThroughDialog(byte[] alreadyThere) throws Exception {
        File data = copyData();
        write(data, "version.json", "{\"version_code\": 2, \"url\": \"https://update.comicapp.example/apk/comic-1.1.apk\","
                + " \"message\": \"Version 1.1\"}");
        restartOn(data);
        // The file is named after the last path segment of the link.
        File apk = new File(app().getFilesDir(), "comic-1.1.apk");
        if (alreadyThere != null) {
            Files.write(apk.toPath(), alreadyThere);
        }
        HomeActivity[] home = new HomeActivity[1];
        updateDialog(home).findViewById(R.id.confirm_sure_view).performClick();
        // The installer is started from the application context, not from Home, so the
        // application's queue is the one polled.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.android.packageinstaller.PackageInstallerActivity", install.getComponent().getClassName());
        // A file Uri together with the APK MIME type tells the installer which file to open.
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        return Files.readAllBytes(apk.toPath());
    }

    @Test
    public void apkLinkDownloadsTheFileAndOpensTheInstaller() throws Exception {
        byte[] served = Files.readAllBytes(new File("stubs/data/apk/comic-1.1.apk").toPath());
        assertArrayEquals(served, downloadThroughDialog(null));
    }

    @Test
    public void partlyDownloadedApkIsResumed() throws Exception {
        byte[] served = Files.readAllBytes(new File("stubs/data/apk/comic-1.1.apk").toPath());
        // With the first 100 bytes already on disk, the final file must equal the served one byte
        // for byte, neither shorter nor with those bytes doubled.
        assertArrayEquals(served, downloadThroughDialog(Arrays.copyOf(served, 100)));
    }
}
