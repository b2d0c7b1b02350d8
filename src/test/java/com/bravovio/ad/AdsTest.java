/*
 * Sends every ad place through AdRegistry with a Recorder as its callback. Each place then idles
 * the main looper for 11 simulated seconds and checks three things: the place reported a failure
 * that names its vendor id, it never reported a load or a reward, and it neither claims to be
 * loaded nor agrees to show. AdInitializer.init runs once before any place is created. Each place
 * gets a new container set as the activity's content, so nothing from the previous place stays on
 * screen.
 */
package com.bravovio.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.sysato.comic.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 32: the ad places on the stand-in SDKs, which never fill: each ends in its failure path and the screens go
 * on without ads.
 */
public class AdsTest extends AppTestBase {

    /** Records what a vendor reports. */
    private static class Recorder extends AdCallback {
        /**
         * Events are kept in arrival order, but the test only checks membership, so order and
         * repeats do not matter.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onAdLoaded(int adId) {
            events.add("loaded");
        }

        @Override
        public void onAdFailed(int adId, int code) {
            // The ad id is put into the text so the test can match it against the vendor id taken
            // from the place string.
            events.add("failed " + adId);
        }

        @Override
        public void onAdShown(int adId) {
            events.add("shown");
        }

        @Override
        public void onAdRewarded(int adId) {
            events.add("rewarded");
        }
    }

    /** Banner (1), interstitial (3), splash (4) and native (5) of each vendor that serves them. */
    @Test
    public void everyVendorPlaceEndsInNoFillWithoutReward() throws Exception {
        AdInitializer.init(app(), new String[]{"YOUR_AD_APP_KEY"});
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each pair is a place string and the ad type as a decimal string. The text before the
        // first colon is the vendor id that the failure must name; for example, "28:placement"
        // with type "1" must record "failed 28".
        String[][] places = {{"1:unit", "1"}, {"28:placement", "1"}, {"1:unit", "3"}, {"28:placement", "3"},
                {"41:placement", "3"}, {"24:5,true,,3", "3"}, {"1:unit,6", "4"}, {"1:3,unit", "5"}, {"28:3,placement", "5"}};
        for (String[] place : places) {
            Recorder recorder = new Recorder();
            FrameLayout container = new FrameLayout(activity);
            activity.setContentView(container);
            AdVendor vendor = AdRegistry.create(place[0], Integer.parseInt(place[1]), new Bundle(), activity, container,
                    null, recorder);
            // Only some ad types expose a view. When one does, it is attached so it sits in the
            // window as it would on a real screen.
            if (vendor.adView != null) {
                container.addView(vendor.adView);
            }
            vendor.start();
            // Runs the queued and delayed main-thread work due within 11 simulated seconds before
            // the checks read the recorder.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            String vendorId = place[0].substring(0, place[0].indexOf(':'));
            String what = place[0] + " type " + place[1] + ": " + recorder.events;
            assertTrue(what, recorder.events.contains("failed " + vendorId));
            assertFalse(what, recorder.events.contains("loaded") || recorder.events.contains("rewarded"));
            // Once the place has failed, the vendor must report that it is not loaded and must
            // refuse to show.
            assertFalse(vendor.isLoaded());
            assertFalse(vendor.show());
            // The vendor is released before the next iteration replaces the content view.
            vendor.destroy();
        }
    }
}
