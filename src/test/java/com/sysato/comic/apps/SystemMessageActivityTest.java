/*
 * Checks the inbox screen. Home fills the inbox's Room table from the server's notices, and the
 * screen is opened through the Person tab. The test drives the list with raw touch events: a left
 * swipe uncovers a delete button, and tapping it removes the row from the screen and the database.
 * A tap marks a notice read and opens the comic it links to, and a held press copies its text.
 * Existing messages are deleted first, so the two that appear come only from Home's fetch.
 */
package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.bravovio.web.RequestError;
import com.mangadaily.comic.R;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.db.room.system.SystemMessage;
import com.sysato.comic.db.room.system.SystemMessageDao;
import com.sysato.comic.db.room.system.SystemMessageRoomDataBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

/** The inbox, filled by the home screen from the server's notices and opened from the Person tab. */
public class SystemMessageActivityTest extends AccountTestBase {

    /**
     * Dispatches a single-pointer event stamped with the current uptime and recycles it
     * afterwards. The event is sent to the list itself, so it does its own hit-testing.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void inboxSwipeDeletesTapMarksReadAndOpensLinkLongPressCopies() throws Exception {
        SystemMessageDao dao = SystemMessageRoomDataBase.getInstance(app()).systemMessageDao();
        for (SystemMessage old : dao.getAllMessages()) {
            dao.deleteById(old.messageId);
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home fetches the notices in the background; two must be stored before going on.
        waitFor(() -> dao.getAllMessages().size() == 2);
        home.dockBar.getPersonDock().performClick();
        PersonActivity person = follow(home, PersonActivity.class).get();
        person.findViewById(R.id.notice_layout).performClick();
        SystemMessageActivity inbox = follow(person, SystemMessageActivity.class).get();
        View screen = inbox.getWindow().getDecorView();
        assertTrue(texts(screen).containsAll(List.of("Welcome", "New comic: Night Market")));

        // swipe the welcome row open to the left and tap the delete it uncovers
        ListView list = inbox.findViewById(R.id.system_message_list_view);
        View welcome = list.getChildAt(0);
        // Swipes across the middle of the row, starting 10 px from its right edge.
        float y = welcome.getTop() + welcome.getHeight() / 2f;
        float right = welcome.getWidth() - 10;
        touch(list, MotionEvent.ACTION_DOWN, right, y);
        // A short first move passes the touch slop so the list treats the gesture as a swipe. The
        // second move drags the row almost fully open.
        touch(list, MotionEvent.ACTION_MOVE, right - 40, y);
        touch(list, MotionEvent.ACTION_MOVE, 10, y);
        touch(list, MotionEvent.ACTION_UP, 10, y);
        // Lets the open animation finish, so the second tap at the right edge hits the uncovered
        // delete button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(list, MotionEvent.ACTION_DOWN, right, y);
        touch(list, MotionEvent.ACTION_UP, right, y);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(texts(screen).contains("Welcome"));
        assertEquals(1, dao.getAllMessages().size());

        // a tap marks the notice read and opens its link (the comic's detail page)
        View notice = list.getChildAt(0);
        y = notice.getTop() + notice.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, 20, y);
        touch(list, MotionEvent.ACTION_UP, 20, y);
        shadowOf(Looper.getMainLooper()).idle();
        // After deleting, the remaining notice is row 0; tapping it sets isNew to 0.
        assertEquals(0, dao.getAllMessages().get(0).isNew);
        // The link may be started from the inbox or through the application context, so both
        // queues are checked.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null || shadowOf(inbox).peekNextStartedActivity() != null);
        Intent opened = shadowOf(inbox).peekNextStartedActivity() != null ? shadowOf(inbox).getNextStartedActivity()
                : shadowOf(app()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(4, opened.getIntExtra("cartoon_id", 0));

        // a long press copies the notice's text
        touch(list, MotionEvent.ACTION_DOWN, 20, y);
        // Holding the press for a second makes the list treat it as a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(list, MotionEvent.ACTION_UP, 20, y);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("A market that opens only after midnight.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // its error subscriber is registered
        inbox.eventBus.post(new RequestError(AppConstants.DELETE_COMMENT_REQUEST_ID, AppConstants.NETWORK_ERROR, null, null));
        assertEquals(inbox.getString(R.string.detail_comment_delete_fail), toast());
    }
}
