/*
 * Exercises DetailActivity, opened from the home feed or a deep link, against the stub server. It
 * covers the info header and also-likes, the favorite toggle's status in Room and its later server
 * sync, the episode list's read marks, prices and order flip, the share sheet, and the range tabs
 * of a long comic. The DetailTestBase helpers open the page, find text and tap it. serveLongComic
 * has to run before any activity opens, because it replaces the server, base and the comic.server
 * property.
 */
package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bravovio.thirdparty.ThirdPartyManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.mangadaily.comic.R;
import com.sysato.comic.apps.read.ReadActivity;
import com.sysato.comic.db.room.favorite.ComicFavoriteDao;
import com.sysato.comic.db.room.favorite.ComicFavoriteRoomDatabase;
import com.sysato.comic.db.room.history.ComicHistoryRoomDataBase;
import com.sysato.comic.db.room.history.EpisodeReadHistory;
import com.sysato.comic.models.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import stubserver.StubServer;

/** Jobs 9-12: the comic detail page opened from the home feed. */
public class DetailActivityTest extends DetailTestBase {

    /** Job 9: cover, info, tags and also-likes; an also-like reloads the page in place with that comic. */
    @Test
    public void homeOpensDetailAndAlsoLikeReloadsIt() throws Exception {
        DetailActivity detail = openFromHome("Iron Harbor");
        View root = detail.getWindow().getDecorView();
        List<String> shown = texts(root);
        assertTrue(shown.containsAll(Arrays.asList("Iron Harbor", "5400", "120", "Action",
                "New episode every MondayA dock worker finds a sword in the tide.", "Lunch Club", "Rose Letters")));
        // The cover counts as loaded once Fresco holds it in its disk cache; reloading with Lunch
        // Club then has to fetch that comic's own cover.
        waitFor(() -> Fresco.getImagePipeline().isInDiskCacheSync(Uri.parse(base + "/images/big_1.png")));

        tap(root, "Lunch Club");
        // The page reloads in place; the wait is on Lunch Club's status and summary, which are
        // shown joined as one text.
        waitFor(() -> texts(root).contains("CompletedFour friends and one very small kitchen."));
        shown = texts(root);
        assertTrue(shown.contains("Comedy"));
        assertFalse(shown.contains("Action"));
        // None of the first comic's text may remain after the reload.
        assertFalse(shown.contains("Waiting for the next episode."));
        waitFor(() -> Fresco.getImagePipeline().isInDiskCacheSync(Uri.parse(base + "/images/big_2.png")));
    }

    /** Job 11: the favorite toggle writes Room; the pending change reaches the server from the Me tab when logged in. */
    @Test
    public void favoriteToggleStoresAndSyncs() throws Exception {
        logIn("mika", "harbor123");
        DetailActivity detail = openFromHome("Iron Harbor");
        View favorite = detail.findViewById(R.id.favorite_text);
        ComicFavoriteDao dao = ComicFavoriteRoomDatabase.getInstance(app()).getFavoriteDao();
        favorite.performClick();
        assertTrue(favorite.isSelected());
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        // After adding, the row's modifyStatue is 0, and after removing it is -1, the pending
        // change kept for the next sync. The third click leaves the comic favorited again.
        assertEquals(0, dao.getFavorite(1).modifyStatue);
        favorite.performClick();
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, dao.getFavorite(1).modifyStatue);
        favorite.performClick();

        // an also-like shows the other comic's own favorite state
        tap(detail.getWindow().getDecorView(), "Lunch Club");
        waitFor(() -> shown(detail).contains("Comedy"));
        // The same favorite view now shows the newly loaded comic's state, which is not favorited.
        assertFalse(favorite.isSelected());

        // Opening the Me tab while logged in sends the pending favorites; an empty merge then
        // reads back the server's list until it contains comic 1.
        Robolectric.buildActivity(PersonActivity.class).setup();
        String token = UserSession.getInstance().token;
        waitFor(() -> post("/api/favorite/merge?token=" + token, "data=").contains("\"1:1:"));
    }

    /** The episode row (the list's item view) that shows the title. */
    private static View episodeRow(View root, String title) {
        View view = find(root, title);
        // Walks up from the title view until its parent is the RecyclerView, so the result is the
        // whole item view, including its price and pay mark children.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Job 10: episodes with prices and read marks; a repeat tap on the tab flips the order; a free episode opens the reader. */
    @Test
    public void episodesShowMarksFlipOrderAndOpenTheReader() throws Exception {
        EpisodeReadHistory read = new EpisodeReadHistory();
        read.cartoonId = 1;
        read.episodeId = 102;
        // Episode 102 is marked as read, so The Blade's title turns grey while the unread The Tide
        // keeps its normal color.
        ComicHistoryRoomDataBase.getInstance(app()).getEpisodeReadHistoryDao().insert(read);
        DetailActivity detail = openFromHome("Iron Harbor");
        View root = detail.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("The Crew"));
        List<String> shown = texts(root);
        assertTrue(shown.indexOf("The Tide") < shown.indexOf("The Blade") && shown.indexOf("The Blade") < shown.indexOf("The Crew"));
        int grey = detail.getResources().getColor(R.color.gray_text_color);
        assertEquals(grey, ((TextView) find(root, "The Blade")).getCurrentTextColor());
        assertNotEquals(grey, ((TextView) find(root, "The Tide")).getCurrentTextColor());

        ((TabLayout) detail.findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitFor(() -> texts(root).indexOf("The Lighthouse") >= 0 && texts(root).indexOf("The Lighthouse") < texts(root).indexOf("The Storm"));
        View paid = episodeRow(root, "The Lighthouse");
        assertEquals("3", ((TextView) paid.findViewById(R.id.price_view)).getText().toString());
        assertEquals(View.VISIBLE, paid.findViewById(R.id.pay_mark).getVisibility());
        assertEquals(View.GONE, episodeRow(root, "The Crew").findViewById(R.id.pay_mark).getVisibility());

        tap(root, "The Crew");
        Intent reader = shadowOf(detail).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, reader.getIntExtra("cartoon_id", -1));
        assertEquals(103, reader.getIntExtra("episode_id", -1));
        // episode_index counts from zero, so The Crew, the third episode, is index 2.
        assertEquals(2, reader.getIntExtra("episode_index", -1));
    }

    /** Job 12: Share offers the system chooser and Facebook, which asks to log in first and, logged in, ends in the stand-in's cancel. */
    @Test
    public void shareOffersTheChooserAndFacebook() throws Exception {
        DetailActivity detail = openFromHome("Iron Harbor");
        detail.findViewById(R.id.share_text).performClick();
        waitFor(() -> true);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "More");
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, the summary and the comic's page link, one per line.
        assertEquals("Iron Harbor\nA dock worker finds a sword in the tide.\nhttps://social.example/comic-page/1",
                send.getStringExtra(Intent.EXTRA_TEXT));

        detail.findViewById(R.id.share_text).performClick();
        waitFor(() -> true);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Facebook");
        // Logged out, choosing Facebook opens the login screen instead of sharing.
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        logIn("mika", "harbor123");
        ThirdPartyManager.loadVendors(detail); // as the app's start does
        detail.findViewById(R.id.share_text).performClick();
        waitFor(() -> true);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Facebook");
        waitFor(() -> true);
        // Logged in, the Facebook share ends with no new screen started and the share dialog
        // closed.
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Job 10, ranges: a comic of 45 episodes gets range tabs of 20, each loading its own episodes, in either order. */
    @Test
    public void longComicGetsRangeTabsInBothOrders() throws Exception {
        serveLongComic();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The deep link opens comic 5, which exists only in the edited data set.
        home.openUri("com.dailymanga://cartoon/5");
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        DetailActivity detail = follow(home, DetailActivity.class).get();
        View root = detail.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("Day 1"));
        // 45 episodes split into tabs of 20 give 1~20, 21~40, and the last five as 41~45.
        assertTrue(texts(root).containsAll(Arrays.asList("1~20", "21~40", "41~45")));
        tap(root, "21~40");
        waitFor(() -> texts(root).contains("Day 21") && !texts(root).contains("Day 1"));

        ((TabLayout) detail.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // In reverse, the ranges count down from the last episode (45~26, 25~6, 5~1), so the short
        // range moves to the end.
        waitFor(() -> texts(root).containsAll(Arrays.asList("45~26", "25~6", "5~1", "Day 45")));
        tap(root, "5~1");
        waitFor(() -> texts(root).contains("Day 5"));
        assertTrue(texts(root).indexOf("Day 5") < texts(root).indexOf("Day 4"));
        // The 5~1 tab holds only episodes 5 down to 1, with 5 first.
        assertFalse(texts(root).contains("Day 6"));
    }

    /** Restarts the stub server on a copy of the data set with one more comic, "Long Voyage", of 45 free episodes. */
    private void serveLongComic() throws Exception {
        Path dir = Files.createTempDirectory("stubdata");
        Path from = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists the root first and each directory before its contents, so every
            // directory exists before its files are copied in. The exists check skips the root,
            // which relativizes to the temporary directory itself, and that already exists.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = dir.resolve(from.relativize(file).toString());
                if (!Files.exists(to)) {
                    Files.copy(file, to);
                }
            }
        }
        JSONArray comics = JSON.parseArray(new String(Files.readAllBytes(from.resolve("comics.json")), "UTF-8"));
        // The first comic is cloned as a template, so the new comic has every field the server
        // reads; only id, name and episodes are then replaced.
        JSONObject comic = (JSONObject) comics.getJSONObject(0).clone();
        comic.put("id", 5);
        comic.put("name", "Long Voyage");
        JSONArray episodes = new JSONArray();
        for (int i = 1; i <= 45; i++) {
            JSONObject episode = (JSONObject) comic.getJSONArray("episodes").getJSONObject(0).clone();
            // index counts from zero while id and title count from one, so Day 1 is index 0 with
            // id 501.
            episode.put("index", i - 1);
            episode.put("id", 500 + i);
            episode.put("title", "Day " + i);
            episodes.add(episode);
        }
        comic.put("episodes", episodes);
        comics.add(comic);
        // Only comics.json differs from the copy; it overwrites the original that the walk copied.
        Files.write(dir.resolve("comics.json"), comics.toJSONString().getBytes("UTF-8"));
        server.stop();
        // Port 0 lets the system pick a free port; base and the comic.server property are then
        // updated so both the app and the helpers reach the new server.
        server = StubServer.start(0, dir.toFile());
        base = "http://127.0.0.1:" + server.getPort();
        System.setProperty("comic.server", base);
    }
}
