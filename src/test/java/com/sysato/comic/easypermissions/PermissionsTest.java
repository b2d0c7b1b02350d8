/*
 * Drives the storage-permission flows of WelcomeActivity and DownloadSelectActivity under
 * Robolectric, with the package manager set before each test to ask for a rationale first. Two
 * helpers model the user's later answers: denyForGood turns the rationale flag off and hands the
 * activity a denial, and tapSettings checks the "don't ask again" dialog and presses its confirm
 * button. Each test then reads from the activity's shadow what it requested or started.
 * Main-looper work has to be idled before the shadow is read, or the requests and dialogs are not
 * there yet.
 */
package com.sysato.comic.easypermissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.AppTestBase;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.apps.DownloadSelectActivity;
import com.sysato.comic.apps.HomeActivity;
import com.sysato.comic.apps.WelcomeActivity;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.logics.api.ComicApi;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Job 30: the rationale dialog before asking again for a permission the user denied, and the way to the system
 * settings once the user said "don't ask again" (WelcomeActivity's and DownloadSelectActivity's flows).
 */
public class PermissionsTest extends AppTestBase {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String[] WRITE_ONLY = {WRITE};
    /**
     * Lines up index for index with WRITE_ONLY, so the single requested permission is reported as
     * denied.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    /**
     * Runs before every test, so a test that needs the "don't ask again" state from the start has
     * to set the flag back to false itself, as the download test does.
     */
    @Before
    public void storageDeniedBefore() {
        // The user denied storage on an earlier launch: the system now wants a rationale first.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
    }

    private static AlertDialog rationale() {
        // Takes whatever dialog was shown last and casts it, so it holds only while the rationale
        // is the most recent dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The user says "don't ask again" in the system's dialog: no rationale any more, and the answer is no. */
    private static void denyForGood(Activity activity) {
        // The flag must be off before the result arrives; that is what makes the activity treat
        // this denial as final instead of showing the rationale again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        // 1111 is the same request code that launchToHome in TrackingTest passes back with the
        // storage result.
        activity.onRequestPermissionsResult(1111, WRITE_ONLY, DENIED);
    }

    /** The "don't ask again" dialog: its message, then its Settings button opens the system settings. */
    private static ShadowActivity.IntentForResult tapSettings(FragmentActivity activity) {
        // The dialog fragment is committed through the main looper, so findFragmentByTag would
        // return null without this idle.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("permission_write_dont_ask_dialog_tag")).getDialog();
        assertEquals(activity.getString(R.string.provide_write_storage_permission_fail_toast_text),
                ((TextView) dialog.findViewById(R.id.confirm_tips_view)).getText().toString());
        dialog.findViewById(R.id.confirm_sure_view).performClick();
        // Returns null if the button started nothing, so a caller's getAction would then throw.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void welcomeRationaleThenDontAskAgainGoesToSettingsAndOnToHome() throws Exception {
        // setup() runs the activity up to resume, so the rationale is already showing and, as the
        // next assertion shows, nothing has been requested yet.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNull(shadowOf(welcome).getLastRequestedPermission());
        assertEquals(welcome.getString(R.string.permission_prompt_write),
                ((TextView) rationale().findViewById(android.R.id.message)).getText().toString());

        rationale().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WRITE, shadowOf(welcome).getLastRequestedPermission().requestedPermissions[0]);
        // After the positive button the test expects the preference stored under the permission
        // name to read 2.
        assertEquals(2, UserPrefs.getIntPreference(app(), WRITE));

        denyForGood(welcome);
        ShadowActivity.IntentForResult settings = tapSettings(welcome);
        assertEquals(Settings.ACTION_SETTINGS, settings.intent.getAction());
        // The settings screen is started for a result with request code 0, and the same intent is
        // handed back with that result below.
        assertEquals(0, settings.requestCode);

        // Back from the settings the app starts anyway.
        shadowOf(welcome).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Idles three seconds of main-looper time so delayed posts after the settings result run
        // before HomeActivity is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        follow(welcome, HomeActivity.class);
    }

    @Test
    public void welcomeRationaleCancelGoesOnToThePhonePermission() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The negative button skips the storage request, and the next request made is
        // READ_PHONE_STATE.
        rationale().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(welcome).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void downloadAfterDontAskAgainOffersTheSettings() throws Exception {
        // With no rationale from the start, the download button requests the permission directly
        // and no rationale dialog comes first.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        // The comic is opened as DeepLinkRouter opens it: its detail is fetched off the main thread first.
        Thread fetch = new Thread(() -> ComicApi.fetchComicDetail(1));
        fetch.start();
        // Waits at most ten seconds; the test goes on even if the fetch has not finished by then.
        fetch.join(10000);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app(), DetailActivity.class).putExtra("cartoon_id", 1)).setup().get();
        detail.findViewById(R.id.download_text).performClick();
        DownloadSelectActivity select = follow(detail, DownloadSelectActivity.class).get();
        select.findViewById(R.id.download_btn).performClick();
        assertEquals(WRITE, shadowOf(select).getLastRequestedPermission().requestedPermissions[0]);

        denyForGood(select);
        // The same dialog and Settings button serve DownloadSelectActivity as WelcomeActivity.
        assertEquals(Settings.ACTION_SETTINGS, tapSettings(select).intent.getAction());
    }
}
