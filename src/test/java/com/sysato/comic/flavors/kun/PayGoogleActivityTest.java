/*
 * Checks the in-app purchase page and purchase restore against the test server and the billing
 * client. The first test opens the pay page from the Person tab, triggers a purchase link by hand
 * and then backs out, checking the result the page returns and that the server balance is still
 * zero. The second test registers a purchase on the billing client, then starts the Person tab
 * again so restore uploads it, and checks that it is still owned afterwards. The @After method
 * clears owned purchases, so no test sees another's.
 */
package com.sysato.comic.flavors.kun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.mangadaily.comic.R;
import com.sysato.comic.apps.EpisodeFlowBase;
import com.sysato.comic.apps.PersonActivity;
import com.sysato.comic.models.UserSession;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The purchase page (job 16): the Person tab's recharge row opens the server's pay page; a purchase there goes to the
 * billing stand-in, which answers unpaid, so no coins are granted. Purchase restore on the Person tab.
 */
public class PayGoogleActivityTest extends EpisodeFlowBase {

    @After
    public void noOwnedPurchases() {
        // Passing only the type leaves no owned purchases of that type for the next test.
        BillingClient.setPurchases(BillingClient.SkuType.INAPP);
    }

    private int balance() throws Exception {
        // Reads the balance from the server's profile JSON, so it reflects what the server
        // granted, not what the app displays.
        return serverGet("/api/user/profile").getJSONObject("data").getIntValue("balance");
    }

    @Test
    public void rechargeOpensPayPageAndBillingGrantsNothing() throws Exception {
        logInAs("ken", "lunch1234");
        PersonActivity person = Robolectric.buildActivity(PersonActivity.class).setup().get();
        person.findViewById(R.id.recharge_layout).performClick();
        PayGoogleActivity page = follow(person, PayGoogleActivity.class).get();
        WebView web = page.findViewById(R.id.web_view);
        // The page is loaded from the server with the session token in its query string.
        assertEquals(base + "/web/pay?token=" + UserSession.getInstance().token, shadowOf(web).getLastLoadedUrl());

        // the page's "60 coins" link starts the purchase; the billing stand-in answers unpaid
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "com.example.reader://payment/coins_60");
        shadowOf(Looper.getMainLooper()).idle();
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
        // 1005 and a false pay_success extra are what the page returns to its caller after an
        // unpaid purchase; the extra defaults to true so a missing one fails.
        assertEquals(1005, shadowOf(page).getResultCode());
        assertFalse(shadowOf(page).getResultIntent().getBooleanExtra("pay_success", true));
        assertEquals(0, balance());
    }

    @Test
    public void personTabRestoreFindsNothingAndAnOwnedPurchaseIsRefusedNotConsumed() throws Exception {
        logInAs("mika", "harbor123");
        Robolectric.buildActivity(PersonActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // String.valueOf turns a missing toast into "null", so the comparison cannot throw when no
        // toast was shown.
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).equals(app().getString(R.string.billing_upload)));

        // a purchase the device owns (a test's own billing call) is uploaded, refused by the server and kept
        Purchase owned = new Purchase("{\"orderId\":\"GPA.1\",\"purchaseTime\":1700000000000,"
                + "\"purchaseToken\":\"token-1\",\"productId\":\"coins_60\"}", "signature");
        BillingClient.setPurchases(BillingClient.SkuType.INAPP, owned);
        // A second Person tab, built after the purchase is registered, runs the restore that
        // uploads it.
        Robolectric.buildActivity(PersonActivity.class).setup();
        waitFor(() -> app().getString(R.string.billing_upload).equals(ShadowToast.getTextOfLatestToast()));
        // Sleeping and then idling gives the server's reply and the main-thread work after it time
        // to finish before the purchase list is read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // One purchase still listed means the refused purchase was not consumed.
        assertEquals(1, BillingClient.newBuilder(app()).build().queryPurchases(BillingClient.SkuType.INAPP)
                .getPurchasesList().size());
        assertEquals(0, balance());
    }
}
