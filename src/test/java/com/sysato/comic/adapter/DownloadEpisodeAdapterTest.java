/*
 * Checks that DownloadEpisodeAdapter keeps each episode's checked and locked state by episode
 * rather than by row position, while setEpisodes swaps in one tab's slice at a time. The whole
 * list and the downloaded episodes are given first through setAllEpisodes and setLockedEpisodes,
 * and only then is a slice set. Rows are built and bound through the adapter's own calls into a
 * detached FrameLayout. A row counts as locked when foreground_view is visible, and as checked
 * when select_view is selected.
 */
package com.sysato.comic.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.mangadaily.comic.R;
import com.sysato.comic.models.ComicDetailEpisodesResult.ComicEpisode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * DownloadSelectActivity's episode list: the picker shows one tab of 50 at a time (setEpisodes with a slice of the
 * whole list), while the checked and locked state is kept for the whole list.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadEpisodeAdapterTest {
    private final DownloadEpisodeAdapter adapter = new DownloadEpisodeAdapter(RuntimeEnvironment.getApplication());
    private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

    /**
     * Each call creates a fresh holder before binding it, so the returned row shows only what
     * onBindViewHolder sets for that position and carries nothing over from an earlier bind.
     */
    private View bind(int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private static boolean locked(View row) {
        return row.findViewById(R.id.foreground_view).getVisibility() == View.VISIBLE;
    }

    private static boolean checked(View row) {
        return row.findViewById(R.id.select_view).isSelected();
    }

    @Test
    public void eachTabShowsItsOwnEpisodesCheckedAndLockedState() {
        ArrayList<ComicEpisode> all = new ArrayList<>();
        for (int i = 1; i <= 60; i++) {
            ComicEpisode episode = new ComicEpisode();
            episode.index = i;
            episode.episodesId = 1000 + i;
            episode.title = "Episode " + i;
            episode.size = 100;
            all.add(episode);
        }
        ArrayList<ComicEpisode> downloaded = new ArrayList<>();
        downloaded.add(all.get(0));
        // all.get(51) is episode 52, which sits at position 1 of the second tab's slice
        // (subList(50, 60) starts at episode 51). So bind(1) is locked and bind(0), episode 51, is
        // not.
        downloaded.add(all.get(51));
        adapter.setAllEpisodes(all);
        adapter.setLockedEpisodes(downloaded);

        // second tab, "51~60"
        adapter.setEpisodes(new ArrayList<>(all.subList(50, 60)));
        assertEquals(10, adapter.getItemCount());
        assertFalse(locked(bind(0)));
        assertTrue(locked(bind(1)));
        View row55 = bind(4);
        assertEquals("Episode 55", ((android.widget.TextView) row55.findViewById(R.id.title_view)).getText().toString());
        row55.performClick();
        // Rebinding position 4 after the click shows that the click reached the adapter's state
        // and did not only change the view.
        assertTrue(checked(bind(4)));
        assertEquals(1, adapter.getSelectedEpisodes().size());
        assertEquals(1055, adapter.getSelectedEpisodes().get(0).episodesId);

        // first tab, "1~50": episode 5 stays unchecked, episode 1 locked
        adapter.setEpisodes(new ArrayList<>(all.subList(0, 50)));
        // Position 4 of the first tab is episode 5, which must not inherit the check of episode
        // 55, the episode that held position 4 in the second tab.
        assertFalse(checked(bind(4)));
        assertTrue(locked(bind(0)));

        // select all takes every episode of every tab except the downloaded ones
        adapter.selectAll();
        // 60 episodes minus the two locked ones (1 and 52) gives 58. Episode 55, checked earlier,
        // is still counted only once.
        assertEquals(58, adapter.getSelectedEpisodes().size());
        assertTrue(checked(bind(1)));

        // a failed reload shows its one error row, also after a list was shown
        adapter.setState(1);
        // State 1 replaces the 50 episode rows with a single row, even though a list had already
        // been set.
        assertEquals(1, adapter.getItemCount());
    }
}
