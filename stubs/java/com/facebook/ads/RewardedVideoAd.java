// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk). Written from the app's calls only.
// Never fills and never rewards: loadAd answers onError(NO_FILL), posted on the main looper; it is never loaded.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends NoFillAd {
    public RewardedVideoAd(Context context, String placementId) {
    }

    public void setAdListener(RewardedVideoAdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
