/*
 * Checks the Person tab once it is logged in and also when it is not. The header must show the
 * profile that the stub server returns, and each row must start the right screen with the right
 * extras. The first test signs in on the server before the tab opens, so the expense page it later
 * downloads has a sign-in entry to list. A recharge tap or a portrait tap while logged out must
 * lead to the login screen.
 */
package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.mangadaily.comic.R;
import com.sysato.comic.flavors.kun.PayGoogleActivity;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.UserSession;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The Person tab: the header from the server's profile, and each row's screen. */
public class PersonActivityTest extends AccountTestBase {

    /**
     * Returns the next started intent and consumes it. A row may start its screen from the
     * activity or through the application context, so the activity's queue is read first and the
     * application's is the fallback.
     */
    private static Intent opened(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next != null ? next : shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void headerShowsServerProfileAndEveryRowOpensItsScreen() throws Exception {
        // Logs in and signs in directly on the server before the tab exists, so the expense page
        // fetched later already lists "Daily sign-in, day 1".
        String other = post(PassportApi.PATH_LOGIN, null, "name=mika&password=harbor123").getString("access_token");
        post(ComicApi.PATH_SIGN_IN, other, "");

        ActivityController<PersonActivity> tab = personTab();
        PersonActivity person = tab.get();
        logIn(person, "mika", "harbor123");
        // Cycles the tab through a restart so it resumes with the session that logIn just created;
        // the header assertions below depend on this resume.
        tab.pause().stop().restart().resume();
        View root = person.getWindow().getDecorView();
        // The profile arrives asynchronously, so the test waits for one header row before it
        // asserts the rest at once.
        waitFor(() -> texts(root).contains("Comics you follow"));
        assertTrue(texts(root).containsAll(List.of("Mika", "1", "Pick up where you left off")));

        person.findViewById(R.id.notice_layout).performClick();
        assertEquals(SystemMessageActivity.class.getName(), opened(person).getComponent().getClassName());
        person.findViewById(R.id.recharge_layout).performClick();
        Intent pay = opened(person);
        assertEquals(PayGoogleActivity.class.getName(), pay.getComponent().getClassName());
        // The pay screen must receive exactly the current session token as user_token.
        assertEquals(UserSession.getInstance().token, pay.getStringExtra("user_token"));
        person.findViewById(R.id.expense_layout).performClick();
        // The expense row hands a web page URL to the next screen; the test downloads that page
        // itself to check its content.
        try (InputStream in = new URL(opened(person).getStringExtra("web_view_url")).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Daily sign-in, day 1"));
        }
        person.findViewById(R.id.setting_layout).performClick();
        assertEquals(SettingsActivity.class.getName(), opened(person).getComponent().getClassName());
        person.findViewById(R.id.feedback_layout).performClick();
        assertTrue(opened(person).getStringExtra("web_view_url").endsWith("/web/feedbacks/index"));
        ((ViewGroup) person.findViewById(R.id.my_center_view)).getChildAt(0).performClick();
        Intent history = opened(person);
        assertEquals(BookCaseActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(2, history.getIntExtra("type", 0));
    }

    @Test
    public void loggedOutRechargeAndPortraitAskForLogin() throws Exception {
        // No logIn here, so the tab runs with no session.
        PersonActivity person = personTab().get();
        person.findViewById(R.id.recharge_layout).performClick();
        follow(person, LoginActivity.class);
        person.findViewById(R.id.portrait_image).performClick();
        follow(person, LoginActivity.class);
    }
}
