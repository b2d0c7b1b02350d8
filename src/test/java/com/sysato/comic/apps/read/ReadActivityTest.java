/*
 * Drives ReadActivity, opened either from an episode row on the detail page or with the extras the
 * download manager uses. The tests read back the page URIs shown, the episode title, the saved
 * reading history and the server's episode data. downloadEpisodesOneAndThree fills storage by
 * calling DownloadStorage and ComicApi in the order a download does, so the offline test can cut
 * off the server and still read.
 */
package com.sysato.comic.apps.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.apps.EpisodeFlowBase;
import com.sysato.comic.db.room.history.ComicHistory;
import com.sysato.comic.db.room.history.ComicHistoryRoomDataBase;
import com.sysato.comic.download.storage.DownloadStorage;
import com.sysato.comic.logics.CacheManager;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.ApiComicPicturesResult;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.DownloadEpisodeInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The reader (job 14): an episode's pages from the server or from storage, previous / next, the read position saved
 * on the back key, the 18+ prompt, like and feedback.
 */
public class ReadActivityTest extends EpisodeFlowBase {

    static String title(ReadActivity read) {
        return ((TextView) read.findViewById(R.id.episode_text_view)).getText().toString();
    }

    static ReadActivity openFromDetail(int comicId, String episode) throws Exception {
        DetailActivity detail = openDetail(comicId);
        // Taps the episode row on the detail page and takes the ReadActivity that the tap started.
        episodeRow(detail, episode).performClick();
        return follow(detail, ReadActivity.class).get();
    }

    @Test
    public void readsPagesFromServerGoesNextAndBackKeySavesPosition() throws Exception {
        ReadActivity read = openFromDetail(1, "The Tide");
        waitFor(() -> pageUris(read).size() > 0);
        assertEquals("The Tide", title(read));
        // The first page of episode 101 comes from the free path on the test server, and the title
        // bar starts hidden.
        assertEquals(base + "/pages/101/free/1.png", pageUris(read).get(0));
        assertFalse(read.findViewById(R.id.title_layout).isShown());

        // Next, previous and next again must each replace the whole page list; the episode id in
        // the first page URL shows which episode is loaded.
        read.findViewById(R.id.next_text).performClick();
        waitFor(() -> pageUris(read).get(0).contains("/pages/102/"));
        assertEquals("The Blade", title(read));
        read.findViewById(R.id.previous_text).performClick();
        waitFor(() -> pageUris(read).get(0).contains("/pages/101/"));
        read.findViewById(R.id.next_text).performClick();
        waitFor(() -> pageUris(read).get(0).contains("/pages/102/"));

        // The back key finishes the reader and records the last episode read: id 102 at index 1,
        // the episode after The Tide at index 0.
        read.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(read.isFinishing());
        ComicHistory history = ComicHistoryRoomDataBase.getInstance(app()).getComicHistoryDao().findByComicId(1);
        assertEquals(102, history.episodeId);
        assertEquals(1, history.episodeIndex);
        assertEquals("Iron Harbor", history.comicName);
    }

    private static ComicDetailEpisodesResult.ComicEpisode episode(int index, int id, String title) {
        // Sets only the index, the episode id and the title; every other field keeps its default.
        ComicDetailEpisodesResult.ComicEpisode episode = new ComicDetailEpisodesResult.ComicEpisode();
        episode.index = index;
        episode.episodesId = id;
        episode.title = title;
        return episode;
    }

    /** Stores episodes 1 and 3 of Lunch Club as the download task does: rows, the page files, then complete. */
    private static void downloadEpisodesOneAndThree() throws Exception {
        // A one-element array carries an exception out of the lambda, which cannot assign to a
        // local variable.
        Exception[] failure = new Exception[1];
        // The storage and API calls run on their own thread, which is joined before the method
        // returns; any failure is rethrown here so the test fails with it.
        Thread download = new Thread(() -> {
            try {
                ComicDetailResult detail = (ComicDetailResult) ComicApi.fetchComicDetail(2);
                ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes = new ArrayList<>();
                // Indexes 0 and 2, with ids 201 and 203, are the first and third episodes; leaving
                // out 202 means that next must skip it.
                episodes.add(episode(0, 201, "Rice"));
                episodes.add(episode(2, 203, "Dessert"));
                DownloadStorage.startDownload(app(), detail.detail, episodes);
                for (DownloadEpisodeInfo info : DownloadStorage.getSortedEpisodes(2)) {
                    // For each stored episode, the page list is fetched with the row's
                    // downloadStatus. Each page then gets a picture row, has its image copied to
                    // the path buildFilePath gives, and has its status updated.
                    for (ApiComicPicturesResult.ApiPictureResult page : ComicApi.getEpisodePictures(info.downloadStatus).pictures) {
                        DownloadStorage.savePicture(app(), page, info);
                        try (InputStream in = new URL(page.imageUrl).openStream()) {
                            Files.copy(in, new File(DownloadStorage.buildFilePath(info.url, page.imageUrl)).toPath(),
                                    StandardCopyOption.REPLACE_EXISTING);
                        }
                        DownloadStorage.updatePictureStatus(app(), 2, info.downloadStatus, page.imageUrl);
                    }
                    // Setting downloadType to 2 only after every page is saved marks the episode
                    // complete, the last step of the download.
                    info.downloadType = 2;
                    DownloadStorage.updateEpisodeRow(app(), info);
                }
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        download.start();
        download.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    @Test
    public void readsDownloadedPagesOfflineAndNextSkipsToNextDownloaded() throws Exception {
        downloadEpisodesOneAndThree();
        // With the caches cleared and the server setting pointed away from the test server, every
        // page and title must come from storage.
        CacheManager.clearDetailCaches();
        System.setProperty("comic.server", "http://127.0.0.1:1");
        // as the download manager opens it (BaseActivity.openReadActivity)
        Intent intent = new Intent(app(), ReadActivity.class)
                .putExtra("cartoon_id", 2).putExtra("episode_id", 201).putExtra("episode_index", 0);
        ReadActivity read = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        // Idling the main looper lets loading finish before the checks run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rice", title(read));
        assertTrue(pageUris(read).get(0).matches("file:///.*/2/201/[^/]+\\.png"));
        assertTrue(new File(pageUris(read).get(0).substring(7)).length() > 0);

        // Next goes from the first episode straight to the third, the next one held in storage.
        read.findViewById(R.id.next_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dessert", title(read));
        assertTrue(pageUris(read).get(0).matches("file:///.*/2/203/[^/]+\\.png"));

        // a tap on a page shows the title and function bars
        RecyclerView list = read.findViewById(R.id.read_content_view);
        long now = SystemClock.uptimeMillis();
        // A down and an up 40 ms apart at the same point form a tap; idling for a second lets any
        // delayed tap handling run before the bars are checked.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 60, 60, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(read.findViewById(R.id.title_layout).isShown());
        assertTrue(read.findViewById(R.id.read_function_view).isShown());
    }

    @Test
    public void adultEpisodeWaitsBehindPromptUntilContinue() throws Exception {
        ReadActivity read = openFromDetail(4, "Lanterns");
        // Comic 4's episode opens behind a dialog tagged comic_sensitive_content, and no page
        // loads while the dialog shows.
        waitFor(() -> read.getSupportFragmentManager().findFragmentByTag("comic_sensitive_content") != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pageUris(read).isEmpty());
        View dialog = ((DialogFragment) read.getSupportFragmentManager().findFragmentByTag("comic_sensitive_content"))
                .getDialog().getWindow().getDecorView();
        // Continue closes the dialog, and only then are episode 401's pages loaded.
        dialog.findViewById(R.id.continue_btn).performClick();
        waitFor(() -> pageUris(read).size() > 0);
        assertEquals(base + "/pages/401/free/1.png", pageUris(read).get(0));
        assertNull(read.getSupportFragmentManager().findFragmentByTag("comic_sensitive_content"));
    }

    @Test
    public void likeAndFeedbackReachTheServer() throws Exception {
        logInAs("mika", "harbor123");

        ReadActivity read = openFromDetail(1, "The Tide");
        waitFor(() -> pageUris(read).size() > 0);
        View like = read.findViewById(R.id.like_img);
        assertFalse(like.isSelected());
        like.performClick();
        // The like icon turns selected once the like is made; the episodes query with start and
        // end 0 returns the first episode, whose like_status must now be true.
        waitFor(like::isSelected);
        assertTrue(serverGet("/api/comic/episodes?id=1&start=0&end=0").getJSONArray("data")
                .getJSONObject(0).getBooleanValue("like_status"));

        read.findViewById(R.id.feedback_img).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Picks the first feedback option through the popup's listener; success shows as the
        // feedback_success toast.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        waitFor(() -> read.getString(R.string.feedback_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
