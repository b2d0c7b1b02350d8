/*
 * Tests CommentDetailActivity opened from DetailActivity's comment list and from a likeComment
 * link. Replies and likes must reach the stub server and come back to the list as an activity
 * result. The emoji editor must return its text to the reply field. A reply sent after a failed
 * load must still be posted. Likes and deletes the server refuses must be stored in the
 * "unfinished_request_list" preference. The tests use logIn, openComments, row and post from
 * DetailTestBase.
 */
package com.sysato.comic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravovio.emojikeyboard.CommentDialogActivity;
import com.bravovio.util.PreferenceUtils;
import com.mangadaily.comic.R;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.apps.DetailTestBase;
import com.sysato.comic.apps.HomeActivity;
import com.sysato.comic.models.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.net.ServerSocket;

/** Job 13: the reply thread (from the comment list and from the likeComment link), its emoji input, and results back to the list. */
public class CommentDetailActivityTest extends DetailTestBase {

    /**
     * Reads a TextView of the list row that shows the given comment.
     */
    private static String rowText(View root, String comment, int id) {
        return ((TextView) row(root, comment).findViewById(id)).getText().toString();
    }

    /** Taps the comment in the list and opens the thread the list started. */
    private static ShadowActivity.IntentForResult openThread(DetailActivity detail, String comment) {
        // The tap starts the thread for a result. The returned record carries the request code and
        // the intent, and the test uses that intent to build the thread.
        row(detail.getWindow().getDecorView(), comment).performClick();
        return shadowOf(detail).getNextStartedActivityForResult();
    }

    @Test
    public void threadFromListRepliesLikesAndReportsBack() throws Exception {
        logIn("mika", "harbor123");
        DetailActivity detail = openComments("Iron Harbor");
        View list = detail.getWindow().getDecorView();
        ShadowActivity.IntentForResult started = openThread(detail, "The tide scene is great.");
        // The list must start the thread with request code 1000.
        assertEquals(1000, started.requestCode);
        CommentDetailActivity thread = Robolectric.buildActivity(CommentDetailActivity.class, started.intent).setup().get();
        View root = thread.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("Agreed, the colours!"));

        thread.findViewById(R.id.reply_like_view).performClick();
        String token = UserSession.getInstance().token;
        // Polls the server's comment list until the like is stored. The match needs like_count 1
        // and is_like 1 next to each other, in that order, as the server writes them.
        waitFor(() -> post("/api/comment/list?token=" + token, "id=1").contains("\"like_count\":1,\"is_like\":1"));
        ((EditText) thread.findViewById(R.id.editor_et)).setText("Thanks Ken");
        thread.findViewById(R.id.send_tv).performClick();
        // The count header reaching 2 shows that the reply was added to the thread.
        waitFor(() -> texts(root).contains("All replies (2)"));
        ((RecyclerView) thread.findViewById(R.id.comment_detail_recycler_view)).scrollBy(0, 10000);
        waitFor(() -> texts(root).contains("Thanks Ken"));

        thread.finish();
        // Robolectric does not pass results back by itself, so the thread's result code and intent
        // are handed to the list here.
        shadowOf(detail).receiveResult(started.intent, shadowOf(thread).getResultCode(), shadowOf(thread).getResultIntent());
        // After the result, the list row must show 1 like and 2 replies for that comment.
        waitFor(() -> "1".equals(rowText(list, "The tide scene is great.", R.id.detail_comment_like_count_view))
                && "2".equals(rowText(list, "The tide scene is great.", R.id.detail_comment_comment_count_view)));
    }

    /** The likeComment link hands the id over as a String; the emoji editor's text comes back into the reply field. */
    @Test
    public void likeCommentLinkOpensThreadAndEmojiEditorFillsReply() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The link carries the comment id in its last path part, and it must arrive as the String
        // "1", not as an int.
        home.openUri("com.dailymanga://likeComment/Mika/1");
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals("1", link.getStringExtra("intent_extra_first_param"));
        CommentDetailActivity thread = Robolectric.buildActivity(CommentDetailActivity.class, link).setup().get();
        View root = thread.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("The tide scene is great."));

        EditText editor = thread.findViewById(R.id.editor_et);
        editor.setText("So good ");
        // Tapping the editor opens CommentDialogActivity for a result with code 10000, carrying
        // the text typed so far.
        editor.performClick();
        ShadowActivity.IntentForResult started = shadowOf(thread).getNextStartedActivityForResult();
        assertEquals(10000, started.requestCode);
        CommentDialogActivity input = Robolectric.buildActivity(CommentDialogActivity.class, started.intent).setup().get();
        EditText inputEditor = input.findViewById(R.id.editor_et);
        assertEquals("So good ", inputEditor.getText().toString());
        RecyclerView grid = input.findViewById(R.id.emoji_ryv);
        // the panel takes the soft keyboard's height, which a test device has none of: give the grid a size
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // Laid out at 480 by 300 so the grid creates children that the test can click.
        grid.layout(0, 0, 480, 300);
        // Tapping the first emoji cell must lengthen the text. The exact emoji is not asserted.
        grid.getChildAt(0).performClick();
        String typed = inputEditor.getText().toString();
        assertTrue(typed.length() > "So good ".length());
        input.findViewById(R.id.send_tv).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        // The result is handed over by hand, and the thread copies the returned text into its own
        // editor.
        shadowOf(thread).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(input).getResultIntent());
        assertEquals(typed, editor.getText().toString());
    }

    /** A reply to the main comment sent after the thread failed to load reaches the server. */
    @Test
    public void replyAfterTheThreadFailedToLoadIsSent() throws Exception {
        logIn("mika", "harbor123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.openUri("com.dailymanga://likeComment/Mika/1");
        Intent link = shadowOf(home).getNextStartedActivity();
        // try-with-resources closes the socket, so the port refuses the thread's load.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("comic.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        CommentDetailActivity thread = Robolectric.buildActivity(CommentDetailActivity.class, link).setup().get();
        View root = thread.getWindow().getDecorView();
        // The test waits for the load-error text before restoring the server, so the load has
        // really failed.
        waitFor(() -> texts(root).contains(thread.getString(R.string.screens_a_load_error_text)));
        // The server is restored before the send, so the reply can reach it.
        System.setProperty("comic.server", base);

        ((EditText) thread.findViewById(R.id.editor_et)).setText("Still reading");
        thread.findViewById(R.id.send_tv).performClick();
        String token = UserSession.getInstance().token;
        // The server's detail endpoint for comment 1 must now include the reply.
        waitFor(() -> post("/api/comment/detail?token=" + token, "comment_id=1").contains("Still reading"));
    }

    /**
     * A like or delete the server refuses (the comment went meanwhile) is queued for later by the screen that sent it:
     * the list reads the answer as REQUEST_COMMENT_LIKE / REQUEST_COMMENT_DELETE, the thread as REQUEST_LIKE_COMMENT.
     */
    @Test
    public void refusedLikesAndDeletesAreQueuedByBothScreens() throws Exception {
        // Logs in as ken directly against the server, without the app, so a comment can be deleted
        // from outside the screens under test.
        String kenToken = JSON.parseObject(post("/api/passport/login", "name=ken&password=lunch1234")).getString("access_token");
        logIn("mika", "harbor123");
        String token = UserSession.getInstance().token;
        DetailActivity detail = openComments("Iron Harbor");
        View list = detail.getWindow().getDecorView();
        // Comment 3 is deleted on the server, so the list's like of it is refused.
        post("/api/comment/delete?token=" + kenToken, "type=1&id=3");
        row(list, "Waiting for the next episode.").findViewById(R.id.detail_comment_like_count_view).performClick();
        // The queued record must hold commentId 3 with requestType 1 and type 1.
        waitFor(() -> queued("{\"commentId\":3,\"requestType\":1,\"type\":1}"));

        ShadowActivity.IntentForResult started = openThread(detail, "The tide scene is great.");
        CommentDetailActivity thread = Robolectric.buildActivity(CommentDetailActivity.class, started.intent).setup().get();
        waitFor(() -> texts(thread.getWindow().getDecorView()).contains("Agreed, the colours!"));
        // Mika deletes comment 1 on the server while its thread is open, so the thread's like is
        // refused.
        post("/api/comment/delete?token=" + token, "type=1&id=1");
        thread.findViewById(R.id.reply_like_view).performClick();
        waitFor(() -> queued("{\"commentId\":1,\"requestType\":1,\"type\":1}"));

        // Result code 1018, with a copy of the thread's intent, is handed to the list as the
        // thread's answer. The list then queues a record for comment 1 with type 2.
        shadowOf(detail).receiveResult(started.intent, 1018, new Intent(started.intent)); // the thread deleted it
        waitFor(() -> queued("{\"commentId\":1,\"requestType\":1,\"type\":2}"));
    }

    private static boolean queued(String record) {
        // The preference stores each record as a JSON string inside JSON, so its quotes are
        // escaped. The replace turns every " into \" before matching; for example, {"commentId":3
        // becomes {\"commentId\":3.
        return PreferenceUtils.getString("unfinished_request_list", "").contains(record.replace("\"", "\\\""));
    }
}
