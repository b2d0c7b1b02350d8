/*
 * Checks that HomeActivity.openUri sends each kind of app link to its screen with the expected
 * extras. The open helper asserts that a link is accepted, waits until an activity start is
 * recorded, pops it and compares its class, since some routes start their screen later from
 * another thread. Links that are accepted but lead nowhere are checked by idling the main looper
 * and asserting that no start was recorded. The cartoon tests show that the number of path
 * segments picks the detail screen or the reader.
 */
package com.sysato.comic.logics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sysato.comic.AppTestBase;
import com.sysato.comic.activity.CommentDetailActivity;
import com.sysato.comic.apps.BookCaseActivity;
import com.sysato.comic.apps.CategoryActivity;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.apps.HomeActivity;
import com.sysato.comic.apps.LoginActivity;
import com.sysato.comic.apps.PersonActivity;
import com.sysato.comic.apps.SearchActivity;
import com.sysato.comic.apps.SystemMessageActivity;
import com.sysato.comic.apps.WebViewActivity;
import com.sysato.comic.apps.read.ReadActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Deep links: a link the app meets (poster, notice, push, page) goes through BaseActivity.openUri and the Router
 * to DeepLinkRouter, which opens the link's screen. */
public class DeepLinkRouterTest extends AppTestBase {
    private HomeActivity home;

    @Before
    public void openHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Drops the starts HomeActivity made itself during setup, so the first start open sees
        // comes from the link.
        shadowOf(home).clearNextStartedActivities();
    }

    private Intent open(String uri, Class<?> expected) throws Exception {
        assertTrue(home.openUri(uri));
        // Waits instead of reading at once because some routes start their screen asynchronously,
        // as the cartoon links do after loading.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        // The link itself is the failure message, so a failing assertion names the link that
        // routed wrongly.
        assertEquals(uri, expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void eachHostOpensItsScreen() throws Exception {
        // Favorites and history share BookCaseActivity and differ only in the "type" extra, 1 and
        // 2.
        assertEquals(1, open("com.dailymanga://favorite", BookCaseActivity.class).getIntExtra("type", -1));
        assertEquals(2, open("com.dailymanga://history", BookCaseActivity.class).getIntExtra("type", -1));
        Intent category = open("com.dailymanga://category/11/0", CategoryActivity.class);
        assertEquals("0", category.getStringExtra("intent_extra_first_param"));
        // The two path segments are swapped into the extras: for "11/0" the first param is "0" and
        // the second is "11".
        assertEquals("11", category.getStringExtra("intent_extra_second_param"));
        assertEquals("Harbor", open("com.dailymanga://search/q/Harbor", SearchActivity.class)
                .getStringExtra("intent_extra_first_param"));
        open("com.dailymanga://home", HomeActivity.class);
        open("com.dailymanga://mymanga", PersonActivity.class);
        open("com.dailymanga://login", LoginActivity.class);
        open("com.dailymanga://message", SystemMessageActivity.class);
        // An "open/" link and a bare server URL both open the in-app WebViewActivity with the same
        // URL.
        assertEquals(base + "/web/clause", open("com.dailymanga://open/" + base + "/web/clause", WebViewActivity.class)
                .getStringExtra("web_view_url"));
        assertEquals(base + "/web/clause", open(base + "/web/clause", WebViewActivity.class).getStringExtra("web_view_url"));

        // The webview host leaves the app: the rest of the path becomes the data of an ACTION_VIEW
        // intent, started without waiting.
        assertTrue(home.openUri("com.dailymanga://webview/https://example.org/news"));
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/news"), browser.getData());

        // Only the empty link is refused; the purchase, unknown-host and market links are
        // accepted, and the idle below shows none of them starts an activity.
        assertFalse(home.openUri(""));
        assertTrue(home.openUri("com.dailymanga://purchase"));
        assertTrue(home.openUri("com.dailymanga://nowhere/1"));
        assertTrue(home.openUri("market://details?id=x"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void cartoonLinksLoadTheComicThenOpenDetailOrReader() throws Exception {
        assertTrue(home.openUri("com.dailymanga://cartoon/99"));
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        // A cartoon link first shows a loading dialog while the comic is fetched; for id 99 the
        // dialog closes with no screen started.
        assertTrue(loading.isShowing());
        waitFor(() -> !loading.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());

        assertEquals(3, open("com.dailymanga://cartoon/3", DetailActivity.class).getIntExtra("cartoon_id", -1));

        // With cartoon id, episode id, index and true, the reader opens at that episode and index.
        Intent read = open("com.dailymanga://cartoon/1/102/2/true", ReadActivity.class);
        assertEquals(1, read.getIntExtra("cartoon_id", -1));
        assertEquals(102, read.getIntExtra("episode_id", -1));
        assertEquals(2, read.getIntExtra("episode_index", -1));

        // With three segments ending in false the link goes to the detail screen rather than the
        // reader.
        assertEquals(1, open("com.dailymanga://cartoon/1/102/false", DetailActivity.class).getIntExtra("cartoon_id", -1));

        // A missing or non-numeric id is accepted but opens nothing.
        assertTrue(home.openUri("com.dailymanga://cartoon"));
        assertTrue(home.openUri("com.dailymanga://cartoon/new"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void likeCommentOpensTheThread() throws Exception {
        Intent thread = open("com.dailymanga://likeComment/x/1", CommentDetailActivity.class);
        CommentDetailActivity detail = Robolectric.buildActivity(CommentDetailActivity.class, thread).setup().get();
        assertFalse(detail.isFinishing());
        // The thread screen stays open with the link's extras and shows a comment fetched from the
        // server.
        waitFor(() -> texts(detail.getWindow().getDecorView()).contains("The tide scene is great."));
    }
}
