package com.sysato.comic.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bravovio.util.PreferenceUtils;
import com.sysato.comic.AppTestBase;

import org.junit.Test;

/** Install referrer: Play's INSTALL_REFERRER broadcast reaches ReferrerReceiver, which reports the activation. */
public class ReferrerReceiverTest extends AppTestBase {

    private static void sendReferrer(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName());
        intent.putExtra("referrer", referrer);
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void referrerIsKeptAndActivationReachesServer() throws Exception {
        sendReferrer("utm_source=friend");
        assertEquals("utm_source=friend", PreferenceUtils.getString(app(), "install_referrer", null));
        waitFor(() -> PreferenceUtils.getBoolean(app(), "has_upload_activate_with_referrer", false));
        assertEquals(true, PreferenceUtils.getBoolean(app(), "has_upload_activate", false));
    }
}
