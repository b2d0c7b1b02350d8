/*
 * Drives BookCaseActivity against the real Room history and favorite databases and the stub
 * server. History rows are seeded straight into Room, and the bookcase is opened on the list
 * chosen by its "type" extra. Rows are found by their shown text across every list in the view
 * pager. The tests check ordering, the reader launch, new-episode badges, merging favorites with
 * the cloud, and the edit bar's select-all and confirmed delete. shelves fetches both DAOs before
 * each test, and later moves the main looper's clock forward so that delayed dialog and delete
 * work runs.
 */
package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.AppTestBase;
import com.sysato.comic.apps.read.ReadActivity;
import com.sysato.comic.db.room.favorite.ComicFavoriteDao;
import com.sysato.comic.db.room.favorite.ComicFavoriteRoomDatabase;
import com.sysato.comic.db.room.history.ComicHistory;
import com.sysato.comic.db.room.history.ComicHistoryDao;
import com.sysato.comic.db.room.history.ComicHistoryRoomDataBase;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.LoginResult;
import com.sysato.comic.models.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 19: the Bookcase tab with its history, favorites and downloads lists and their edit mode. */
public class BookCaseJobsTest extends AppTestBase {
    /**
     * Both DAOs are fetched again from the database singletons before every test and used to seed
     * data and to read it back.
     */
    private ComicHistoryDao history;
    private ComicFavoriteDao favorites;

    @Before
    public void shelves() {
        history = ComicHistoryRoomDataBase.getInstance(app()).getComicHistoryDao();
        favorites = ComicFavoriteRoomDatabase.getInstance(app()).getFavoriteDao();
    }

    /** What ReadActivity.saveHistory stores when the reader leaves an episode. */
    private void read(int cartoonId, String name, int episodeId, int episodeIndex, long secondsAgo) {
        ComicHistory record = new ComicHistory();
        record.comicId = cartoonId;
        record.comicName = name;
        record.episodeId = episodeId;
        record.episodeIndex = episodeIndex;
        // recentDate is in seconds, not milliseconds. A row read 60 seconds ago is newer than one
        // read 3600 seconds ago, and that difference sets the history order.
        record.recentDate = System.currentTimeMillis() / 1000 - secondsAgo;
        history.insert(record);
    }

    private static BookCaseActivity open(int type) {
        // The tests pass -1 to open the history list and 1 to open the favorites list.
        return Robolectric.buildActivity(BookCaseActivity.class, new Intent(app(), BookCaseActivity.class)
                .putExtra("type", type)).setup().get();
    }

    /** The row of the shown list that holds the text. */
    private static View row(BookCaseActivity bookcase, String text) {
        ViewGroup pager = bookcase.findViewById(R.id.view_pager);
        // Every page the pager holds is searched. A row matches when any text inside its item view
        // equals the wanted text, and that whole item view is returned.
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView list = (RecyclerView) pager.getChildAt(i);
            for (int j = 0; j < list.getChildCount(); j++) {
                if (texts(list.getChildAt(j)).contains(text)) {
                    return list.getChildAt(j);
                }
            }
        }
        // The failure message lists everything the pager shows, so it reveals what was there
        // instead.
        throw new AssertionError(text + " not in " + texts(pager));
    }

    private static void later(int millis) {
        // idleFor advances the main looper by the given time and runs every task that falls due
        // within it, such as showing the delete dialog and refreshing the list after confirming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void historyOpensTheReaderAtTheLastEpisode() throws Exception {
        read(3, "Rose Letters", 301, 1, 3600);
        read(1, "Iron Harbor", 102, 1, 60);
        BookCaseActivity bookcase = open(-1);
        List<String> shown = texts(bookcase.findViewById(R.id.view_pager));
        // History is newest first: Iron Harbor, read 60 seconds ago, comes before Rose Letters,
        // read 3600 seconds ago.
        assertTrue(shown.indexOf("Iron Harbor") < shown.indexOf("Rose Letters"));

        row(bookcase, "Iron Harbor").performClick();
        Intent reader = shadowOf(bookcase).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), reader.getComponent().getClassName());
        // The reader receives the comic and the last episode stored in its history row (102, at
        // index 1), not the comic's first episode.
        assertEquals(1, reader.getIntExtra("cartoon_id", 0));
        assertEquals(102, reader.getIntExtra("episode_id", 0));
        assertEquals(1, reader.getIntExtra("episode_index", 0));
    }

    /** The update check marks a favorite with a new episode; the tab and the row show it until it is opened. */
    @Test
    public void favoriteWithNewEpisodeShowsBadgesUntilOpened() throws Exception {
        ComicDetailResult.ComicDetail ironHarbor = ((ComicDetailResult) ComicApi.fetchComicDetail(1)).detail;
        // The stored episode count is lowered to 4, below the episodes the server lists for this
        // comic, so the update checker flags it as new. countNew reaching 1 is the sign that the
        // check has run.
        ironHarbor.episodesCount = 4;
        FavoriteManager.insertFavorite(app(), ironHarbor);
        FavoriteManager.registerUpdateChecker(app());
        waitFor(() -> favorites.countNew() == 1);

        BookCaseActivity bookcase = open(1);
        View notice = ((TabLayout) bookcase.findViewById(R.id.tab_layout)).getTabAt(1).getCustomView()
                .findViewById(R.id.notice_point);
        assertEquals(View.VISIBLE, notice.getVisibility());
        View row = row(bookcase, "Iron Harbor");
        assertEquals(View.VISIBLE, row.findViewById(R.id.top_left_mark_view).getVisibility());

        // Opening the row clears isNew in Room, and a freshly opened bookcase rebuilds both the
        // tab badge and the row mark from the database.
        row.performClick();
        assertEquals(0, favorites.getFavorite(1).isNew);
        BookCaseActivity again = open(1);
        notice = ((TabLayout) again.findViewById(R.id.tab_layout)).getTabAt(1).getCustomView()
                .findViewById(R.id.notice_point);
        assertEquals(View.GONE, notice.getVisibility());
        assertEquals(View.GONE, row(again, "Iron Harbor").findViewById(R.id.top_left_mark_view).getVisibility());
    }

    /** Logged in, the favorites tab merges the local favorites with the user's cloud favorites. */
    @Test
    public void favoritesSyncWithTheCloudWhenLoggedIn() throws Exception {
        final List<Object> answers = new ArrayList<>();
        // Login answers through a callback; its access token is then stored in UserSession, so
        // later API calls are made as this user.
        PassportApi.login("ken", "lunch1234", response -> answers.add(response.data));
        waitFor(() -> answers.size() == 1);
        UserSession.getInstance().setToken(app(), ((LoginResult) answers.get(0)).accessToken);
        // another device of Ken's has saved Lunch Club
        ComicApi.mergeFavorites("2:1:0:" + System.currentTimeMillis() / 1000 + ",");
        FavoriteManager.insertFavorite(app(), ((ComicDetailResult) ComicApi.fetchComicDetail(1)).detail);

        BookCaseActivity bookcase = open(1);
        waitFor(() -> texts(bookcase.findViewById(R.id.view_pager)).contains("Lunch Club"));
        assertTrue(texts(bookcase.findViewById(R.id.view_pager)).contains("Iron Harbor"));
        // Merging an empty string reads back the server's list, which by now also holds comic 1
        // from the local favorites, showing the sync went both ways.
        assertTrue(ComicApi.mergeFavorites("").data.contains("1:1:"));
    }

    @Test
    public void editModeSelectsAllAndDeletesAfterConfirm() throws Exception {
        read(3, "Rose Letters", 301, 1, 3600);
        read(1, "Iron Harbor", 102, 1, 60);
        BookCaseActivity bookcase = open(-1);
        // The bar, select-all and delete views are looked up once; edit mode shows and hides these
        // same views.
        View bar = bookcase.findViewById(R.id.bookcase_function);
        TextView selectAll = bookcase.findViewById(R.id.select_all);
        View delete = bookcase.findViewById(R.id.delete);

        shadowOf(bookcase).clickMenuItem(R.id.edit);
        assertEquals(View.VISIBLE, bar.getVisibility());
        delete.performClick();
        // Delete with nothing selected only shows a toast and opens no dialog.
        assertEquals(bookcase.getString(R.string.no_selected), ShadowToast.getTextOfLatestToast());
        // back leaves edit mode, not the screen
        bookcase.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(bookcase.isFinishing());

        shadowOf(bookcase).clickMenuItem(R.id.edit);
        row(bookcase, "Rose Letters").performClick();
        // Selecting a single row is enough to make delete clickable.
        assertTrue(delete.isClickable());
        selectAll.performClick();
        // The select-all label switching to its cancel text shows that every row is now selected.
        assertEquals(bookcase.getString(R.string.cancel_all_select), selectAll.getText().toString());
        delete.performClick();
        later(100);
        // The confirm dialog is looked up by its tag after the looper has run the task that shows
        // it.
        DialogFragment confirm = (DialogFragment) bookcase.getSupportFragmentManager().findFragmentByTag("delete_all_dialog_tag");
        confirm.getDialog().findViewById(R.id.confirm_sure_view).performClick();
        later(100);
        // After confirming, both history rows are gone from Room, the list shows its empty message
        // and edit mode has ended.
        assertEquals(0, history.getAllByRecentDate().size());
        assertTrue(texts(bookcase.findViewById(R.id.view_pager)).contains(bookcase.getString(R.string.download_none)));
        assertEquals(View.GONE, bar.getVisibility());
    }
}
