/*
 * Exercises HomeActivity against the stub server's fixture data. Most tests open Home through
 * openHome and then find views by their text or by the model object set as their tag. Tests that
 * need other data write a JSON file into a copied data folder and call restartOn with it before
 * opening Home. The notice test restarts twice on the same folder and relies on the inbox rows
 * from the first start surviving into the second. The sign-in test swaps the session token by hand
 * to move from logged out to logged in to a stale token.
 */
package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.db.room.system.SystemMessage;
import com.sysato.comic.db.room.system.SystemMessageDao;
import com.sysato.comic.db.room.system.SystemMessageRoomDataBase;
import com.sysato.comic.layouts.HomeTopBarView;
import com.sysato.comic.models.HomeListResult;
import com.sysato.comic.models.HomePosterListResult;
import com.sysato.comic.models.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Home feed (posters, sections, deep links, retry), notices into the inbox and the daily sign-in. */
public class HomeActivityTest extends TabsTestBase {

    /**
     * "Popular" is a section title in the fixture feed, so waiting for it means the feed has been
     * drawn; a feed without that section would keep this wait from ever succeeding.
     */
    private HomeActivity openHome() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View root = home.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("Popular"));
        return home;
    }

    /**
     * Reads the id that the tap put into the started DetailActivity's intent; -1 means the extra
     * was absent.
     */
    private static int startedCartoonId(HomeActivity home) {
        return follow(home, DetailActivity.class).get().getIntent().getIntExtra("cartoon_id", -1);
    }

    @Test
    public void feedShowsServerPostersAndSectionsAndTapsOpenTheComic() throws Exception {
        HomeActivity home = openHome();
        View root = home.getWindow().getDecorView();
        assertTrue(texts(root).containsAll(List.of("Rose Letters", "Iron Harbor", "Lunch Club", "Night Market")));

        // Posters are checked with their own wait, since seeing the section texts does not show
        // that the poster views are tagged yet.
        waitFor(() -> !tagged(root, HomePosterListResult.HomePosterListData.class).isEmpty());
        List<View> posters = tagged(root, HomePosterListResult.HomePosterListData.class);
        HomePosterListResult.HomePosterListData poster = (HomePosterListResult.HomePosterListData) posters.get(0).getTag();
        assertEquals(base + "/images/poster_1.png", poster.imageUrl);
        posters.get(0).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        // The fixture's first poster points at comic 1, and the section card clicked below points
        // at comic 4; each check reads the id carried by the latest start.
        assertEquals(1, startedCartoonId(home));

        // Clicks every card whose tagged title matches, not only the first.
        for (View cartoon : tagged(root, HomeListResult.HomeListCartoonData.class)) {
            if ("Night Market".equals(((HomeListResult.HomeListCartoonData) cartoon.getTag()).title)) {
                cartoon.performClick();
            }
        }
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(4, startedCartoonId(home));
    }

    @Test
    public void serverErrorShowsRetryViewThatReloadsTheFeed() throws Exception {
        // Home is built while the server is down, so its first load fails and the retry view
        // appears; serverBack comes before the tap so that the reload succeeds.
        serverDown();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View root = home.getWindow().getDecorView();
        waitFor(() -> withText(root, "Network error. Tap to retry") != null);

        serverBack();
        ((View) withText(root, "Network error. Tap to retry").getParent()).performClick();
        waitFor(() -> texts(root).contains("Popular"));
        assertTrue(texts(root).contains("Rose Letters"));
    }

    @Test
    public void emptyPosterListStillShowsTheSections() throws Exception {
        File data = copyData();
        // A feed with no posters and one section holding only comic 2; the section's
        // ranking_status of 1 goes with the rank badge that the test expects to be visible on that
        // card.
        write(data, "home.json", "{\"posters\": [], \"sections\": [{\"title\": \"Popular\", \"ranking_status\": 1,"
                + " \"more_link\": \"com.dailymanga://category/11/0\", \"comics\": [2]}]}");
        restartOn(data);
        HomeActivity home = openHome();
        View root = home.getWindow().getDecorView();
        assertTrue(texts(root).contains("Lunch Club"));
        assertTrue(tagged(root, HomePosterListResult.HomePosterListData.class).isEmpty());
        assertEquals(1, tagged(root, HomeListResult.HomeListCartoonData.class).size());
        View rank = tagged(root, HomeListResult.HomeListCartoonData.class).get(0).findViewById(R.id.cartoon_rank);
        assertEquals(View.VISIBLE, rank.getVisibility());
    }

    @Test
    public void noticesBecomeNewInboxMessagesOnlyOnce() throws Exception {
        File data = copyData();
        // Three notices with create_time rising with id; only the third carries a deep link.
        write(data, "notices.json", "[{\"id\": 1, \"title\": \"Welcome\", \"content\": \"a\", \"url\": \"\", \"create_time\": 100},"
                + "{\"id\": 2, \"title\": \"Sale\", \"content\": \"b\", \"url\": \"\", \"create_time\": 200},"
                + "{\"id\": 3, \"title\": \"New comic\", \"content\": \"c\", \"url\": \"com.dailymanga://cartoon/4\", \"create_time\": 300}]");
        restartOn(data);
        SystemMessageDao dao = SystemMessageRoomDataBase.getInstance(app()).systemMessageDao();

        openHome();
        // The notices are stored some time after Home opens, so the test polls the store until all
        // three rows exist; each one arrives with isNew 1.
        waitFor(() -> dao.getAllMessages().size() == 3);
        SystemMessage third = dao.findById(3);
        assertEquals("New comic", third.title);
        assertEquals("com.dailymanga://cartoon/4", third.url);
        assertEquals(300, third.createTime);
        assertEquals(1, third.isNew);

        // the user reads the newest and deletes the middle one; the next start asks only for newer notices
        dao.updateIsNew(0, 3);
        dao.deleteById(2);
        // Appends notice 4 by replacing the closing bracket. String.replace changes every "]", and
        // here only the final one exists, since no field contains a bracket.
        write(data, "notices.json", new String(java.nio.file.Files.readAllBytes(new File(data, "notices.json").toPath()))
                .replace("]", ",{\"id\": 4, \"title\": \"Update\", \"content\": \"d\", \"url\": \"\", \"create_time\": 400}]"));
        restartOn(data);
        openHome();
        waitFor(() -> dao.findById(4) != null);
        // Three rows remain after the second start: 1, 3 and the new 4. The checks require that
        // the restart neither re-adds the deleted notice nor marks notice 3 as new again.
        assertEquals(3, dao.getAllMessages().size());
        assertEquals(null, dao.findById(2));
        assertEquals(0, dao.findById(3).isNew);
    }

    @Test
    public void dailySignInAsksForLoginThenGivesCoinsOnceADay() throws Exception {
        HomeActivity home = openHome();
        View signIn = ((HomeTopBarView) home.findViewById(R.id.home_top_bar_view)).signInView;
        signIn.performClick();
        // With no token, the tap starts LoginActivity instead of signing in; follow(...) only
        // confirms that start.
        follow(home, LoginActivity.class);

        // Logs in on the server directly and puts the token into the session, skipping the login
        // screen.
        String token = get("/api/passport/login?name=mika&password=harbor123").getString("access_token");
        UserSession.getInstance().setToken(app(), token);
        signIn.performClick();
        // The reward dialog is found by its fragment tag. After the first sign-in, day 1 is drawn
        // light grey while day 2 stays black.
        waitFor(() -> shownDialog(home, "daily_reward_tag") != null);
        assertEquals("Signed in, day 1", ShadowToast.getTextOfLatestToast());
        View reward = shownDialog(home, "daily_reward_tag");
        assertTrue(texts(reward).containsAll(List.of("Day 1", "+1", "Day 7", "+7")));
        TextView day1 = (TextView) withText(reward, "Day 1");
        TextView day2 = (TextView) withText(reward, "Day 2");
        assertEquals(home.getResources().getColor(R.color.text_light_gray_color), day1.getCurrentTextColor());
        assertEquals(home.getResources().getColor(R.color.text_black_color), day2.getCurrentTextColor());
        assertEquals(1, balance(token));

        // a second tap the same day shows the days again but brings no coins
        ShadowToast.reset();
        signIn.performClick();
        // Waits for a dialog view other than the first, which shows the second tap displayed the
        // days again; no toast and an unchanged balance show that no reward was given.
        waitFor(() -> shownDialog(home, "daily_reward_tag") != reward);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(1, balance(token));

        // a token the server no longer knows: the sign-in fails with a hint
        UserSession.getInstance().setToken(app(), "stale");
        signIn.performClick();
        // The server rejects the unknown token, and the app shows its failure toast.
        waitFor(() -> "Sign-in failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    private int balance(String token) throws Exception {
        // Reads the coin balance from the server's profile endpoint for this token.
        return get("/api/user/profile?token=" + token).getJSONObject("data").getIntValue("balance");
    }

    /**
     * Returns the decor view of the dialog fragment with this tag, or null when there is no such
     * fragment or it has no Dialog yet, so waitFor can poll it.
     */
    static View shownDialog(BaseActivity activity, String tag) {
        android.support.v4.app.DialogFragment dialog =
                (android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null || dialog.getDialog() == null ? null : dialog.getDialog().getWindow().getDecorView();
    }
}
