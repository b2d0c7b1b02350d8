/*
 * Splash ad place that starts loading once, on its first attach, through AdRegistry with itself as
 * the container and its own position. vendorCallback renames vendor reports into the splash events
 * of the app's listener, and other vendor reports are dropped. setPosition must be called before
 * the view is attached, since the position is fixed when the ad is made.
 */
package com.bravovio.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.widget.FrameLayout;

/**
 * The full-screen ad of the launch screen (ad type 4). It loads when it is attached to a window
 * and reports through its listener: onReceiveAd and onPresentScreen when the ad shows,
 * onFailedToReceiveAd when there is none, onDismiss when it is skipped or its countdown ends,
 * onLeaveApplication when it is clicked.
 */
@SuppressLint("ViewConstructor")
public class SplashAdView extends FrameLayout {
    private static final int AD_TYPE_SPLASH = 4;

    private final Activity activity;
    private String position;
    private AdCallback listener;
    private AdVendor vendor;
    /**
     * Stays true after the first attach, so detaching and reattaching never loads a second ad.
     */
    private boolean started;

    private final AdCallback vendorCallback = new AdCallback() {
        @Override
        public void onAdShown(int adId) {
            if (listener != null) {
                listener.onReceiveAd(adId);
            }
            // Checked again because the listener may clear itself inside onReceiveAd, and it then
            // gets no onPresentScreen.
            if (listener != null) {
                listener.onPresentScreen(adId);
            }
        }

        @Override
        public void onAdFailed(int adId, int code) {
            if (listener != null) {
                listener.onFailedToReceiveAd(adId, code);
            }
        }

        @Override
        public void onAdClosed(int adId) {
            if (listener != null) {
                listener.onDismiss(adId);
            }
        }

        @Override
        public void onAdClicked(int adId) {
            if (listener != null) {
                listener.onLeaveApplication(adId);
            }
        }
    };

    public SplashAdView(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * Null stops all reports.
     */
    public void setListener(AdCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!started) {
            started = true;
            loadAd();
        }
    }

    private void loadAd() {
        // A later AdRegistry.onActivityPause call with AD_TYPE_SPLASH and this position, or a null
        // position, destroys the ad made here.
        vendor = AdRegistry.start(getResources().getString(ResourceIds.string.ad_place_splash), AD_TYPE_SPLASH,
                activity, this, position, vendorCallback);
    }
}
