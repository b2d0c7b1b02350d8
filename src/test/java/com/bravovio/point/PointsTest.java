/*
 * Logs in through LoginActivity and opens WebViewActivity on a stub page. It then calls the page's
 * "community" JavaScript interface, as the page's script would, to show a share button. Tapping
 * that button must make the stub server record exactly one task event for the logged-in user and
 * show the server's toast. taskEvents reads the server's private event list by reflection.
 */
package com.bravovio.point;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bravovio.thirdparty.ThirdPartyManager;
import com.bravovio.webview.QxWebView;
import com.facebook.AccessToken;
import com.mangadaily.comic.R;
import com.sysato.comic.AppTestBase;
import com.sysato.comic.apps.LoginActivity;
import com.sysato.comic.apps.WebViewActivity;
import com.sysato.comic.models.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import stubserver.StubServer;

/** Job 33: a share from a web page earns the task reward: the event is signed and sent, and the server's toast shows. */
public class PointsTest extends AppTestBase {

    /**
     * Copies the list while holding the monitor of the server's data object, so the test gets a
     * snapshot rather than a list the server thread keeps changing.
     */
    private List<?> taskEvents() throws Exception {
        Field dataField = StubServer.class.getDeclaredField("data");
        dataField.setAccessible(true);
        Object data = dataField.get(server);
        Field events = data.getClass().getDeclaredField("taskEvents");
        events.setAccessible(true);
        synchronized (data) {
            return new java.util.ArrayList<>((List<?>) events.get(data));
        }
    }

    private void logIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_user_name)).setText("mika");
        ((EditText) login.findViewById(R.id.login_user_pwd)).setText("harbor123");
        login.findViewById(R.id.login_btn).performClick();
        // Waits for both conditions, because the event's user_id is later compared against the
        // session's userId.
        waitFor(() -> login.isFinishing() && UserSession.getInstance().userId > 0);
    }

    @Test
    public void shareFromPageUploadsSignedTaskEventAndShowsReward() throws Exception {
        logIn();
        // The user has a Facebook account on the device, so the stand-in lets the share go through.
        AccessToken.setSignedInAccount(new AccessToken("fb-token", new Date(System.currentTimeMillis() + 3600_000L)),
                new org.json.JSONObject().put("id", "1001").put("name", "Mika"));

        // The "web_view_url" extra gives the page to load, here served by the stub server.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app(), WebViewActivity.class).putExtra("web_view_url", base + "/web/clause")).setup().get();
        // The test starts WebViewActivity directly, so the vendor loading that the launch would do
        // is done here by hand.
        ThirdPartyManager.loadVendors(web); // as the launch (WelcomeActivity) does
        // The page asks for its share button.
        QxWebView page = web.findViewById(R.id.web_view);
        // Robolectric keeps the objects passed to addJavascriptInterface. This one is fetched by
        // its name "community" so the test can call it as the page script would.
        Object community = shadowOf(page).getJavascriptInterface("community");
        Method showShare = community.getClass().getMethod("_showShareButton", String.class, String.class, String.class,
                String.class);
        // setAccessible lets the reflective call succeed even when the interface class is not
        // public.
        showShare.setAccessible(true);
        showShare.invoke(community, "Iron Harbor", base + "/images/cover_1.png", "Read it", base + "/web/clause");
        // The button becomes visible only after the call is handled, so the test waits for it.
        waitFor(() -> web.findViewById(R.id.web_title_right_view).getVisibility() == View.VISIBLE);
        assertEquals(web.getString(R.string.detail_share_text),
                ((TextView) web.findViewById(R.id.web_title_right_view)).getText().toString());

        web.findViewById(R.id.web_title_right_view).performClick();
        // Waits for both the server-side record and the toast, whose text comes from the server's
        // answer.
        waitFor(() -> taskEvents().size() == 1 && "Thanks for sharing!".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject event = (JSONObject) taskEvents().get(0);
        assertEquals(UserSession.getInstance().userId, event.getIntValue("user_id"));
        // The task and app ids are compared as the stub server stored them from the signed event.
        assertEquals(23, event.getIntValue("task_id"));
        assertEquals(2, event.getIntValue("app_id"));
    }
}
