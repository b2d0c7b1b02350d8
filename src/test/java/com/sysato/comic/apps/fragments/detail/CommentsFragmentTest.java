/*
 * Checks the comments tab of DetailActivity against the stub server. The helpers from
 * DetailTestBase open a comic's comments, find rows by their text and post straight to the API, so
 * each test can compare what the list shows with what the server stores. The tests cover four
 * cases: sending needs a login, blank text is refused, likes and deletes reach the server, and the
 * list fetches its second page once.
 */
package com.sysato.comic.apps.fragments.detail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mangadaily.comic.R;
import com.sysato.comic.adapter.CommentAdapter;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.apps.DetailTestBase;
import com.sysato.comic.apps.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 13 on the detail page: the comment list, sending (login first), liking and deleting one's own. */
public class CommentsFragmentTest extends DetailTestBase {

    /**
     * Reads the like counter in the row that shows the given comment text.
     */
    static CharSequence likes(View root, String comment) {
        return ((TextView) row(root, comment).findViewById(R.id.detail_comment_like_count_view)).getText();
    }

    @Test
    public void sendAsksLoginFirstThenPostsAndLists() throws Exception {
        DetailActivity detail = openComments("Iron Harbor");
        View root = detail.getWindow().getDecorView();
        View input = detail.findViewById(R.id.detail_comment_input_view);
        assertEquals(View.VISIBLE, input.getVisibility());
        EditText editor = detail.findViewById(R.id.editor_et);
        View send = detail.findViewById(R.id.send_tv);

        editor.setText("Nice cliffhanger");
        send.performClick();
        // Without a login, send starts LoginActivity for a result instead of posting. After
        // logging in, the typed text is still in the editor.
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        logInFrom(detail, "mika", "harbor123");
        assertEquals("Nice cliffhanger", editor.getText().toString());
        Thread.sleep(1100); // the send button takes one tap a second
        send.performClick();
        waitFor(() -> "Comment sent".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> texts(root).contains("Nice cliffhanger"));
    }

    /** A comment typed on three lines makes the input three lines tall. */
    @Test
    public void threeLineCommentMakesTheInputThreeLinesTall() throws Exception {
        DetailActivity detail = openComments("Iron Harbor");
        View input = detail.findViewById(R.id.detail_comment_input_view);
        EditText editor = detail.findViewById(R.id.editor_et);
        editor.setText("Nice\ncliff\nhanger");
        // An exact width with an unspecified height lets the editor take the height of its
        // content: with a line height of 20 px, three lines measure 60.
        input.measure(View.MeasureSpec.makeMeasureSpec(input.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(3 * editor.getLineHeight(), editor.getMeasuredHeight());
    }

    /** The harmless mistake: a blank comment gives a toast and sends nothing. */
    @Test
    public void blankCommentIsNotSent() throws Exception {
        logIn("mika", "harbor123");
        DetailActivity detail = openComments("Iron Harbor");
        EditText editor = detail.findViewById(R.id.editor_et);
        editor.setText("   ");
        detail.findViewById(R.id.send_tv).performClick();
        assertEquals("The comment is empty", ShadowToast.getTextOfLatestToast());
        assertEquals("   ", editor.getText().toString());
        // Comic 1 still has its 2 comments on the server, so nothing was posted.
        assertEquals(2, JSON.parseObject(post("/api/comment/list", "id=1")).getJSONArray("data").size());
    }

    /** Like someone's comment, delete one's own: the list changes at once and the server keeps it. */
    @Test
    public void likeAndDeleteOwnComment() throws Exception {
        logIn("mika", "harbor123");
        DetailActivity detail = openComments("Iron Harbor");
        View root = detail.getWindow().getDecorView();
        row(root, "Waiting for the next episode.").findViewById(R.id.detail_comment_like_count_view).performClick();
        waitFor(() -> "1".contentEquals(likes(root, "Waiting for the next episode.")));
        String token = com.sysato.comic.models.UserSession.getInstance().token;
        // The list is fetched with the token because is_like depends on the user; this proves the
        // server kept the like, not just the screen.
        waitFor(() -> post("/api/comment/list?token=" + token, "id=1").contains("\"like_count\":1,\"is_like\":1"));

        row(root, "The tide scene is great.").findViewById(R.id.detail_comment_menu_view).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with the delete item, as a tap on that item
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.option_delete));
        waitFor(() -> find(root, "The tide scene is great.") == null);
        waitFor(() -> !post("/api/comment/list", "id=1").contains("The tide scene is great."));
    }

    /** Paging: a page holds 20 comments; scrolling to the end loads the rest once. */
    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        String login = post("/api/passport/login", "name=ken&password=lunch1234");
        String token = JSON.parseObject(login).getString("access_token");
        for (int i = 1; i <= 21; i++) {
            // The form value Note+i is URL-encoded, so the server stores Note 1 to Note 21 under
            // comic 2.
            post("/api/comment/send?token=" + token, "id=2&content=Note+" + i);
        }
        DetailActivity detail = openComments("Lunch Club");
        RecyclerView list = findList(detail.getWindow().getDecorView());
        CommentAdapter adapter = (CommentAdapter) list.getAdapter();
        waitFor(() -> adapter.getItemCount() == 21 && adapter.hasMore());
        // The first page of 20 ends with Note 2 at index 19, which leaves Note 1 for the next
        // page. The item count is 21 both before and after loading, so hasMore is what tells the
        // two states apart.
        assertEquals("Note 2", adapter.getComment(19).content);
        // A scroll far past the end reaches the last row; the test then waits for hasMore to turn
        // false.
        list.scrollBy(0, 100000);
        waitFor(() -> !adapter.hasMore());
        assertEquals(21, adapter.getItemCount());
        assertEquals("Note 1", adapter.getComment(20).content);
    }
}
