// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads). Written from the app's calls only.
// Never fills: loadAd answers onAdFailedToLoad(ERROR_CODE_NO_FILL), posted on the main looper; never loaded.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No ad unit id is needed here, while the SDK throws IllegalStateException when loadAd comes
     * before setAdUnitId.
     */
    public void loadAd(AdRequest adRequest) {
        NoFill.post(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
