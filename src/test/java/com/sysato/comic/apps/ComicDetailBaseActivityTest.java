/*
 * Checks the gate between an episode tap and the reader, both on DetailActivity and on
 * ReadActivity's next button, using the EpisodeFlowBase helpers. A paid episode first leads to
 * login. Once logIn completes, the pay dialog for the queued episode starts with that episode's
 * id, title and fee. Cancelling the pay dialog leaves the reader on the episode it was already
 * showing.
 */
package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.apps.read.ReadActivity;

import org.junit.Test;

/**
 * The episode gate (job 15): a free episode opens the reader, a paid one asks for login first and, once logged in,
 * opens the pay dialog for the queued episode, from the detail page and from the reader's next button.
 */
public class ComicDetailBaseActivityTest extends EpisodeFlowBase {

    /**
     * Checks the pay dialog's target and extras; cartoon_id is always 1, because every test here
     * uses Iron Harbor.
     */
    static void assertPayDialogFor(Intent pay, int episodeId, String title, int fee) {
        assertEquals(PayDialogActivity.class.getName(), pay.getComponent().getClassName());
        Bundle extras = pay.getExtras();
        assertEquals(episodeId, extras.getInt("episode_id"));
        assertEquals(title, extras.getString("episode_title"));
        assertEquals(fee, extras.getInt("episode_pay_amount"));
        assertEquals(1, extras.getInt("cartoon_id"));
    }

    @Test
    public void paidEpisodeOnDetailLogsInThenOpensPayDialogForIt() throws Exception {
        DetailActivity detail = openDetail(1);
        episodeRow(detail, "The Storm").performClick();
        // The tap on the paid episode is kept through the login, so the pay dialog opens without
        // tapping the episode again.
        logIn(detail, "mika", "harbor123");
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        assertPayDialogFor(shadowOf(detail).getNextStartedActivity(), 104, "The Storm", 1);

        // logged in, a free episode opens the reader at once
        episodeRow(detail, "The Tide").performClick();
        Intent read = shadowOf(detail).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(101, read.getIntExtra("episode_id", -1));
    }

    @Test
    public void readerNextToPaidEpisodeLogsInOpensPayDialogAndCancelKeepsCurrentEpisode() throws Exception {
        DetailActivity detail = openDetail(1);
        episodeRow(detail, "The Crew").performClick();
        ReadActivity read = follow(detail, ReadActivity.class).get();
        TextView title = read.findViewById(R.id.episode_text_view);
        waitFor(() -> "The Crew".equals(title.getText().toString()));

        read.findViewById(R.id.next_text).performClick();
        // Next from The Crew leads to The Storm, which is paid, so the reader starts the login
        // screen first.
        waitFor(() -> shadowOf(read).peekNextStartedActivity() != null);
        logIn(read, "mika", "harbor123");
        waitFor(() -> shadowOf(read).peekNextStartedActivity() != null);
        Intent payIntent = shadowOf(read).peekNextStartedActivity();
        assertPayDialogFor(payIntent, 104, "The Storm", 1);

        PayDialogActivity pay = follow(read, PayDialogActivity.class).get();
        pay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(pay.isFinishing());
        assertEquals(PayDialogActivity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        RecyclerView pages = read.findViewById(R.id.read_content_view);
        // The canceled result is handed back to the reader by hand, as Android would deliver the
        // result of an activity started for a result.
        shadowOf(read).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        // Three pages and the free page address of episode 103 show that the reader still holds
        // The Crew.
        waitFor(() -> pages.getAdapter().getItemCount() == 3);
        assertEquals("The Crew", title.getText().toString());
        assertEquals(base + "/pages/103/free/1.png", pageUris(read).get(0));
    }
}
