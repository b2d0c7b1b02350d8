/*
 * Checks that the install-referrer broadcast sent to the app reaches the server inside an
 * activation report. sendReferrer delivers the broadcast to the app's own package and idles the
 * main looper so the receiver runs. The test waits for the preference flag that marks a referrer
 * activation as uploaded, then reads the last recorded activation and its referrer.
 */
package com.sysato.comic.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.bravovio.util.PreferenceUtils;
import com.sysato.comic.AppTestBase;
import com.sysato.comic.tracker.TrackingTest;

import org.junit.Test;

import java.util.List;

/** Install referrer: Play's INSTALL_REFERRER broadcast reaches ReferrerReceiver, which sends it to the server with the activation. */
public class ReferrerReceiverTest extends AppTestBase {

    private static void sendReferrer(String referrer) {
        // Setting the package makes the broadcast explicit to this app, so the app's receiver gets
        // it.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName());
        intent.putExtra("referrer", referrer);
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void referrerReachesServerWithTheActivation() throws Exception {
        sendReferrer("utm_source=friend");
        waitFor(() -> PreferenceUtils.getBoolean(app(), "has_upload_activate_with_referrer", false));
        List<JSONObject> activations = TrackingTest.tracks(server, "activate");
        // The last activation is read because an activation without a referrer may have been
        // recorded earlier; its "device" field is itself a JSON string and is parsed again.
        JSONObject device = JSONObject.parseObject(activations.get(activations.size() - 1).getString("device"));
        assertEquals("utm_source=friend", device.getString("referrer"));
    }
}
