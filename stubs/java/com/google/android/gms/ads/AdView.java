// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads). Written from the app's calls only.
// A banner that never fills: loadAd answers onAdFailedToLoad(ERROR_CODE_NO_FILL), posted on the main looper;
// the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * This loads even when no ad unit id or size was set; the SDK throws IllegalStateException in
     * that case.
     */
    public void loadAd(AdRequest adRequest) {
        NoFill.post(adListener);
    }
}
