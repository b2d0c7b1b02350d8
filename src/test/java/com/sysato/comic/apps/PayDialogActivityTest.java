/*
 * Runs the paid-episode flow from start to end: the detail page of comic 1, a tap on a paid
 * episode row, a login, and the pay dialog the detail page starts after that. payDialogFor does
 * these steps in order and keeps the dialog's intent in payIntent. The purchase test later hands
 * that intent back to the detail page together with the dialog's result. Balances and lock state
 * are read from the server with serverGet, so each check uses the token of the user who just
 * logged in.
 */
package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.util.Log;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravovio.ad.AdView2;
import com.mangadaily.comic.R;
import com.sysato.comic.apps.read.ReadActivity;
import com.sysato.comic.flavors.kun.PayGoogleActivity;
import com.sysato.comic.models.UserSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The pay dialog (job 15): coins from the daily sign-in buy a paid episode and the reader opens it; too few coins
 * bring the recharge prompt, which leads to the purchase page; the rewarded ad never fills, so it unlocks nothing.
 */
public class PayDialogActivityTest extends EpisodeFlowBase {

    /**
     * Set by payDialogFor in each test and read when the dialog's result is handed back to the
     * detail page.
     */
    private Intent payIntent;

    /** The pay dialog for a paid episode of Iron Harbor, reached from its detail page and a login. */
    private PayDialogActivity payDialogFor(DetailActivity detail, String episode, String user, String password,
                                           boolean signIn) throws Exception {
        // The row tap comes first so that the login it opens returns to the detail page, which
        // then starts the pay dialog. The optional daily sign-in adds one coin before the dialog's
        // start is awaited.
        episodeRow(detail, episode).performClick();
        logIn(detail, user, password);
        if (signIn) {
            signInForCoins();
        }
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        // Peeked and kept so that the same intent can be passed back to the detail page with the
        // dialog's result.
        payIntent = shadowOf(detail).peekNextStartedActivity();
        PayDialogActivity pay = follow(detail, PayDialogActivity.class).get();
        // The balance text is read only after it is shown, since the dialog shows it only once the
        // user's data has loaded.
        waitFor(() -> pay.findViewById(R.id.user_balance_text).isShown());
        return pay;
    }

    @Test
    public void coinsFromSignInBuyEpisodeAndReaderOpensIt() throws Exception {
        DetailActivity detail = openDetail(1);
        PayDialogActivity pay = payDialogFor(detail, "The Storm", "mika", "harbor123", true);
        assertTrue(texts(pay.getWindow().getDecorView()).contains("The Storm"));
        // The one coin from the sign-in buys the episode and leaves 0 on the server; the dialog
        // returns RESULT_OK with episode id 104.
        assertEquals("Balance: 1 coins", ((TextView) pay.findViewById(R.id.user_balance_text)).getText().toString());

        pay.findViewById(R.id.pay_episode_amout_layout).performClick();
        waitFor(pay::isFinishing);
        assertEquals(PayDialogActivity.RESULT_OK, shadowOf(pay).getResultCode());
        assertEquals(104, shadowOf(pay).getResultIntent().getIntExtra("episode_id", -1));
        assertEquals(0, serverGet("/api/user/profile").getJSONObject("data").getIntValue("balance"));
        // no subscriber of the buy result failed (EventBus logs such a failure instead of throwing)
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventBus")) {
            // Any EventBus log at ERROR level or above fails here, with its message and throwable
            // in the failure text.
            assertTrue(item.msg + " " + item.throwable, item.type < Log.ERROR);
        }

        // Giving the dialog's result to the detail page makes it start the reader. The first
        // page's uri must lie under the server's pages path for episode 104.
        shadowOf(detail).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        ReadActivity read = follow(detail, ReadActivity.class).get();
        waitFor(() -> pageUris(read).size() > 0);
        assertTrue(pageUris(read).get(0).startsWith(base + "/pages/104/"));
    }

    @Test
    public void tooFewCoinsShowRechargePromptLeadingToPurchasePage() throws Exception {
        DetailActivity detail = openDetail(1);
        // Without the sign-in, this user has 0 coins, so the buy tap opens the recharge prompt
        // fragment and the dialog stays open.
        PayDialogActivity pay = payDialogFor(detail, "The Storm", "ken", "lunch1234", false);
        assertEquals("Balance: 0 coins", ((TextView) pay.findViewById(R.id.user_balance_text)).getText().toString());

        pay.findViewById(R.id.pay_episode_amout_layout).performClick();
        waitFor(() -> pay.getSupportFragmentManager().findFragmentByTag("buy_episode_fail_dialog_tag") != null);
        assertFalse(pay.isFinishing());
        View prompt = ((DialogFragment) pay.getSupportFragmentManager().findFragmentByTag("buy_episode_fail_dialog_tag"))
                .getDialog().getWindow().getDecorView();
        assertTrue(texts(prompt).contains(pay.getString(R.string.detail_money_empty)));
        // The recharge label is clicked wherever it sits in the prompt. It must start
        // PayGoogleActivity with the session token, and the balance stays 0.
        click(prompt, pay.getString(R.string.detail_recharge_text));
        Intent purchase = shadowOf(pay).getNextStartedActivity();
        assertEquals(PayGoogleActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(UserSession.getInstance().token, purchase.getStringExtra("user_token"));
        assertEquals(0, serverGet("/api/user/profile").getJSONObject("data").getIntValue("balance"));
    }

    @Test
    public void rewardedAdNeverFillsSoEpisodeStaysLocked() throws Exception {
        DetailActivity detail = openDetail(1);
        PayDialogActivity pay = payDialogFor(detail, "The Lighthouse", "mika", "harbor123", false);
        ViewGroup adContainer = pay.findViewById(R.id.ad_container);
        assertTrue(adContainer.getChildAt(0) instanceof AdView2);
        // the ad's load ends in the no-fill path: the ad choice stays hidden
        waitFor(() -> ((TextView) pay.findViewById(R.id.pay_episode_amount_text)).getCurrentTextColor()
                == pay.getResources().getColor(R.color.white_text_color));
        assertFalse(pay.findViewById(R.id.pay_episode_ad_img).isShown());

        // even a tap on the ad choice with the location permission granted shows nothing and unlocks nothing
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        pay.findViewById(R.id.pay_episode_ad_img).performClick();
        // Idles the main looper so that any work posted by the tap runs before the checks. The
        // episode must stay unfinished and unpaid, and the server must still refuse the pictures
        // of episode 105.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(pay.isFinishing());
        assertFalse(serverGet("/api/comic/episodes?id=1&start=4&end=4").getJSONArray("data")
                .getJSONObject(0).getBooleanValue("fee_status"));
        assertEquals("Buy this episode to read it.", serverGet("/api/episode/pictures?episode_id=105").getString("message"));
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; returns that
     * view's performClick result, or false when nothing matches.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
