/*
 * Tests drive downloading end to end: episodes are picked on DownloadSelectActivity, the resulting
 * service intents are handed by hand to one DownloadComicService, and the outcome is checked in
 * DownloadStorage, in the page files on disk and on the Bookcase and DownloadListActivity screens.
 * Each test starts from mounted storage with free space and empty download tables, and
 * stopDownloads clears them again. runServices is the only path by which queued service intents
 * reach the service, so conditions passed to waitFor call it, directly or through complete, on
 * each check. The stub server provides comics 1 to 3, and their pages are saved under the download
 * path as comic id then episode id.
 */
package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.DraweeView;
import com.mangadaily.comic.R;
import com.sysato.comic.AppTestBase;
import com.sysato.comic.apps.read.ReadActivity;
import com.sysato.comic.db.DownloadDetailProvider;
import com.sysato.comic.db.DownloadEpisodeProvider;
import com.sysato.comic.db.DownloadPictureProvider;
import com.sysato.comic.download.service.DownloadComicService;
import com.sysato.comic.download.storage.DownloadStorage;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.ApiComicPicturesResult;
import com.sysato.comic.models.DownloadEpisodeInfo;
import com.sysato.comic.models.LoginResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 17, 18 and 34: picking episodes on DownloadSelectActivity, DownloadComicService saving their pages through
 * DownloadStorage and the three download providers, and the per-comic manager DownloadListActivity.
 * Robolectric does not run started services, so runServices hands the app's service intents to the one download
 * service in this (the main) process, as Android would.
 */
public class DownloadJobsTest extends AppTestBase {
    /**
     * Only started-service intents with this action are passed to the download service; others are
     * dropped by runServices.
     */
    private static final String SERVICE_ACTION = "com.mangadaily.comic.download.services.IDownloadService";
    /**
     * All three download tables, emptied before and after every test.
     */
    private static final Uri[] TABLES = {DownloadDetailProvider.contentUri, DownloadEpisodeProvider.contentUri,
            DownloadPictureProvider.CONTENT_URI};
    /**
     * Created by the first matching intent and reused afterwards, so the service keeps its state
     * across runServices calls within a test.
     */
    private ServiceController<DownloadComicService> service;

    @Before
    public void emptyDownloads() {
        ShadowEnvironment.setExternalStorageState("mounted");
        // Gives the download path a filesystem reporting a block count and free and available
        // blocks, so the storage-space check has a value to read.
        ShadowStatFs.registerStats(UserPrefs.getDownloadPath(), 100000, 50000, 50000);
        // the providers keep one database helper per process, so rows of earlier tests in this JVM are removed
        for (Uri table : TABLES) {
            app().getContentResolver().delete(table, null, null);
        }
        // Re-initialised after the tables are emptied, so it starts each test without rows left
        // over from earlier tests.
        DownloadStorage.init(app());
    }

    @After
    public void stopDownloads() {
        if (service != null) {
            // Sends the service one more command before the tables are emptied; this is skipped
            // when no test step created the service.
            service.get().onStartCommand(new Intent(SERVICE_ACTION).putExtra("type", 9), 0, 1);
        }
        for (Uri table : TABLES) {
            app().getContentResolver().delete(table, null, null);
        }
    }

    private void runServices() {
        Intent intent;
        // Drains the started-service queue, because each getNextStartedService call removes the
        // intent it returns.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (SERVICE_ACTION.equals(intent.getAction())) {
                if (service == null) {
                    service = Robolectric.buildService(DownloadComicService.class, intent).create();
                }
                service.get().onStartCommand(intent, 0, 1);
            }
        }
    }

    /**
     * An episode is complete only when its row has downloadType 2, its folder holds no .tmp file,
     * a matching state-2 broadcast was sent and the file count equals info.progress.
     */
    private boolean complete(int cartoonId, int episodeId) {
        // Queued intents are run first so that each poll also moves the download forward.
        runServices();
        DownloadEpisodeInfo info = DownloadStorage.findEpisode(cartoonId, episodeId);
        if (info == null || info.downloadType != 2) {
            return false;
        }
        String[] files = new File(info.url).list();
        for (String file : files) {
            if (file.endsWith(".tmp")) {
                return false;
            }
        }
        // the service saves the row before it broadcasts the completed state 2, so both are awaited
        boolean completedSent = false;
        // The broadcast list is copied before it is iterated.
        for (Intent sent : new ArrayList<>(shadowOf(app()).getBroadcastIntents())) {
            completedSent |= "download_update_comic_broadcast".equals(sent.getAction()) && sent.getIntExtra("download_detail_info", 0) == cartoonId
                    && sent.getIntExtra("download_episode_id", 0) == episodeId && sent.getIntExtra("download_episode_status", 0) == 2;
        }
        // For example, a three-page episode needs exactly three files in its folder and progress
        // 3.
        return completedSent && files.length == info.progress;
    }

    private static void later(int millis) {
        // Advances the main looper's clock by millis and runs the tasks that become due, such as
        // delayed screen refreshes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The comic's detail page (as DeepLinkRouter opens it) hands over to the download picker. */
    private DownloadSelectActivity openPicker(int cartoonId) throws Exception {
        // Fetches the comic detail before the detail page is built.
        ComicApi.fetchComicDetail(cartoonId);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app(), DetailActivity.class).putExtra("cartoon_id", cartoonId)).setup().get();
        detail.findViewById(R.id.download_text).performClick();
        // The download button's click started the picker; follow builds it from that started
        // intent.
        DownloadSelectActivity picker = follow(detail, DownloadSelectActivity.class).get();
        RecyclerView list = picker.findViewById(R.id.episode_recycler);
        // More than one child means episode rows have been laid out, not just a first view.
        waitFor(() -> list.getChildCount() > 1);
        return picker;
    }

    /** Picks the episodes of the given titles and taps download (storage permission already granted). */
    private DownloadSelectActivity pick(int cartoonId, String... titles) throws Exception {
        // Granting the permission up front means the download tap goes on without a permission
        // request.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadSelectActivity picker = openPicker(cartoonId);
        startPicked(picker, titles);
        return picker;
    }

    /** Taps the rows and download, then waits until the picker has handed the episodes to the service. */
    private static void startPicked(DownloadSelectActivity picker, String... titles) throws Exception {
        for (String title : titles) {
            row(picker.findViewById(R.id.episode_recycler), title).performClick();
        }
        picker.findViewById(R.id.download_btn).performClick();
        // The loading dialog is captured right after the tap; the picker has handed the episodes
        // over once it is no longer showing.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches a row when any text inside it equals the title, so a row can be found by its
            // title as well as by other texts it shows.
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    /**
     * Concatenates the string form of every DraweeView controller in the subtree, depth-first; the
     * offline test searches it for the requested image URI.
     */
    private static String pageRequests(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof DraweeView) {
            out.append(((DraweeView) view).getController());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(pageRequests(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The Bookcase tab on its downloads list (dock intent type 0), once the comic is listed. */
    private static BookCaseActivity openDownloads(String comic) throws Exception {
        BookCaseActivity bookcase = Robolectric.buildActivity(BookCaseActivity.class,
                new Intent(app(), BookCaseActivity.class).putExtra("type", 0)).setup().get();
        // Waits until the comic's name is shown somewhere in the pager.
        waitFor(() -> texts(bookcase.findViewById(R.id.view_pager)).contains(comic));
        return bookcase;
    }

    private static View shelfRow(BookCaseActivity bookcase, String comic) {
        ViewGroup pager = bookcase.findViewById(R.id.view_pager);
        // Finds the pager page listing the comic, then the row within that page's RecyclerView.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).contains(comic)) {
                return row((RecyclerView) pager.getChildAt(i), comic);
            }
        }
        throw new AssertionError(comic + " not in " + texts(pager));
    }

    /** The comic's row on the Bookcase downloads list opens its download manager. */
    private static DownloadListActivity openManager(String comic) throws Exception {
        BookCaseActivity bookcase = openDownloads(comic);
        shelfRow(bookcase, comic).performClick();
        // Tapping the comic's row started the manager; follow builds it from that intent.
        return follow(bookcase, DownloadListActivity.class).get();
    }

    @Test
    public void pickedFreeEpisodesAreSavedPageByPageWithTheServersSizes() throws Exception {
        DownloadSelectActivity picker = openPicker(1);
        RecyclerView list = picker.findViewById(R.id.episode_recycler);
        List<String> shown = texts(list);
        // free episodes are offered; The Storm and The Lighthouse are paid and not bought
        assertTrue(shown.contains("The Tide") && shown.contains("The Crew"));
        assertFalse(shown.contains("The Storm") || shown.contains("The Lighthouse"));

        row(list, "The Tide").performClick();
        row(list, "The Blade").performClick();
        // The summary adds both episodes' sizes: The Tide 597 bytes plus The Blade 598 bytes gives
        // 1195 bytes, and 1195 / 1024 is shown as 1.17KB.
        assertTrue(texts(picker.getWindow().getDecorView()).contains("2 selected, 1.17KB"));
        picker.findViewById(R.id.download_btn).performClick();
        // Without the permission the tap only records a permission request; the test grants it and
        // then calls onRequestPermissionsResult itself, because Robolectric does not deliver that
        // callback on its own.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(storage);
        picker.onRequestPermissionsResult(1111, storage, new int[]{PackageManager.PERMISSION_GRANTED});

        waitFor(() -> complete(1, 101) && complete(1, 102));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        // every page is in the comic's folder with the byte count the server gave for it
        ApiComicPicturesResult served = ComicApi.getEpisodePictures(101);
        DownloadEpisodeInfo tide = DownloadStorage.findEpisode(1, 101);
        long total = 0;
        // Each page file's length must equal the size the server gave for that page, and the sizes
        // summed must equal both the episode's total and its downloaded byte count.
        for (ApiComicPicturesResult.ApiPictureResult page : served.pictures) {
            File file = new File(DownloadStorage.buildFilePath(tide.url, page.imageUrl));
            assertEquals(page.size, file.length());
            total += page.size;
        }
        // The episode folder is the download path followed by the comic id and the episode id.
        assertEquals(UserPrefs.getDownloadPath() + "1/101/", tide.url);
        assertEquals(total, tide.totalEpisodeSize);
        assertEquals(total, tide.downloadedBytes);
        // The Crew (103) was not picked, so it has no row.
        assertNull(DownloadStorage.findEpisode(1, 103));
        // the picker now locks the downloaded episodes
        View lock = row(list, "The Tide").findViewById(R.id.foreground_view);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(View.GONE, row(list, "The Crew").findViewById(R.id.foreground_view).getVisibility());
    }

    public static class Purchase {
        String status;

        @Subscribe
        public void onBought(PostResult result) {
            status = result.status;
        }
    }

    /** A logged-in reader who bought a paid episode can download it; the server serves its pages to the buyer. */
    @Test
    public void boughtEpisodeIsOfferedAndDownloaded() throws Exception {
        // One list collects both answers, so the waits check for one and then two entries, which
        // forces login to finish before signIn is called.
        final List<Object> answers = new ArrayList<>();
        PassportApi.login("mika", "harbor123", response -> answers.add(response.data));
        waitFor(() -> answers.size() == 1);
        // The access token from the login result becomes the session token before signIn and
        // buyEpisode are called.
        UserSession.getInstance().setToken(app(), ((LoginResult) answers.get(0)).accessToken);
        ComicApi.signIn(response -> answers.add(response.data));
        waitFor(() -> answers.size() == 2);
        EventBus bus = new EventBus();
        Purchase purchase = new Purchase();
        bus.register(purchase);
        ComicApi.buyEpisode(104, 4, bus);
        waitFor(() -> purchase.status != null);
        assertEquals("success", purchase.status);

        DownloadSelectActivity picker = pick(1, "The Storm");
        List<String> shown = texts(picker.findViewById(R.id.episode_recycler));
        // The Lighthouse, paid and not bought, stays unlisted even for the logged-in buyer.
        assertFalse(shown.contains("The Lighthouse"));
        waitFor(() -> complete(1, 104));
        // The bought episode's folder holds three page files.
        assertEquals(3, new File(UserPrefs.getDownloadPath() + "1/104/").list().length);
    }

    @Test
    public void downloadNeedsASelectionAndAMountedCard() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadSelectActivity picker = openPicker(2);
        // Tapping download with nothing selected shows a toast, and no download service intent is
        // started.
        picker.findViewById(R.id.download_btn).performClick();
        assertEquals(picker.getString(R.string.no_selected), ShadowToast.getTextOfLatestToast());
        for (Intent started : shadowOf(app()).getAllStartedServices()) {
            assertFalse(SERVICE_ACTION.equals(started.getAction()));
        }

        // With the card removed, the picked episode still gets a row, but the service shows the
        // no-card toast and records downloadType 6.
        ShadowEnvironment.setExternalStorageState("removed");
        startPicked(picker, "Rice");
        runServices();
        assertEquals(picker.getString(R.string.no_sdcard_found), ShadowToast.getTextOfLatestToast());
        assertEquals(6, DownloadStorage.findEpisode(2, 201).downloadType);
        // The episode folder exists but holds no files.
        assertEquals(0, new File(UserPrefs.getDownloadPath() + "2/201/").list().length);
    }

    /** Start all and pause all reach the service as start and pause; one row's tap pauses or starts it. */
    @Test
    public void managerStartsAndPausesOneOrAll() throws Exception {
        pick(1, "The Tide");
        waitFor(() -> complete(1, 101));
        pick(1, "The Blade", "The Crew");
        // Clearing the queue means later runServices calls handle only the intents started from
        // the manager.
        shadowOf(app()).clearStartedServices();
        DownloadListActivity manager = openManager("Iron Harbor");
        View screen = manager.getWindow().getDecorView();
        RecyclerView list = manager.findViewById(R.id.download_list);
        // The second text of a row is its state, or its size once the episode is complete.
        assertEquals("Waiting", texts(row(list, "The Blade")).get(1));

        manager.findViewById(R.id.download_all_stop).performClick();
        waitFor(() -> {
            runServices();
            // Both not-yet-complete episodes must reach downloadType 0 before the shown states are
            // checked.
            return DownloadStorage.findEpisode(1, 102).downloadType == 0 && DownloadStorage.findEpisode(1, 103).downloadType == 0;
        });
        // Advancing 600 ms lets the manager's delayed refresh run before its rows are read.
        later(600);
        assertEquals("Paused", texts(row(list, "The Crew")).get(1));
        // A completed row shows its byte size, for example 597.00B for The Tide.
        assertEquals("597.00B", texts(row(list, "The Tide")).get(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Tapping a paused row starts it again, confirmed by the toast and the completed download.
        row(list, "The Blade").performClick();
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        waitFor(() -> complete(1, 102));
        later(600);
        assertEquals("598.00B", texts(row(list, "The Blade")).get(1));

        manager.findViewById(R.id.download_all_start).performClick();
        waitFor(() -> complete(1, 103));
        later(600);
        assertEquals("597.00B", texts(row(list, "The Crew")).get(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Downloads started", ShadowToast.getTextOfLatestToast());
        // Once every episode is complete, the text "Start all" is no longer shown.
        assertFalse(texts(screen).contains("Start all"));
    }

    /** Deleting one episode removes its files and rows only, not the same episode number of another comic. */
    @Test
    public void managerDeletesSelectedEpisodeOfThatComicOnly() throws Exception {
        pick(1, "The Tide", "The Blade");
        pick(2, "Rice");
        waitFor(() -> complete(1, 101) && complete(1, 102) && complete(2, 201));
        DownloadListActivity manager = openManager("Iron Harbor");
        RecyclerView list = manager.findViewById(R.id.download_list);

        // Edit mode makes row taps select rows for deletion instead of opening them.
        shadowOf(manager).clickMenuItem(R.id.edit);
        row(list, "The Tide").performClick();
        manager.findViewById(R.id.download_delete).performClick();
        // Advancing 100 ms gives the confirmation fragment time to be added so it can be found by
        // its tag.
        later(100);
        DialogFragment confirm = (DialogFragment) manager.getSupportFragmentManager().findFragmentByTag("delete_dialog_tag");
        assertTrue(texts(confirm.getDialog().getWindow().getDecorView()).contains("Delete the selected items?"));
        confirm.getDialog().findViewById(R.id.confirm_sure_view).performClick();
        // The deletion work reaches the service only through runServices, so the wait runs it on
        // every check until the progress dialog closes.
        waitFor(() -> {
            runServices();
            return !ShadowDialog.getLatestDialog().isShowing();
        });

        assertNull(DownloadStorage.findEpisode(1, 101));
        assertFalse(texts(list).contains("The Tide"));
        assertTrue(texts(list).contains("The Blade"));
        // No picture rows are left for this query on comic 1 once The Tide is deleted.
        assertEquals(0, DownloadStorage.queryPictures(app(), 1, 0).pictures.length);
        // The folder is removed after the rows, so its absence is awaited separately.
        waitFor(() -> !new File(UserPrefs.getDownloadPath() + "1/101/").exists());
        // Lunch Club's first episode keeps its pages and rows
        assertEquals(3, DownloadStorage.queryPictures(app(), 2, 0).pictures.length);
        assertEquals(3, new File(UserPrefs.getDownloadPath() + "2/201/").list().length);
    }

    /** A completed row opens the reader on the saved pages, with the server gone. */
    @Test
    public void managerReadsDownloadedEpisodeOffline() throws Exception {
        pick(1, "The Blade");
        waitFor(() -> complete(1, 102));
        DownloadListActivity manager = openManager("Iron Harbor");
        // Stopping the stub server before opening the row means the pages can come only from disk.
        server.stop();
        row(manager.findViewById(R.id.download_list), "The Blade").performClick();
        ReadActivity reader = follow(manager, ReadActivity.class).get();
        assertEquals(102, reader.getIntent().getIntExtra("episode_id", 0));
        String firstPage = DownloadStorage.queryPictures(app(), 1, 1).pictures[0].imageUrl;
        // The first page's stored image URL is a path inside the episode folder 1/102/.
        assertEquals(UserPrefs.getDownloadPath() + "1/102/", firstPage.substring(0, firstPage.lastIndexOf('/') + 1));
        // The reader must request that page from the file path, found in the string form of a
        // DraweeView controller.
        waitFor(() -> pageRequests(reader.getWindow().getDecorView()).contains("uri=file://" + firstPage));
    }

    /** Job 19's downloads list: each comic's state, and deleting a whole comic in edit mode. */
    @Test
    public void bookcaseListsDownloadedComicsAndDeletesOne() throws Exception {
        pick(1, "The Tide", "The Blade");
        pick(2, "Rice");
        waitFor(() -> complete(1, 101) && complete(1, 102) && complete(2, 201));
        BookCaseActivity bookcase = openDownloads("Iron Harbor");
        // The row summary counts both episodes and adds their sizes: 597 + 598 = 1195 bytes, shown
        // as 1.17KB.
        assertTrue(texts(shelfRow(bookcase, "Iron Harbor")).contains("2 episodes, 1.17KB"));

        shadowOf(bookcase).clickMenuItem(R.id.edit);
        shelfRow(bookcase, "Iron Harbor").performClick();
        bookcase.findViewById(R.id.delete).performClick();
        later(100);
        DialogFragment confirm = (DialogFragment) bookcase.getSupportFragmentManager().findFragmentByTag("delete_all_dialog_tag");
        confirm.getDialog().findViewById(R.id.confirm_sure_view).performClick();
        Dialog deleting = ShadowDialog.getLatestDialog();
        // A progress dialog is shown while the comic is deleted; it is captured so that its
        // closing can be awaited.
        assertTrue(deleting.isShowing());
        waitFor(() -> {
            runServices();
            return !deleting.isShowing();
        });
        assertFalse(texts(bookcase.findViewById(R.id.view_pager)).contains("Iron Harbor"));
        assertTrue(texts(bookcase.findViewById(R.id.view_pager)).contains("Lunch Club"));
        assertNull(DownloadStorage.findDetailById(1));
        assertNull(DownloadStorage.findEpisode(1, 102));
        // The comic's folder stays but ends up empty, while the other comic's pages stay
        // untouched.
        waitFor(() -> new File(UserPrefs.getDownloadPath() + "1/").list().length == 0);
        assertEquals(3, new File(UserPrefs.getDownloadPath() + "2/201/").list().length);
    }

    /** On the next start DownloadStorage reloads the rows from the providers and checks each episode's folder. */
    @Test
    public void restartReloadsDownloadsFromTheProviders() throws Exception {
        pick(3, "First Letter", "Second Letter");
        waitFor(() -> complete(3, 301) && complete(3, 302));
        File[] pages = new File(DownloadStorage.findEpisode(3, 302).url).listFiles();
        // Removing one page file leaves episode 302 with two of its three files before the reload.
        assertTrue(pages[0].delete());

        // Calling init again reloads the rows from the providers and checks each episode's folder
        // against them.
        DownloadStorage.init(app());
        assertEquals("Rose Letters", DownloadStorage.findDetailById(3).name);
        assertEquals(2, DownloadStorage.findEpisode(3, 301).downloadType);
        DownloadEpisodeInfo broken = DownloadStorage.findEpisode(3, 302);
        assertNotNull(broken);
        // The episode with a missing file drops to downloadType 0, while the complete 301 keeps 2.
        assertEquals(0, broken.downloadType);
        // Its downloaded bytes cover at least the two page files still on disk.
        assertTrue(broken.downloadedBytes >= pages[1].length() + pages[2].length());
        // Its three picture rows are kept even though one file is gone.
        assertEquals(3, DownloadStorage.queryPictures(app(), 3, 1).pictures.length);
    }
}
