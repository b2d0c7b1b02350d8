/*
 * Checks the dock bar on all four tabs by building a fresh tab for every (from, to) pair and
 * tapping one dock item. dockItem returns the dock items in the same order as the tabs list, so
 * one index picks both an item and its tab; for example, 2 is the bookcase item and
 * BookCaseActivity.
 */
package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.MainDockBar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** The dock: from every tab each other tab opens (clearing the top, this tab closing); the shown tab's item does nothing. */
public class MainActivityTest extends TabsTestBase {

    private static View dockItem(MainDockBar dock, int index) {
        return List.of(dock.getHomeDock(), dock.getCategoryDock(), dock.getBookcaseDock(), dock.getPersonDock()).get(index);
    }

    @Test
    public void dockSwitchesTabsFromEveryTab() throws Exception {
        List<Class<? extends MainActivity>> tabs =
                List.of(HomeActivity.class, CategoryActivity.class, BookCaseActivity.class, PersonActivity.class);
        for (int from = 0; from < tabs.size(); from++) {
            for (int to = 0; to < tabs.size(); to++) {
                // A new tab is built for each pair, since a tab that switched away has finished;
                // that makes 4 × 4 = 16 builds.
                MainActivity tab = Robolectric.buildActivity(tabs.get(from)).setup().get();
                dockItem((MainDockBar) tab.findViewById(R.id.dock_bar_view), to).performClick();
                Intent next = shadowOf(tab).getNextStartedActivity();
                // The shown tab's own item starts nothing. Any other item starts that tab with
                // FLAG_ACTIVITY_CLEAR_TOP set, tested by masking the flags, and finishes the
                // current tab.
                if (from == to) {
                    assertEquals(null, next);
                    assertFalse(tab.isFinishing());
                } else {
                    assertEquals(tabs.get(to).getName(), next.getComponent().getClassName());
                    assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
                    assertTrue(tab.isFinishing());
                }
            }
        }
    }
}
