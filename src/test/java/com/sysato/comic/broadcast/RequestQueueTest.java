/*
 * Tests that like and delete requests which fail are stored by RequestQueue under the
 * unfinished_request_list preference and replayed later. setNetwork switches Robolectric's active
 * network and sends the connectivity broadcast, and serverComments reads the server's comment list
 * directly, so results are checked where they are stored. One test goes through the detail page
 * while offline; the other fills the queue with enqueue and replays it with loadQueue, then
 * processQueue.
 */
package com.sysato.comic.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bravovio.AppConfig;
import com.bravovio.util.PreferenceUtils;
import com.mangadaily.comic.R;
import com.sysato.comic.AppTestBase;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.apps.HomeActivity;
import com.sysato.comic.apps.LoginActivity;
import com.sysato.comic.models.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Failed like and delete requests are kept (RequestQueue, in the preferences) and replayed when the network
 * returns: Android's connectivity broadcast reaches the app, which sends its network-change broadcast to the
 * screen in front.
 */
public class RequestQueueTest extends AppTestBase {

    private void login(String name, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_user_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_user_pwd)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        waitFor(login::isFinishing);
    }

    /** Android reports the network as gone or back. */
    private static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected and disconnected differ in both the detailed state and the connected flag; the
        // available flag stays true in both cases.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        // Idling after the broadcast lets every receiver, and anything those receivers post to the
        // main looper, run before this method returns.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The server's comments on a comic, as any client reads them. */
    private JSONArray serverComments(int comicId) throws Exception {
        // Reads without a token and only the first page of up to 20 comments, as any client would.
        try (InputStream in = new URL(base + "/api/comment/list?id=" + comicId + "&page=1&size=20").openStream();
             Scanner s = new Scanner(in, "UTF-8")) {
            return JSON.parseObject(s.useDelimiter("\\A").next()).getJSONArray("data");
        }
    }

    private static JSONObject comment(JSONArray comments, String content) {
        for (int i = 0; i < comments.size(); i++) {
            // Returns the first comment whose content matches exactly, or null when none does.
            if (content.equals(comments.getJSONObject(i).getString("content"))) {
                return comments.getJSONObject(i);
            }
        }
        return null;
    }

    private static View rowWith(View view, String text) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Only a CommentItemView that itself contains the text counts; the group is checked
            // before its children, depth first, and a plain view returns null.
            if (view instanceof com.sysato.comic.layouts.items.CommentItemView && texts(view).contains(text)) {
                return view;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = rowWith(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void likeMadeOfflineReachesServerWhenNetworkReturns() throws Exception {
        login("mika", "harbor123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Opens comic 1 through the app's deep link and selects the third tab, which holds the
        // comments.
        home.openUri("com.dailymanga://cartoon/1");
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        DetailActivity detail = follow(home, DetailActivity.class).get();
        ((TabLayout) detail.findViewById(R.id.tab_layout)).getTabAt(2).select();
        View root = detail.getWindow().getDecorView();
        String text = "Waiting for the next episode.";
        waitFor(() -> rowWith(root, text) != null);
        // The current server count is the base for the one extra like expected after the replay.
        int likes = comment(serverComments(1), text).getIntValue("like_count");

        setNetwork(false);
        assertTrue(!AppConfig.networkAvailable);
        // With the network reported gone and the server setting pointed away from the test server,
        // the like cannot reach the server and is kept in the preference with its commentId.
        System.setProperty("comic.server", "http://127.0.0.1:9");
        rowWith(root, text).findViewById(R.id.detail_comment_like_count_view).performClick();
        waitFor(() -> PreferenceUtils.getString(app(), "unfinished_request_list", "").contains("commentId"));
        // Restored before the network comes back so the replay reaches the test server; until then
        // the server count must stay unchanged.
        System.setProperty("comic.server", base);
        assertEquals(likes, comment(serverComments(1), text).getIntValue("like_count"));

        setNetwork(true);
        // The connectivity broadcast starts the replay: the like lands once, and the kept record
        // is removed.
        waitFor(() -> comment(serverComments(1), text).getIntValue("like_count") == likes + 1);
        waitFor(() -> !PreferenceUtils.getString(app(), "unfinished_request_list", "").contains("commentId"));
    }

    private static Bundle extras(int commentId) {
        Bundle extras = new Bundle();
        extras.putInt("comment_id", commentId);
        // The type of 1 in the extras becomes the record's requestType, next to comment_id.
        extras.putInt("type", 1);
        return extras;
    }

    @Test
    public void keptRecordsReplayInOrderAsTheirKind() throws Exception {
        login("mika", "harbor123");
        JSONArray before = serverComments(1);
        int own = comment(before, "The tide scene is great.").getIntValue("id");
        JSONObject other = comment(before, "Waiting for the next episode.");

        // The queue keeps records in the order given: an empty one, a kind 2 record for the user's
        // own comment, and a kind 1 record for the other comment.
        RequestQueue.enqueue(1, new Bundle());
        RequestQueue.enqueue(2, extras(own));
        RequestQueue.enqueue(1, extras(other.getIntValue("id")));
        JSONArray kept = JSON.parseArray(PreferenceUtils.getString(app(), "unfinished_request_list", ""));
        // Records are kept as JSON strings inside a JSON array. The second record shows that
        // enqueue's first argument is stored as type, the type in the extras as requestType, and
        // comment_id as commentId.
        JSONObject record = JSON.parseObject(kept.getString(1));
        assertEquals(2, record.getIntValue("type"));
        assertEquals(1, record.getIntValue("requestType"));
        assertEquals(own, record.getIntValue("commentId"));

        // loadQueue returns true here, with records stored, before processQueue replays them.
        assertTrue(RequestQueue.loadQueue());
        RequestQueue.processQueue();
        // The replay ends with an empty JSON array stored, the empty record included; the kind 2
        // record deleted the user's own comment and the kind 1 record added one like to the other.
        waitFor(() -> PreferenceUtils.getString(app(), "unfinished_request_list", "").equals("[]"));
        JSONArray after = serverComments(1);
        assertEquals(null, comment(after, "The tide scene is great."));
        assertEquals(other.getIntValue("like_count") + 1,
                comment(after, "Waiting for the next episode.").getIntValue("like_count"));
    }
}
