package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;

import com.mangadaily.comic.R;
import com.sysato.comic.db.room.favorite.ComicFavoriteDao;
import com.sysato.comic.db.room.favorite.ComicFavoriteRoomDatabase;
import com.sysato.comic.models.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 9-12: the comic detail page opened from the home feed. */
public class DetailActivityTest extends DetailTestBase {

    /** Job 9: cover, info, tags and also-likes; an also-like reloads the page in place with that comic. */
    @Test
    public void homeOpensDetailAndAlsoLikeReloadsIt() throws Exception {
        DetailActivity detail = openFromHome("Iron Harbor");
        View root = detail.getWindow().getDecorView();
        List<String> shown = texts(root);
        assertTrue(shown.containsAll(java.util.Arrays.asList("Iron Harbor", "5400", "120", "Action",
                "New episode every MondayA dock worker finds a sword in the tide.", "Lunch Club", "Rose Letters")));
        waitFor(() -> Fresco.getImagePipeline().isInDiskCacheSync(Uri.parse(base + "/images/big_1.png")));

        tap(root, "Lunch Club");
        waitFor(() -> texts(root).contains("CompletedFour friends and one very small kitchen."));
        shown = texts(root);
        System.out.println(shown);
        assertTrue(shown.contains("Comedy"));
        assertFalse(shown.contains("Action"));
        assertFalse(shown.contains("Waiting for the next episode."));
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
        assertEquals(0, dao.getFavorite(1).modifyStatue);
        favorite.performClick();
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, dao.getFavorite(1).modifyStatue);
        favorite.performClick();

        // an also-like shows the other comic's own favorite state
        tap(detail.getWindow().getDecorView(), "Lunch Club");
        waitFor(() -> shown(detail).contains("Comedy"));
        assertFalse(favorite.isSelected());

        Robolectric.buildActivity(PersonActivity.class).setup();
        String token = UserSession.getInstance().token;
        waitFor(() -> post("/api/favorite/merge?token=" + token, "data=").contains("\"1:1:"));
    }
}
