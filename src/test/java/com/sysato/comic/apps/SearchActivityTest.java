/*
 * Checks the search screen, opened from Home's top bar or from a deep link. Results come from the
 * stub server, and each searched keyword is saved in a Room table that the test reads through its
 * DAO. The history drop-down offers a search again and ends with a row that clears the history.
 * The paging test restarts the server on a larger data set to get past one page. An empty keyword
 * must give only a prompt, with no request and no history entry.
 */
package com.sysato.comic.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;

import com.mangadaily.comic.R;
import com.sysato.comic.db.room.search.SearchRecordDao;
import com.sysato.comic.db.room.search.SearchRecordRoomDatabase;
import com.sysato.comic.layouts.HomeTopBarView;
import com.sysato.comic.layouts.search.SearchBarView;
import com.sysato.comic.layouts.search.SearchEditText;
import com.sysato.comic.models.SearchResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Search: keyword results with paging, the history in Room with its clear row, the empty keyword. */
public class SearchActivityTest extends TabsTestBase {

    /**
     * Read directly to check what the screen saved; fetched again before each test.
     */
    private SearchRecordDao history;

    @Before
    public void history() {
        history = SearchRecordRoomDatabase.getInstance(app()).searchRecordDao();
    }

    /**
     * Starts Home, taps the search view in its top bar and builds the search activity from the
     * intent that tap started.
     */
    private static SearchActivity openSearch() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((HomeTopBarView) home.findViewById(R.id.home_top_bar_view)).searchView.performClick();
        return follow(home, SearchActivity.class).get();
    }

    private static SearchBarView bar(SearchActivity search) {
        return (SearchBarView) search.findViewById(R.id.search_bar_layout);
    }

    private static RecyclerView results(SearchActivity search) {
        return (RecyclerView) search.findViewById(R.id.search_list);
    }

    /**
     * Sets the text and presses the search button, without going through the keyboard action.
     */
    private static void type(SearchActivity search, String keyword) {
        bar(search).getSearchEdit().setText(keyword);
        bar(search).getSearchBtn().performClick();
    }

    @Test
    public void keywordFromHomeShowsResultsThatOpenTheComic() throws Exception {
        SearchActivity search = openSearch();
        type(search, "rose");
        waitFor(() -> texts(results(search)).contains("Rose Letters"));
        // Exactly one match, and the history holds exactly the keyword typed.
        assertEquals(1, results(search).getAdapter().getItemCount());
        assertArrayEquals(new String[]{"rose"}, history.getAllKeyWords());

        View item = tagged(results(search), SearchResult.SearchItemResult.class).get(0);
        item.performClick();
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        // The "Rose Letters" result opens its detail page with cartoon_id 3.
        assertEquals(3, follow(search, DetailActivity.class).get().getIntent().getIntExtra("cartoon_id", -1));
    }

    @Test
    public void searchDeepLinkListsTheMatchingTitles() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The keyword "market" is the link's last segment.
        home.openUri("com.dailymanga://search/x/market");
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        SearchActivity search = follow(home, SearchActivity.class).get();
        waitFor(() -> texts(results(search)).contains("Night Market"));
    }

    @Test
    public void historyDropDownSearchesAgainAndItsLastRowClearsIt() throws Exception {
        SearchActivity search = openSearch();
        SearchEditText edit = bar(search).getSearchEdit();
        type(search, "rose");
        waitFor(() -> texts(results(search)).contains("Rose Letters"));
        edit.setText("market");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> texts(results(search)).contains("Night Market"));

        // the user taps into the field: the history drops down, with the clear row last
        edit.requestFocus();
        // Robolectric does not track focus from requestFocus alone, and the history list drops
        // down only for a focused field.
        shadowOf(search).setCurrentFocus(edit);
        edit.performClick();
        waitFor(edit::isPopupShowing);
        ListAdapter rows = edit.getAdapter();
        // Two keywords plus the clear row. The order of the keywords is not fixed here, so rose's
        // position is looked up.
        assertEquals(3, rows.getCount());
        assertEquals("Clear search history", rows.getItem(2));
        int rose = "rose".equals(rows.getItem(0)) ? 0 : 1;
        rows.getView(rose, null, null).performClick();
        waitFor(() -> texts(results(search)).contains("Rose Letters"));
        assertEquals("rose", edit.getText().toString());

        edit.performClick();
        // Row 2 is the clear row: it empties the Room history and the field.
        edit.getAdapter().getView(2, null, null).performClick();
        assertEquals(0, history.getAllKeyWords().length);
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void resultsLoadTheNextPageWhenScrolledToTheBottom() throws Exception {
        // The server is restarted on a copy that has 25 extra "Harbor Tale" comics, so "harbor"
        // matches more than one page of 20.
        File data = copyData();
        addComics(data, 25);
        restartOn(data);
        SearchActivity search = openSearch();
        type(search, "harbor");
        RecyclerView list = results(search);
        waitFor(() -> texts(list).contains("Iron Harbor"));
        assertEquals(21, list.getAdapter().getItemCount()); // 20 comics and the loading footer

        list.scrollBy(0, 100000);
        // Scrolling to the bottom loads the next page, and the count grows from 21 to 26. A second
        // scroll brings the last tale into view.
        waitFor(() -> list.getAdapter().getItemCount() == 26);
        list.scrollBy(0, 100000);
        waitFor(() -> texts(list).contains("Harbor Tale 25"));
    }

    @Test
    public void emptyKeywordOnlyAsksForOne() throws Exception {
        SearchActivity search = openSearch();
        // A keyword of only spaces shows a toast, saves nothing and leaves the list empty. A real
        // keyword with no matches shows "No comics found" instead.
        type(search, "   ");
        assertEquals("Please enter a keyword", ShadowToast.getTextOfLatestToast());
        assertEquals(0, history.getAllKeyWords().length);
        assertTrue(texts(results(search)).isEmpty());

        type(search, "zzz");
        waitFor(() -> texts(results(search)).contains("No comics found"));
    }

    @Test
    public void searchFieldIsMeasuredAtTheSizeItIsLaidOutAt() {
        SearchBarView bar = bar(openSearch());
        SearchEditText edit = bar.getSearchEdit();
        assertTrue(edit.getWidth() > bar.getSearchBtn().getWidth());
        // The field's measured size must equal the size it is laid out at.
        assertEquals(edit.getWidth(), edit.getMeasuredWidth());
        assertEquals(edit.getHeight(), edit.getMeasuredHeight());
    }
}
