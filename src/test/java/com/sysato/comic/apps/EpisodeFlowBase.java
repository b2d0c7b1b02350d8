/*
 * Drives the app's screens and the stub server for the episode, reader and pay tests. openDetail
 * fetches a comic's detail before it builds DetailActivity. episodeRow then searches the screen
 * for a row tagged with a ComicEpisode, scrolling the list until the wanted title is bound. logIn
 * and logInAs type credentials into LoginActivity and wait for it to finish. logIn also hands the
 * login result back to its opener, so it must follow a tap that started LoginActivity. serverGet
 * and signInForCoins use the session's current token, so they belong after a login.
 */
package com.sysato.comic.apps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravovio.web.ApiResponse;
import com.mangadaily.comic.R;
import com.sysato.comic.AppTestBase;
import com.sysato.comic.apps.read.ReadActivity;
import com.sysato.comic.layouts.items.reader.ReadComicItemView;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.UserSession;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Scanner;

/** What the episode, reader and pay tests share: a comic's detail page, its episode rows, a login, the server's view. */
public abstract class EpisodeFlowBase extends AppTestBase {

    /** The detail page as the app's deep link opens it: the router fetches the detail, then DetailActivity shows it. */
    public static DetailActivity openDetail(int comicId) throws Exception {
        // The fetch runs off the main thread, and join() blocks until it returns, so the detail
        // call has completed before the activity is built; the activity itself is given only the
        // id as the "cartoon_id" extra.
        Thread fetch = new Thread(() -> ComicApi.fetchComicDetail(comicId));
        fetch.start();
        fetch.join();
        Intent intent = new Intent(app(), DetailActivity.class).putExtra("cartoon_id", comicId);
        // setup() takes the activity through create, start and resume, so its views exist when it
        // is returned.
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    private static final Pattern URI = Pattern.compile("ImageRequest\\{uri=([^,]+),");

    /** What each page shown asked Fresco to load. */
    public static List<String> pageUris(ReadActivity read) {
        // Only children currently attached to the RecyclerView are visited, so the result holds
        // the pages laid out now, in child order, not every page of the episode.
        RecyclerView list = read.findViewById(R.id.read_content_view);
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof ReadComicItemView) {
                Matcher m = URI.matcher(String.valueOf(((ReadComicItemView) child).comicImage.getController()));
                // When the controller's text has no match, null is added rather than skipped, so
                // each entry still matches one page view.
                uris.add(m.find() ? m.group(1) : null);
            }
        }
        return uris;
    }

    /** The episode row with this title on the screen (waits until the list shows it). */
    public static View episodeRow(Activity activity, String title) throws Exception {
        View root = activity.getWindow().getDecorView();
        View[] row = new View[1];
        // The first wait passes a null title, which accepts any episode row; that shows the list
        // has bound rows. The one-element array lets the lambda pass the hit out.
        waitFor(() -> (row[0] = find(root, null)) != null);
        // The hit's parent is taken as the RecyclerView, so episode rows must be direct children
        // of the list.
        RecyclerView list = (RecyclerView) row[0].getParent();
        // Scrolls one position at a time and idles the main looper after each step so the list
        // binds new rows. It stops once the title is found or every adapter position has been
        // tried; if the title never appears, the final find returns null.
        for (int i = 0; find(root, title) == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return find(root, title);
    }

    /**
     * Depth-first search, in child order, for the first view whose tag is a ComicEpisode; a null
     * title accepts any episode, otherwise the episode's title must equal it exactly.
     */
    private static View find(View view, String title) {
        Object tag = view.getTag();
        if (tag instanceof ComicDetailEpisodesResult.ComicEpisode
                && (title == null || title.equals(((ComicDetailEpisodesResult.ComicEpisode) tag).title))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), title);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Logs in on the LoginActivity that opener started and hands its result back to opener. */
    public static void logIn(Activity opener, String name, String password) throws Exception {
        // Captured before follow(...) is called, since receiveResult at the end must be given the
        // very intent the opener started.
        Intent started = shadowOf(opener).peekNextStartedActivity();
        LoginActivity login = follow(opener, LoginActivity.class).get();
        ((EditText) login.findViewById(R.id.login_user_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_user_pwd)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        // Login answers asynchronously, so the test waits for the screen to finish and then checks
        // that the session is logged in before passing the result on.
        waitFor(login::isFinishing);
        assertTrue(UserSession.isLoggedIn());
        // Hands the login's result code and data to the opener as a result for the started intent,
        // so the opener can go on with the action that asked for a login.
        shadowOf(opener).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** Logs in on the login page opened on its own (as the Person tab's login button opens it). */
    public static void logInAs(String name, String password) throws Exception {
        // Built directly with no opener, so there is no result to hand back and no session check.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_user_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_user_pwd)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        waitFor(login::isFinishing);
    }

    /** The daily sign-in reward (Home's sign-in button makes this call): day 1 gives 1 coin. */
    public static void signInForCoins() throws Exception {
        ApiResponse[] answer = new ApiResponse[1];
        // The callback stores the response in the array, and waitFor polls until it is set; the
        // response is not inspected, so a refused sign-in also returns normally.
        ComicApi.signIn(response -> answer[0] = response);
        waitFor(() -> answer[0] != null);
    }

    /** A GET to the stub server as the logged-in user, parsed. */
    public JSONObject serverGet(String pathAndQuery) throws Exception {
        // Uses "&" when the path already has a query and "?" otherwise, e.g.
        // "/api/comic/episodes?id=1" becomes "/api/comic/episodes?id=1&token=...".
        String sep = pathAndQuery.contains("?") ? "&" : "?";
        try (InputStream in = new URL(base + pathAndQuery + sep + "token=" + UserSession.getInstance().token).openStream()) {
            // The "\\A" delimiter makes Scanner return the whole body as one token for fastjson to
            // parse; an empty body makes next() throw.
            return JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
