/*
 * Registers a factory under vendor key 28 that wraps the Facebook ads SDK for ad types 1, 3, 5 and
 * 7 and forwards SDK events to the AdCallback. Type 1 loads a banner inside an AdViewContainer,
 * which reports onAdShown the first time the banner measures to a non-zero height. Types 3 and 7
 * load an InterstitialAd and start a ten-second timeout on the main thread; it reports failure
 * unless onAdLoaded or onError cancels it first. show() and isLoaded() act only on that
 * interstitial. Type 5 loads a NativeAd, and on load copies its title, body and AdChoices link,
 * together with the requested count, into nativeAdInfo.
 */
package com.bravovio.ad.vendors;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.bravovio.ad.AdCallback;
import com.bravovio.ad.AdFactory;
import com.bravovio.ad.AdRegistry;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.NativeAdInfo;

public class AdFacebook extends AdVendor implements AdListener, InterstitialAdListener {
    /**
     * Shared by every AdViewContainer. It holds the smaller of the screen's width and height,
     * computed by the first container built, and serves as the AT_MOST width for banners.
     */
    private static int cachedContainerSize = 0;

    static {
        AdRegistry.register(AdRegistry.getKey(28), new FacebookFactory());
    }

    /**
     * Count of native ads requested for type 5, copied into nativeAdInfo when the ad loads.
     */
    private int adCount;
    private boolean reportedVisible;
    private NativeAdInfo nativeAdInfo;
    private InterstitialAd interstitialAd;
    private NativeAd nativeAd;
    /**
     * Started 10 seconds after an interstitial load begins. onAdLoaded and onError cancel it.
     */
    private Runnable timeoutRunnable;
    private Handler handler = new Handler(Looper.getMainLooper());

    private AdFacebook(String cmd, Activity activity, AdCallback callback, int adType) {
        super(28, callback);
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Clears any other pending post of this runnable, then reports failure with code
                // 0.
                handler.removeCallbacks(this);
                if (AdFacebook.this.callback != null) {
                    AdFacebook.this.callback.onAdFailed(adId, 0);
                }
            }
        };

        // Other types reach the default branch and create nothing, so adView, interstitialAd and
        // nativeAd stay null.
        switch (adType) {
            case 1:
                AdView adView = new AdView(activity, cmd, AdSize.BANNER_HEIGHT_50);
                adView.setAdListener(this);
                adView.loadAd();
                // The SDK banner is wrapped so its width can be capped at cachedContainerSize
                // during measurement.
                this.adView = new AdViewContainer(activity, adView);
                break;

            case 3:
            case 7:
                interstitialAd = new InterstitialAd(activity, cmd);
                interstitialAd.setAdListener(this);
                interstitialAd.loadAd();
                // Only the interstitial path starts the timeout; banner and native loads report
                // failure only through onError.
                handler.postDelayed(timeoutRunnable, 10 * 1000);
                break;

            default:
                break;

            case 5:
                // cmd may be "count,placementId"
                String[] segs = cmd.split(",");
                // Example: "4,placement" loads placement with adCount 4. A plain "placement" keeps
                // cmd whole and sets adCount 3. "x,placement" gives adCount 0.
                if (segs.length > 1) {
                    cmd = segs[1];
                    adCount = segs.length > 1 ? parseIntOrDefault(segs[0]) : 0;
                } else {
                    adCount = 3;
                }
                nativeAd = new NativeAd(activity, cmd);
                nativeAd.setAdListener(this);
                nativeAd.loadAd();
                break;
        }
    }

    /**
     * Returns 0 for any text Integer.parseInt rejects, null included.
     */
    private static int parseIntOrDefault(String raw) {
        int defVal = 0;
        try {
            defVal = Integer.parseInt(raw);
        } catch (NumberFormatException e) {
        }
        return defVal;
    }

    /**
     * Releases whichever SDK objects this instance created. interstitialAd is cleared, so show()
     * and isLoaded() then return false; nativeAd is unregistered but the field stays set.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
        if (adView instanceof AdViewContainer) {
            ((AdViewContainer) adView).adView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    public boolean show() {
        // Returns false before an interstitial exists or after destroy(); otherwise it returns the
        // SDK's own show() result.
        return interstitialAd != null && interstitialAd.show();
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isAdLoaded();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Cancels the interstitial timeout, so an error that arrives first is not followed by a
        // second failure report. Every SDK error maps to code 0.
        handler.removeCallbacks(timeoutRunnable);
        if (callback != null) {
            callback.onAdFailed(adId, 0);
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (callback != null) {
            callback.onAdClicked(adId);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Stops the interstitial timeout. This has no effect for the other types, which never
        // start it.
        handler.removeCallbacks(timeoutRunnable);
        if (nativeAd != null) {
            // for different native ad instance only
            if (nativeAd != ad) {
                return;
            }
            // nativeAdInfo is rebuilt on each load of this ad, taking its count from the adCount
            // parsed in the constructor.
            nativeAdInfo = new NativeAdInfo();
            nativeAdInfo.count = adCount;
            nativeAdInfo.title = nativeAd.getAdTitle();
            nativeAdInfo.body = nativeAd.getAdBody();
            nativeAdInfo.adChoicesLinkUrl = nativeAd.getAdChoicesLinkUrl();
        }
        if (callback != null) {
            callback.onAdLoaded(adId);
        }
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        if (callback != null) {
            callback.onAdShown(adId);
        }
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        if (callback != null) {
            callback.onAdClosed(adId);
        }
    }

    private static class FacebookFactory extends AdFactory {

        public boolean isSupportedType(int type) {
            return type == 1 || type == 3 || type == 7 || type == 5;
        }

        @Override
        public AdVendor create(int adType, String cmd, Bundle bundle, Activity activity, ViewGroup adContainer, AdCallback callback) {
            if (isSupportedType(adType)) {
                return new AdFacebook(cmd, activity, callback, adType);
            }
            return null;
        }
    }

    @SuppressLint("ViewConstructor")
    private class AdViewContainer extends ViewGroup {
        AdView adView;
        int measuredWidth;
        int measuredHeight;

        public AdViewContainer(Context context, AdView adView) {
            super(context);
            // Computed only while the static field is 0, so later containers reuse the first
            // value.
            if (cachedContainerSize == 0) {
                cachedContainerSize = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            }
            this.adView = adView;

            addView(adView);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Places the banner at the top-left with the size stored by onMeasure, so it relies on
            // measurement having run first.
            adView.layout(0, 0, measuredWidth, measuredHeight);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Caps the width at the shorter screen side and passes the parent's height spec
            // through unchanged.
            adView.measure(MeasureSpec.makeMeasureSpec(cachedContainerSize, MeasureSpec.AT_MOST), heightMeasureSpec);
            measuredWidth = adView.getMeasuredWidth();
            measuredHeight = adView.getMeasuredHeight();
            setMeasuredDimension(measuredWidth, measuredHeight);
            // reportedVisible belongs to the outer vendor, so onAdShown fires once per vendor
            // across repeated measure passes. A zero height reports nothing.
            if (measuredHeight > 0 && !reportedVisible) {
                reportedVisible = true;
                if (callback != null) {
                    callback.onAdShown(adId);
                }
            }
        }
    }
}
