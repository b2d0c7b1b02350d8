// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk). Written from the app's calls only.
// Never fills: loadAd answers onError(NO_FILL), posted on the main looper; it is never loaded and never shows.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends NoFillAd {
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
