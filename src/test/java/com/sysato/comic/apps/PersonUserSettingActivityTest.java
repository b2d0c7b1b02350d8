/*
 * Checks the profile screen: changing the avatar by camera or gallery, and editing the nickname,
 * gender and birthday. After each change the test reads the profile straight from the stub server.
 * A test content provider plays the device media store: a camera file scan registers a path and
 * gets back a numbered media URI, and querying that URI returns the path. The test stands in for
 * the camera, gallery and crop apps by writing the files they would write and handing results back
 * with giveResult. Each test must first open the profile from a logged-in Person tab.
 */
package com.sysato.comic.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mangadaily.comic.R;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** The profile screen, opened from the Person tab's portrait once logged in. */
public class PersonUserSettingActivityTest extends AccountTestBase {

    /** The device's media store as far as the screen uses it: file scans (camera output) and an image's DATA path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Registered file paths, shared by all provider instances; a path at index i has media id
         * i + 1. Cleared before each test.
         */
        static final List<String> files = new ArrayList<>();

        /**
         * Records the argument as a new file and returns a URI whose id is the list size after the
         * add, so the first call yields .../media/1 for files.get(0).
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            files.add(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + files.size()));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // Maps the numeric last path segment back to its path, e.g. media/1 -> files.get(0). A
            // non-numeric segment or an id past the list size throws.
            cursor.addRow(new Object[]{files.get(Integer.parseInt(uri.getLastPathSegment()) - 1)});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * PHOTO is what the camera or gallery "returns"; CROPPED is what the crop app "writes". They
     * are different images.
     */
    private static final File PHOTO = new File("stubs/data/images/avatar_default.png");
    private static final File CROPPED = new File("stubs/data/images/cover_1.png");

    @Before
    public void mediaStore() {
        MediaStoreProvider.files.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * The portrait opens the profile only when logged in; a logged-out tap goes to login instead.
     */
    private PersonUserSettingActivity openProfile() throws Exception {
        PersonActivity person = personTab().get();
        logIn(person, "mika", "harbor123");
        person.findViewById(R.id.portrait_image).performClick();
        return follow(person, PersonUserSettingActivity.class).get();
    }

    /**
     * Reads the profile from the server with the current session token, independent of what the
     * screen shows.
     */
    private JSONObject serverProfile() throws Exception {
        return post(ComicApi.PATH_USER_PROFILE, UserSession.getInstance().token, "").getJSONObject("data");
    }

    /**
     * Looks among the dialog's touchable views for a TextView whose text equals the label exactly.
     * If none matches, it fails with the missing label.
     */
    private static View item(View dialog, String text) {
        for (View v : dialog.getTouchables()) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                return v;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** The crop screen writes its result where it is asked to, then the screen uploads the image and the server keeps it. */
    private void cropAndCheckUpload(PersonUserSettingActivity profile) throws Exception {
        // The screen starts cropping for a result and names the output URI; the test writes
        // CROPPED to that path, just as a crop app would, before reporting RESULT_OK.
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri output = crop.getParcelableExtra("output");
        Files.copy(CROPPED.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        giveResult(profile, crop, Activity.RESULT_OK, null);
        // The upload is asynchronous: the success toast marks its end. Only after it does the
        // server's image_url hold the new avatar, which must be downloadable and non-empty.
        waitFor(() -> profile.getString(R.string.person_head_upload_success).equals(toast()));
        String avatar = serverProfile().getString("image_url");
        assertTrue(avatar, avatar.contains("/avatars/"));
        try (InputStream in = new URL(avatar).openStream()) {
            assertTrue(in.readAllBytes().length > 1);
        }
    }

    @Test
    public void cameraPhotoIsCroppedAndUploaded() throws Exception {
        // The device reports a camera, so the screen can offer it.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        PersonUserSettingActivity profile = openProfile();
        profile.findViewById(R.id.user_setting_item_head).performClick();
        item(dialog(profile, "modify_user_head_img"), profile.getString(R.string.person_camera)).performClick();
        // Grants whatever the screen asked for and delivers the grant directly, with the request
        // code the screen uses for the camera.
        String[] camera = shadowOf(profile).getLastRequestedPermission().requestedPermissions;
        shadowOf(app()).grantPermissions(camera);
        profile.onRequestPermissionsResult(1114, camera, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent capture = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Plays the camera: the screen registered its output file through the provider's call, so
        // files.get(0) is where the photo must land.
        Files.copy(PHOTO.toPath(), new File(MediaStoreProvider.files.get(0)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        giveResult(profile, capture, Activity.RESULT_OK, null);
        cropAndCheckUpload(profile);
    }

    @Test
    public void galleryPhotoIsCroppedAndUploaded() throws Exception {
        // The picked image is registered before the screen opens, so it gets media id 1 and the
        // pick result URI .../media/1 resolves to it.
        File picked = new File(app().getExternalFilesDir(null), "beach.png");
        Files.copy(PHOTO.toPath(), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
        MediaStoreProvider.files.add(picked.getPath());
        PersonUserSettingActivity profile = openProfile();
        profile.findViewById(R.id.user_setting_item_head).performClick();
        item(dialog(profile, "modify_user_head_img"), profile.getString(R.string.person_photo)).performClick();
        String[] storage = shadowOf(profile).getLastRequestedPermission().requestedPermissions;
        shadowOf(app()).grantPermissions(storage);
        profile.onRequestPermissionsResult(1111, storage, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        giveResult(profile, pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        cropAndCheckUpload(profile);
        // The source picture must be left unchanged: cropping writes only to its own output file.
        assertArrayEquals(Files.readAllBytes(PHOTO.toPath()), Files.readAllBytes(picked.toPath()));
    }

    @Test
    public void nicknameGenderAndBirthdayAreKeptByServer() throws Exception {
        PersonUserSettingActivity profile = openProfile();
        View screen = profile.getWindow().getDecorView();
        // The man label must not be on screen yet, so finding the women label later shows that it
        // changed.
        assertFalse(texts(screen).contains(profile.getString(R.string.person_user_gender_man)));
        profile.findViewById(R.id.user_setting_item_name).performClick();
        PersonEditNameActivity edit = follow(profile, PersonEditNameActivity.class).get();
        type(edit, R.id.et_person_user_setting_name, "Mika Tide");
        edit.findViewById(R.id.person_edit_name_save).performClick();
        waitFor(edit::isFinishing);
        // The edit screen's result is not delivered automatically, so the test pairs the original
        // request intent with the edit screen's result code and data.
        giveResult(profile, shadowOf(profile).getNextStartedActivityForResult().intent, shadowOf(edit).getResultCode(),
                shadowOf(edit).getResultIntent());
        assertTrue(texts(screen).contains("Mika Tide"));

        profile.findViewById(R.id.user_setting_item_gender).performClick();
        item(dialog(profile, "change_gender_dialog_tag"), profile.getString(R.string.person_user_gender_women)).performClick();
        waitFor(() -> texts(screen).contains(profile.getString(R.string.person_user_gender_women)));

        profile.findViewById(R.id.user_setting_item_age).performClick();
        // Confirms the date picker as it opens; the test expects January 1 of the current year,
        // formatted with no zero padding, e.g. year-1-1.
        dialog(profile, "change_age_dialog_tag").findViewById(R.id.sure_view).performClick();
        String birthday = java.time.Year.now().getValue() + "-1-1";
        waitFor(() -> texts(screen).contains(birthday));

        JSONObject kept = serverProfile();
        assertEquals("Mika Tide", kept.getString("nickname"));
        // The server stores "women" as gender 1.
        assertEquals(1, kept.getIntValue("gender"));
        assertEquals(birthday, kept.getString("birthday"));
    }

    @Test
    public void nicknameEmptyOrTakenIsNotSaved() throws Exception {
        PersonUserSettingActivity profile = openProfile();
        profile.findViewById(R.id.user_setting_item_name).performClick();
        PersonEditNameActivity edit = follow(profile, PersonEditNameActivity.class).get();
        // A nickname of only spaces is rejected on the device with a toast, before any request is
        // made.
        type(edit, R.id.et_person_user_setting_name, "  ");
        edit.findViewById(R.id.person_edit_name_save).performClick();
        assertEquals(edit.getString(R.string.person_name_can_not_be_empty_text), toast());

        type(edit, R.id.et_person_user_setting_name, "Ken");
        edit.findViewById(R.id.person_edit_name_save).performClick();
        // "Ken" is taken on the server: the error is shown, the loading dialog is dismissed, the
        // edit screen stays open and the server keeps "Mika".
        waitFor(() -> "This nickname is already taken.".equals(toast()));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());
        assertFalse(edit.isFinishing());
        assertEquals("Mika", serverProfile().getString("nickname"));
    }
}
