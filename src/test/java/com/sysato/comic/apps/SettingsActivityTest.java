/*
 * Checks the settings screen and the change-password screen, both reached from a logged-in Person
 * tab. The settings test works down the rows: clean the cache after the storage permission is
 * granted, choose the download folder, flip the sensitive-content switch, open the terms and the
 * version info, then log out. The password test checks the length and confirmation rules, then
 * checks on the server that only the new password still logs in.
 */
package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.bravovio.AppConfig;
import com.mangadaily.comic.R;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.models.UserSession;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** Settings and change password, opened from the Person tab once logged in. */
public class SettingsActivityTest extends AccountTestBase {

    private SettingsActivity openSettings() throws Exception {
        PersonActivity person = personTab().get();
        logIn(person, "mika", "harbor123");
        person.findViewById(R.id.setting_layout).performClick();
        return follow(person, SettingsActivity.class).get();
    }

    /**
     * Each settings row holds its value in a content_text child.
     */
    private static CharSequence rowText(SettingsActivity settings, int row) {
        return ((TextView) settings.findViewById(row).findViewById(R.id.content_text)).getText();
    }

    @Test
    public void settingsRowsCleanChooseSwitchOpenAndLogOut() throws Exception {
        // Puts 2048 bytes in the picture cache so the size row is non-zero before cleaning.
        File cached = new File(app().getCacheDir(), "pictures/page.jpg");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[2048]);
        SettingsActivity settings = openSettings();
        waitFor(() -> rowText(settings, R.id.clean_cache_view).length() > 0);
        assertNotEquals("0KB", rowText(settings, R.id.clean_cache_view).toString());

        settings.findViewById(R.id.clean_cache_view).performClick();
        String[] storage = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage[0]);
        shadowOf(app()).grantPermissions(storage);
        // Delivers the grant directly with the screen's request code; cleaning runs only after
        // this and ends with the row at "0KB" and the file gone.
        settings.onRequestPermissionsResult(1111, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> "0KB".contentEquals(rowText(settings, R.id.clean_cache_view)));
        assertFalse(cached.exists());
        assertEquals(settings.getString(R.string.settings_clean_cached), toast());

        settings.findViewById(R.id.change_download_path_view).performClick();
        dialog(settings, "change_local_path_dialog_tag").findViewById(R.id.export_path_view).performClick();
        // The export choice sets the download path to EXTERNAL_ROOT + "manga/download/" and
        // creates that folder.
        assertEquals(AppConfig.EXTERNAL_ROOT + "manga/download/", UserPrefs.getDownloadPath());
        assertTrue(new File(UserPrefs.getDownloadPath()).isDirectory());

        // The switch must flip whatever the current setting is, so the test reads it first.
        boolean warned = UserPrefs.isSensitivePromptEnabled(settings);
        settings.findViewById(R.id.sex_content_view).findViewById(R.id.item_switch).performClick();
        assertEquals(!warned, UserPrefs.isSensitivePromptEnabled(settings));

        settings.findViewById(R.id.convention_view).performClick();
        Intent terms = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertTrue(terms.getStringExtra("web_view_url").endsWith("/web/clause"));

        assertEquals("Version 1.0", rowText(settings, R.id.information_view).toString());
        settings.findViewById(R.id.information_view).performClick();
        follow(settings, InformationActivity.class);

        settings.findViewById(R.id.logout_view).performClick();
        // Logout finishes asynchronously, so the test waits until the stored email is cleared.
        // Then there is no session, and the rows for logged-in users are hidden.
        waitFor(() -> UserPrefs.getUserEmail(app()) == null);
        assertFalse(UserSession.isLoggedIn());
        assertEquals(View.GONE, settings.findViewById(R.id.logout_view).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.modify_password_view).getVisibility());
    }

    @Test
    public void changePasswordChecksInputAndServerKeepsIt() throws Exception {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.modify_password_view).performClick();
        ChangePasswordActivity change = follow(settings, ChangePasswordActivity.class).get();
        // "tide9" has 5 characters and fails the length check, even though the two fields match.
        type(change, R.id.change_pwd_new_pwd, "tide9");
        type(change, R.id.change_pwd_confirm_pwd, "tide9");
        change.findViewById(R.id.change_pwd_commit).performClick();
        assertEquals(change.getString(R.string.register_pwd_length_error_text), toast());

        // The new password alone is now long enough, but the confirmation still says "tide9", so
        // the mismatch is reported.
        type(change, R.id.change_pwd_new_pwd, "tide99");
        change.findViewById(R.id.change_pwd_commit).performClick();
        assertEquals(change.getString(R.string.change_password_confirm_pwd_error_text), toast());

        type(change, R.id.change_pwd_confirm_pwd, "tide99");
        change.findViewById(R.id.change_pwd_commit).performClick();
        waitFor(change::isFinishing);
        assertEquals(change.getString(R.string.change_password_success_text), toast());
        // Afterwards the server accepts only the new password.
        assertEquals("success", post(PassportApi.PATH_LOGIN, null, "name=mika&password=tide99").getString("status"));
        assertEquals("error", post(PassportApi.PATH_LOGIN, null, "name=mika&password=harbor123").getString("status"));
    }
}
