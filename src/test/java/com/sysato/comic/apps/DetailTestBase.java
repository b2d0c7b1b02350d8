/*
 * Helpers drive the app's screens under Robolectric as a reader would. openFromHome builds the
 * home activity, taps a comic by its shown name and follows the started intent to DetailActivity,
 * and openComments continues from there to the comments tab. find, tap, row and findList walk the
 * view tree depth-first from a given root, so they see only views attached at the moment of the
 * call. logIn and logInFrom fill and submit LoginActivity; logInFrom must run after the activity
 * under test has started the login page for a result.
 */
package com.sysato.comic.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.AppTestBase;
import com.sysato.comic.adapter.CommentAdapter;
import com.sysato.comic.layouts.items.CommentItemView;

import org.robolectric.Robolectric;

/** Shared steps of the comic-detail tests: the way in from the home feed, finding and tapping shown texts, logging in. */
public abstract class DetailTestBase extends AppTestBase {

    /** Starts at the home feed, taps the comic's name and follows the deep link to its detail page. */
    protected DetailActivity openFromHome(String name) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View root = home.getWindow().getDecorView();
        // The name must be findable before tap, because tap throws an AssertionError listing the
        // shown texts when it is not.
        waitFor(() -> find(root, name) != null);
        tap(root, name);
        // peekNextStartedActivity checks for the started intent without taking it off the queue,
        // so it stays in place for the next step.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        DetailActivity detail = follow(home, DetailActivity.class).get();
        // The detail page counts as ready only once the related-info view is VISIBLE and the text
        // "Favorite" is shown somewhere in its window.
        waitFor(() -> detail.findViewById(R.id.relate_infos_view).getVisibility() == View.VISIBLE && shown(detail).contains("Favorite"));
        return detail;
    }

    /** Opens the comic from home and shows its comments page with the first comments. */
    protected DetailActivity openComments(String comic) throws Exception {
        DetailActivity detail = openFromHome(comic);
        ((TabLayout) detail.findViewById(R.id.tab_layout)).getTabAt(2).select();
        View root = detail.getWindow().getDecorView();
        // Checking that the first child is a CommentItemView, not just that the list exists, makes
        // the wait last until comment rows are bound.
        waitFor(() -> findList(root) != null && findList(root).getChildAt(0) instanceof CommentItemView);
        return detail;
    }

    /** The comments page's list (the fragment builds it in code, without an id). */
    protected static RecyclerView findList(View root) {
        // The list is recognised by its adapter type. Unlike find, this search does not skip
        // hidden views.
        if (root instanceof RecyclerView && ((RecyclerView) root).getAdapter() instanceof CommentAdapter) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The comment row of the list that shows the text. */
    protected static CommentItemView row(View root, String text) {
        View view = find(root, text);
        // Climbs from the matching text view through its parents until it reaches the enclosing
        // comment row.
        while (!(view instanceof CommentItemView)) {
            view = (View) view.getParent();
        }
        return (CommentItemView) view;
    }

    protected static java.util.List<String> shown(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The first shown view (in layout order) whose text is the given one. */
    protected static View find(View root, String text) {
        // An INVISIBLE or GONE view is skipped together with all its descendants. The walk is
        // pre-order, so the first match in layout order wins.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters with any CharSequence, so styled text still matches on
        // its content.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text (its nearest clickable view, as a finger would). */
    protected static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("not shown: " + text + " in " + texts(root));
        }
        // Climbs to the nearest clickable ancestor, because the text view itself is often not the
        // view holding the click listener.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Logs in on the app's own login page. */
    protected static void logIn(String name, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_user_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_user_pwd)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        // Returns once the login page is finishing.
        waitFor(login::isFinishing);
    }

    /** Posts a form to the stub server as another client would and returns the answer's text. */
    protected String post(String path, String form) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(base + path).openConnection();
        // setDoOutput makes the request a POST whose body is the UTF-8 form bytes written on the
        // next line.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        try (java.util.Scanner in = new java.util.Scanner(connection.getInputStream(), "UTF-8")) {
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // answer body as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    /** Follows the login page the activity opened for a result, logs in there and hands its result back. */
    protected static void logInFrom(Activity from, String name, String password) throws Exception {
        // getNextStartedActivityForResult removes the intent from the queue, so a later call sees
        // the next one started.
        Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        ((EditText) login.findViewById(R.id.login_user_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_user_pwd)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        waitFor(login::isFinishing);
        // Hands the login's result code and result intent to the waiting activity's
        // onActivityResult; the wait above ensures the login has set them first.
        shadowOf(from).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }
}
