/*
 * Helpers for the account screen tests, which drive screens the way a user does. They open the
 * Person tab, type into fields, log in through the login screen and wait for it to close, hand
 * activity results back, read the latest toast, find a shown dialog fragment's window, and post
 * straight to the stub server. They build on follow, waitFor and base from AppTestBase. logIn
 * expects the Person tab to be showing logged out, so that its login button leads to
 * LoginActivity.
 */
package com.sysato.comic.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mangadaily.comic.R;
import com.sysato.comic.AppTestBase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Account screens' tests (AppTestBase starts each logged out, with no Facebook or Google account on the device). */
public abstract class AccountTestBase extends AppTestBase {

    /** The Person tab as the dock opens it. */
    static ActivityController<PersonActivity> personTab() {
        // setup runs create, start and resume, so the tab's views exist before any test touches
        // them.
        return Robolectric.buildActivity(PersonActivity.class).setup();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String toast() {
        // getTextOfLatestToast is null when no toast has been shown; the check returns null in
        // that case instead of calling toString on null.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    /** Logs in from the Person tab's login button with the login screen, as a user does. */
    static LoginActivity logIn(PersonActivity person, String name, String password) throws Exception {
        person.findViewById(R.id.login_btn).performClick();
        LoginActivity login = follow(person, LoginActivity.class).get();
        type(login, R.id.login_user_name, name);
        type(login, R.id.login_user_pwd, password);
        login.findViewById(R.id.login_btn).performClick();
        // Login finishes asynchronously, so the login screen is returned only once it has closed
        // itself.
        waitFor(login::isFinishing);
        return login;
    }

    /** The result an activity started for a result receives, handed back as Android would. */
    static void giveResult(Activity from, Intent started, int resultCode, Intent data) {
        shadowOf(from).receiveResult(started, resultCode, data);
    }

    /** A POST to the stub server as another client would send it (form body); its JSON answer. */
    JSONObject post(String apiUrl, String token, String form) throws Exception {
        // Only the path of apiUrl is kept and appended to base, so any host, port or query in
        // apiUrl is dropped. For example, a path of /api/x with token t becomes base +
        // "/api/x?token=t".
        String url = base + new URI(apiUrl).getPath() + (token == null ? "" : "?token=" + token);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The form body must be written and its stream closed before getInputStream, because that
        // call sends the request and reads the status.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            // The whole answer is buffered, then decoded as UTF-8 and parsed as one JSON object.
            // An error status makes getInputStream throw an IOException instead.
            return JSON.parseObject(bytes.toString("UTF-8"));
        }
    }

    /** The window of the dialog fragment shown under the tag (waits for it). */
    static View dialog(BaseActivity activity, String tag) throws Exception {
        // The fragment is added by a transaction that may not have run yet, so the lookup is
        // polled before the cast.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment.getDialog().getWindow().getDecorView();
    }
}
