/*
 * Runs WebViewActivity end to end under Robolectric, reaching it as a user does: a click on the
 * Person screen's expense row opens the screen, and the QxWebView inside it is read through its
 * shadow. The bridge object comes from the shadow's registered interfaces and is called through
 * js. Calls that QxWebView posts to the main thread are awaited with waitFor, while
 * WebChromeClient and WebViewClient callbacks are invoked straight on the shadow's clients. The
 * login test reads the resulting token from the UserSession singleton, and the favorite check
 * reads the Room database the screen writes to.
 */
package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.bravovio.webview.QxWebView;
import com.mangadaily.comic.R;
import com.sysato.comic.AppTestBase;
import com.sysato.comic.db.room.favorite.ComicFavoriteDao;
import com.sysato.comic.db.room.favorite.ComicFavoriteRoomDatabase;
import com.sysato.comic.layouts.commentinput.CommentInputDialog;
import com.sysato.comic.models.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;

/**
 * The in-app browser: the Person tab opens a server page in WebViewActivity; the page talks to the screen through
 * QxWebView's bridge ("qxweb"). Robolectric's WebView runs no JavaScript, so the tests call the bridge's
 * @JavascriptInterface methods as the page would.
 */
public class WebViewActivityTest extends AppTestBase {

    /** Calls a bridge method as the page's JavaScript would (the bridge class is private to QxWebView). */
    static Object js(Object bridge, String name, Object... args) throws Exception {
        // Matches by name and argument count alone, so the first declared method that fits wins.
        // Boxed arguments, such as 3 for addFavorite's int comicId, are unboxed by invoke.
        // setAccessible is needed because the bridge class is private, which blocks reflective
        // calls to its public methods from here.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        // Failing loudly matters here: a null return would look the same as getToken's own null
        // answer.
        throw new AssertionError("no bridge method " + name);
    }

    static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body makes next() throw.
            return s.useDelimiter("\\A").next();
        }
    }

    private WebViewActivity openRecordPage() {
        // setup takes the activity through create, start and resume, so the expense row can be
        // clicked at once.
        PersonActivity person = Robolectric.buildActivity(PersonActivity.class).setup().get();
        person.findViewById(R.id.expense_layout).performClick();
        return follow(person, WebViewActivity.class).get();
    }

    @Test
    public void pageAsksForLoginAndReloadsWithToken() throws Exception {
        WebViewActivity web = openRecordPage();
        QxWebView webView = web.findViewById(R.id.web_view);
        String first = shadowOf(webView).getLastLoadedUrl();
        assertTrue(first, first.startsWith(base + "/web/rechargeRecord"));
        assertTrue(fetch(first).contains("Please log in to see your coin record."));
        Object bridge = shadowOf(webView).getJavascriptInterface(QxWebView.JS_INTERFACE_NAME);
        assertNull(js(bridge, "getToken"));

        js(bridge, "requestLogin");
        // requestLogin only posts to the main handler, so the login intent started for a result
        // appears a moment later.
        waitFor(() -> shadowOf(web).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult forLogin = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), forLogin.intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, forLogin.intent).setup().get();
        ((EditText) login.findViewById(R.id.login_user_name)).setText("mika");
        ((EditText) login.findViewById(R.id.login_user_pwd)).setText("harbor123");
        login.findViewById(R.id.login_btn).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Delivers the login screen's RESULT_OK to the web screen under the request it started;
        // the page reload this causes is checked below through the token in its URL.
        shadowOf(web).receiveResult(forLogin.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());

        String token = UserSession.getInstance().token;
        assertEquals(token, js(bridge, "getToken"));
        assertTrue(((String) js(bridge, "getUserInfo")).contains("\"nickname\""));
        // Calls the view's inner client, which records the new host. From then on pageHost differs
        // from the host the app opened, so both getters answer null. No page is really loaded, so
        // getLastLoadedUrl still gives the reload.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://elsewhere.example/page", null);
        assertNull(js(bridge, "getToken"));
        assertNull(js(bridge, "getUserInfo"));
        String reloaded = shadowOf(webView).getLastLoadedUrl();
        assertTrue(reloaded, reloaded.contains("token=" + token));
        assertTrue(fetch(reloaded).contains("No coins earned or spent yet."));

        // share is posted to the main thread and calls both listener share methods; in this setup
        // the screen ends with the Sharing failed toast, so the test waits for that toast.
        js(bridge, "share", "Coin record", base + "/c.png", "My coins", reloaded);
        waitFor(() -> "Sharing failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bridgeDrivesTitleBarCommentFavoriteShareAndExit() throws Exception {
        WebViewActivity web = openRecordPage();
        QxWebView webView = web.findViewById(R.id.web_view);
        Object bridge = shadowOf(webView).getJavascriptInterface(QxWebView.JS_INTERFACE_NAME);
        View titleBar = web.findViewById(R.id.webview_title_container);

        // Both title bar calls are posted, hence the waits. The title below comes through the
        // chrome client on this thread, so it is asserted at once.
        js(bridge, "hideTitleBar");
        waitFor(() -> titleBar.getVisibility() == View.GONE);
        js(bridge, "showTitleBar");
        waitFor(() -> titleBar.getVisibility() == View.VISIBLE);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Coin record");
        assertTrue(texts(titleBar).contains("Coin record"));

        js(bridge, "showCommentInput", "Say something", "Send", false);
        waitFor(() -> web.getSupportFragmentManager().findFragmentByTag(CommentInputDialog.CLASS_NAME) != null);
        View input = web.getSupportFragmentManager().findFragmentByTag(CommentInputDialog.CLASS_NAME).getView();
        ((EditText) input.findViewById(R.id.editor)).setText("Nice \"page\"");
        input.findViewById(R.id.send).performClick();
        // JSONObject.quote escapes the inner quotes, so the editor text Nice "page" reaches the
        // page as the argument "Nice \"page\"".
        assertEquals("onCommentSubmit(\"Nice \\\"page\\\"\")", shadowOf(webView).getLastEvaluatedJavascript());

        ComicFavoriteDao favorites = ComicFavoriteRoomDatabase.getInstance(app()).getFavoriteDao();
        // Arguments map to comicId 3, type 1, name, cover, title and pics 4; the stored row keeps
        // pics as episodeCount.
        js(bridge, "addFavorite", 3, 1, "Lunch Club", base + "/images/cover_3.png", "Lunch Club", 4);
        waitFor(() -> favorites.getFavorite(3) != null);
        assertEquals("Lunch Club", favorites.getFavorite(3).name);
        assertEquals(4, favorites.getFavorite(3).episodeCount);

        // A second interface, registered as community beside qxweb, shows the share button. No
        // login happens in this test, and tapping the button opens LoginActivity.
        Object community = shadowOf(webView).getJavascriptInterface("community");
        js(community, "_showShareButton", "Coin record", base + "/c.png", "My coins", base + "/web/rechargeRecord");
        View share = web.findViewById(R.id.web_title_right_view);
        waitFor(() -> share.getVisibility() == View.VISIBLE);
        assertTrue(texts(titleBar).contains("Share"));
        share.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());

        js(bridge, "setExitMessage", "Leave the record?");
        // setExitMessage sets the field in a posted task, so the looper must run that task before
        // close; otherwise the exit check would still see null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        web.close();
        waitFor(() -> web.getSupportFragmentManager().findFragmentByTag("web_exit_dialog_tag") != null);
        View dialog = ((DialogFragment) web.getSupportFragmentManager().findFragmentByTag("web_exit_dialog_tag"))
                .getDialog().getWindow().getDecorView();
        assertTrue(texts(dialog).contains("Leave the record?"));
        assertTrue(!web.isFinishing());
        dialog.findViewById(R.id.confirm_sure_view).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void appLinksLeaveThePageAndNoUrlClosesTheScreen() throws Exception {
        WebViewActivity web = openRecordPage();
        QxWebView webView = web.findViewById(R.id.web_view);
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        // A page under the API base and the odd-scheme string both stay in the view and start
        // nothing; the app's own scheme is taken over and opens the bookcase with type 1.
        assertTrue(!client.shouldOverrideUrlLoading(webView, base + "/web/clause"));
        assertTrue(!client.shouldOverrideUrlLoading(webView, "runhttps://example.org/"));
        assertNull(shadowOf(web).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, "com.dailymanga://favorite"));
        Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals(BookCaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("type", -1));

        // finish() in onCreate: Android skips to onDestroy
        assertTrue(Robolectric.buildActivity(WebViewActivity.class).create().destroy().get().isFinishing());
    }
}
