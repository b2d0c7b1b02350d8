/*
 * Runs CategoryActivity against the stub server through TabsTestBase helpers. It covers channels
 * with their sub-tags, each sub-tag's grid fragment (found by its "channel_id" argument), paging
 * more comics in on scroll, the home feed's More deep link, and the offline paths that show cached
 * data or a retry row. Tests that change the data copy the stub data set, edit the copy and
 * restart the server on it before any activity opens.
 */
package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mangadaily.comic.R;
import com.sysato.comic.apps.fragments.category.CategoryFragment;
import com.sysato.comic.layouts.MainDockBar;
import com.sysato.comic.models.CategoryResult;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

/** The category tab: channels, sub-tags, the paged grid and its cache. */
public class CategoryActivityTest extends TabsTestBase {

    private static CategoryActivity openCategory(String shown) throws Exception {
        // Loading is asynchronous, so the screen is returned only after the expected text appears
        // somewhere in its window.
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        View root = category.getWindow().getDecorView();
        waitFor(() -> texts(root).contains(shown));
        return category;
    }

    /** The grid of the sub-tag with this id. */
    private static RecyclerView grid(CategoryActivity category, int tagId) {
        for (Fragment fragment : category.getSupportFragmentManager().getFragments()) {
            // Each sub-tag has its own CategoryFragment whose arguments hold the tag id under
            // "channel_id", so the grid is matched by that id rather than by its position in the
            // pager.
            if (fragment instanceof CategoryFragment && fragment.getArguments().getInt("channel_id") == tagId) {
                return (RecyclerView) fragment.getView().findViewById(R.id.category_list_view);
            }
        }
        throw new AssertionError("no grid for tag " + tagId);
    }

    @Test
    public void dockOpensChannelsWithSubTagsAndGridWhoseItemsOpenTheComic() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((MainDockBar) home.findViewById(R.id.dock_bar_view)).getCategoryDock().performClick();
        CategoryActivity category = follow(home, CategoryActivity.class).get();
        View root = category.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("Iron Harbor"));
        assertTrue(texts(root).containsAll(List.of("Boys", "Girls", "Action", "Comedy")));

        withText(root, "Girls").performClick();
        waitFor(() -> texts(root).contains("Romance") && texts(root).contains("Rose Letters"));
        assertTrue(texts(root).contains("Fantasy"));
        // Only views tagged with a CategoryItem count as comic cells, as the cast below relies on,
        // so the loading footer is never picked.
        waitFor(() -> !tagged(grid(category, 21), CategoryResult.CategoryItem.class).isEmpty());
        View item = tagged(grid(category, 21), CategoryResult.CategoryItem.class).get(0);
        assertEquals("Rose Letters", ((CategoryResult.CategoryItem) item.getTag()).title);
        item.performClick();
        waitFor(() -> shadowOf(category).peekNextStartedActivity() != null);
        // The comic's id reaches DetailActivity as "cartoon_id"; Rose Letters is comic 3.
        assertEquals(3, follow(category, DetailActivity.class).get().getIntent().getIntExtra("cartoon_id", -1));

        ((MainDockBar) category.findViewById(R.id.dock_bar_view)).getHomeDock().performClick();
        follow(category, HomeActivity.class);
        // Switching to Home through the dock finishes the category screen rather than leaving it
        // under Home.
        assertTrue(category.isFinishing());
    }

    @Test
    public void homeMoreLinkOpensItsChannelAndSubTag() throws Exception {
        File data = copyData();
        // The home feed is rewritten as a single section whose more_link names a channel and
        // sub-tag; the test then expects Girls selected, sub-tab 1 selected and the grid of tag 22
        // loaded.
        write(data, "home.json", "{\"posters\": [], \"sections\": [{\"title\": \"New\", \"ranking_status\": 0,"
                + " \"more_link\": \"com.dailymanga://category/22/1\", \"comics\": [4]}]}");
        restartOn(data);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View homeRoot = home.getWindow().getDecorView();
        waitFor(() -> texts(homeRoot).contains("New"));
        withText(homeRoot, "More").performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        // The More link starts its activity from the application context, so the intent is taken
        // from the application's shadow and used to build the category screen.
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        View root = category.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("Fantasy"));
        assertTrue(withText(root, "Girls").isSelected());
        TabLayout tags = (TabLayout) category.findViewById(R.id.channel_sub_tab);
        waitFor(() -> tags.getSelectedTabPosition() == 1);
        waitFor(() -> texts(grid(category, 22)).contains("Night Market"));
    }

    @Test
    public void gridLoadsTheNextPageWhenScrolledToTheBottom() throws Exception {
        File data = copyData();
        addComics(data, 25);
        restartOn(data);
        CategoryActivity category = openCategory("Harbor Tale 1");
        RecyclerView grid = grid(category, 11);
        assertEquals(21, grid.getAdapter().getItemCount()); // 20 comics and the loading footer

        grid.scrollBy(0, 100000);
        // One scroll loads the next page, giving 26 items: the second page's comics added to the
        // first 20, plus the footer. A second scroll brings the last comic, Harbor Tale 25, into
        // view.
        waitFor(() -> grid.getAdapter().getItemCount() == 26);
        grid.scrollBy(0, 100000);
        waitFor(() -> texts(grid).contains("Harbor Tale 25"));
    }

    @Test
    public void offlineTheCachedChannelsTagsAndGridAreShown() throws Exception {
        CategoryActivity online = openCategory("Iron Harbor");
        waitFor(() -> texts(online.getWindow().getDecorView()).contains("Lunch Club"));
        // The first, online visit fills the cache. Finishing it before the server goes down makes
        // the second visit depend on that cache alone.
        online.finish();
        serverDown();
        CategoryActivity category = openCategory("Iron Harbor");
        View root = category.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("Lunch Club"));
        assertTrue(texts(root).containsAll(List.of("Boys", "Girls", "Action", "Comedy")));
        // With cached data shown, no retry row appears at all.
        assertEquals(null, withText(root, "Loading failed, tap to retry"));
    }

    @Test
    public void offlineWithNothingCachedShowsRetryThatLoadsOnceTheServerIsBack() throws Exception {
        serverDown();
        // With the server down and nothing cached, the screen opens on the retry row; tapping it
        // after serverBack loads the channels normally.
        CategoryActivity category = openCategory("Loading failed, tap to retry");
        View root = category.getWindow().getDecorView();

        serverBack();
        withText(root, "Loading failed, tap to retry").performClick();
        waitFor(() -> texts(root).contains("Iron Harbor"));
    }
}
