/*
 * Base listener shared by three layers: vendors report through the first group, and AdView2 and
 * SplashAdView turn those reports into their own groups for the app. Because every method is
 * empty, events a subclass does not override are dropped silently.
 */
package com.bravovio.ad;

/**
 * Listener of one ad place. Every method is empty, so a listener overrides only what it needs.
 * The int argument is the id of the vendor that serves the ad.
 */
public abstract class AdCallback {
    // Reported by the vendors.

    public void onAdLoaded(int adId) {
    }

    /**
     * When no vendor serves a place, AdRegistry.start reports adId 0 and code -1 here.
     */
    public void onAdFailed(int adId, int code) {
    }

    public void onAdClicked(int adId) {
    }

    public void onAdShown(int adId) {
    }

    public void onAdClosed(int adId) {
    }

    public void onAdRewarded(int adId) {
    }

    // Reported by AdView2.

    public void onAdMessage(String packageName) {
    }

    public void onAdStateChanged(int state, int adId) {
    }

    /**
     * Loading has ended, with or without an ad; AdView2.isAdReady() tells which.
     */
    public void onAdLoadFinished(int adId) {
    }

    // Reported by SplashAdView.

    public void onReceiveAd(int adId) {
    }

    public void onFailedToReceiveAd(int adId, int code) {
    }

    public void onOpenUri(String uri) {
    }

    public void onDismiss(int adId) {
    }

    public void onPresentScreen(int adId) {
    }

    public void onLeaveApplication(int adId) {
    }
}
