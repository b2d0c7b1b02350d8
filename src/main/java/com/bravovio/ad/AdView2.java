/*
 * Wraps one full-screen ad: loadAd() asks AdRegistry to make and start the ad for the chosen
 * kind's place string, with this view as the container, and keeps the vendor for isAdReady() and
 * showAd(). Vendor reports reach vendorCallback, which forwards them to the app's listener and
 * adds onAdLoadFinished after a load or a failure. Call setRewarded and setListener before loadAd.
 */
package com.bravovio.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.widget.FrameLayout;

/**
 * An ad place inside a screen: a rewarded video, or else an interstitial (ad type 3). loadAd()
 * ends in onAdLoadFinished whether an ad came or not; isAdReady() tells which. The vendor's
 * reports (shown, clicked, closed, rewarded) are passed on to the listener.
 */
@SuppressLint("ViewConstructor")
public class AdView2 extends FrameLayout {
    private static final int AD_TYPE_FULL_SCREEN = 3;

    private final Activity activity;
    private boolean rewarded;
    private AdCallback listener;
    private AdVendor vendor;

    private final AdCallback vendorCallback = new AdCallback() {
        @Override
        public void onAdLoaded(int adId) {
            if (listener != null) {
                listener.onAdLoaded(adId);
                // Always sent after the specific report, so the listener already knows the outcome
                // when it is told loading has finished.
                listener.onAdLoadFinished(adId);
            }
        }

        @Override
        public void onAdFailed(int adId, int code) {
            if (listener != null) {
                listener.onAdFailed(adId, code);
                listener.onAdLoadFinished(adId);
            }
        }

        @Override
        public void onAdShown(int adId) {
            if (listener != null) {
                listener.onAdShown(adId);
            }
        }

        @Override
        public void onAdClicked(int adId) {
            if (listener != null) {
                listener.onAdClicked(adId);
            }
        }

        @Override
        public void onAdClosed(int adId) {
            if (listener != null) {
                listener.onAdClosed(adId);
            }
        }

        @Override
        public void onAdRewarded(int adId) {
            if (listener != null) {
                listener.onAdRewarded(adId);
            }
        }
    };

    public AdView2(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public AdView2 setRewarded(boolean rewarded) {
        this.rewarded = rewarded;
        return this;
    }

    public AdView2 setListener(AdCallback listener) {
        this.listener = listener;
        return this;
    }

    public void loadAd() {
        // The flag is read only here, so a setRewarded call after loadAd has no effect until the
        // next load.
        int place = rewarded ? ResourceIds.string.ad_place_rewarded : ResourceIds.string.ad_place_interstitial;
        // The null position means only an onActivityPause call with a null position removes this
        // ad.
        vendor = AdRegistry.start(getResources().getString(place), AD_TYPE_FULL_SCREEN, activity, this, null,
                vendorCallback);
    }

    public boolean isAdReady() {
        return vendor != null && vendor.isLoaded();
    }

    public void showAd() {
        if (vendor != null) {
            vendor.show();
        }
    }
}
