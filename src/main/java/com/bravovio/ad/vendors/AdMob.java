/*
 * Registers a factory under vendor key 1 that wraps Google Mobile Ads for ad types 1, 3, 4 and 5,
 * forwarding most SDK events through the shared adListener. Type 1 loads a banner inside a
 * NativeBannerContainer. Type 3 loads an InterstitialAd, which show() and isLoaded() act on. Type
 * 5 loads an app-install or content native ad and puts its headline and body into adInfo. Type 4
 * inflates a full-screen splash layout, binds a loaded content ad into it, and runs a one-second
 * countdown that reports close at the end or when the skip view is tapped. destroy() clears
 * active, which stops a splash ad arriving later from being bound.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.bravovio.ad.AdCallback;
import com.bravovio.ad.AdFactory;
import com.bravovio.ad.AdRegistry;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.NativeAdInfo;
import com.bravovio.ad.ResourceIds;
import com.bravovio.ad.resource.R;

import java.util.List;

public class AdMob extends AdVendor implements NativeAppInstallAd.OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener {
    static {
        AdRegistry.register(AdRegistry.getKey(1), new AdMobFactory());
    }

    /**
     * Screen width in pixels, read once by the first NativeBannerContainer and shared by all of
     * them.
     */
    private static int screenWidth = 0;
    /**
     * Starting countdown seconds for the splash when the code string does not supply them.
     */
    private final int defaultCountdown = 6;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean reportedVisible;
    private int adType;
    private int adCount;
    /**
     * Cleared by destroy(). The splash load checks it so that a content ad arriving afterwards is
     * not bound or counted down.
     */
    private boolean active = true;
    private Activity activity;
    private TextView countdownText;
    private NativeAdInfo adInfo;
    private InterstitialAd interstitialAd;
    private NativeAppInstallAd installAd;
    private NativeContentAd contentAd;
    private int countdownLeft;
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Counts from countdownLeft down to 0, one tick per second, then reports onAdClosed.
            // With countdownLeft 6 it shows 6 through 0 over seven ticks and closes about seven
            // seconds after the first post.
            if (countdownLeft >= 0) {
                countdownText.setText(activity.getString(ResourceIds.string.ad_countdown_num, countdownLeft));
                countdownLeft--;
                handler.postDelayed(this, 1000);
            } else {
                handler.removeCallbacks(this);
                if (callback != null) {
                    callback.onAdClosed(adId);
                }
            }
        }
    };

    /**
     * One listener serves the banner, the interstitial and both native loaders, so each callback
     * reports against the same adId.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            if (callback != null) {
                callback.onAdClosed(adId);
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (callback != null) {
                callback.onAdFailed(adId, errorCode);
            }
        }

        @Override
        public void onAdLeftApplication() {
            if (callback != null) {
                callback.onAdClicked(adId);
            }
        }

        @Override
        public void onAdLoaded() {
            // Type 5 reports its load from onAppInstallAdLoaded or onContentAdLoaded instead,
            // after adInfo is filled.
            if (adType != 5) {
                if (callback != null) {
                    callback.onAdLoaded(adId);
                }
            }
        }

        @Override
        public void onAdOpened() {
            // Only the interstitial is reported as shown here; banners report through
            // NativeBannerContainer and the splash through its load callback.
            if (interstitialAd != null && callback != null) {
                callback.onAdShown(adId);
            }
        }
    };

    private AdMob(int adType, String code, Activity activity, AdCallback callback, Bundle bundle) {
        super(1, callback);
        this.adType = adType;
        this.activity = activity;

        if (adType == 1) {
            AdView adView = new AdView(activity);
            adView.setAdUnitId(code);
            // bundle is read with no null check, so type 1 needs a non-null Bundle.
            if (bundle.getBoolean("extra_big_banner", false)) {
                adView.setAdSize(AdSize.LEADERBOARD);
            } else {
                adView.setAdSize(AdSize.BANNER);
            }
            adView.setAdListener(adListener);
            adView.loadAd(new AdRequest.Builder().build());
            // Wrapped so the banner can be measured against the screen width and centred in its
            // parent.
            this.adView = new NativeBannerContainer(activity, adView);
        } else if (adType == 3) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(code);
            interstitialAd.setAdListener(adListener);
            interstitialAd.loadAd(new AdRequest.Builder().build());
        } else if (adType == 5) {
            // code may be "count,adUnitId"
            String[] segs = code.split(",");
            // Example: "2,unit" loads unit with adCount 2. A plain "unit" keeps code whole and
            // uses 3.
            if (segs.length > 1) {
                code = segs[1];
                adCount = segs.length > 1 ? parseIntOrDefault(segs[0]) : 0;
            } else {
                adCount = 3;
            }
            new AdLoader.Builder(activity, code)
                    .forAppInstallAd(this)
                    .forContentAd(this)
                    .withAdListener(adListener)
                    .build()
                    .loadAd(new AdRequest.Builder().build());
        } else if (adType == 4) {
            // code may be "adUnitId,countdownSeconds"
            String[] segs = code.split(",");
            // The order here is the reverse of type 5: the unit comes first. "unit,10" gives
            // countdownLeft 10, a plain "unit" uses defaultCountdown, and a non-numeric count
            // gives 0.
            if (segs.length > 1) {
                code = segs[0];
                countdownLeft = segs.length > 1 ? parseIntOrDefault(segs[1]) : defaultCountdown;
            } else {
                countdownLeft = defaultCountdown;
            }

            // Inflated with no parent, so the layout params are set by hand to fill a FrameLayout.
            View rootView = LayoutInflater.from(activity).inflate(R.layout.layout_admob_native_splash, null);
            rootView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            this.adView = rootView;
            final View skipView = rootView.findViewById(R.id.tv_skip);
            countdownText = (TextView) rootView.findViewById(R.id.tv_countdown);

            final NativeContentAdView contentAdView = (NativeContentAdView) rootView.findViewById(R.id.native_content_adview);

            new AdLoader.Builder(activity, code).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd ad) {
                    // Content arriving after destroy() is dropped: nothing is bound, reported or
                    // counted down.
                    if (active) {
                        // Populate the Native Ad View
                        bindContentAd(ad, contentAdView);

                        if (AdMob.this.callback != null) {
                            AdMob.this.callback.onAdShown(adId);
                        }

                        // Skipping cancels the countdown, so the runnable will not report
                        // onAdClosed a second time once it passes 0.
                        skipView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                handler.removeCallbacks(countdownRunnable);
                                if (AdMob.this.callback != null) {
                                    AdMob.this.callback.onAdClosed(adId);
                                }
                            }
                        });

                        // post() runs the first tick at once, showing the starting number.
                        handler.post(countdownRunnable);
                    }
                }
            }).withAdListener(adListener).build().loadAd(new AdRequest.Builder().build());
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
     * Registers each child view with the NativeContentAdView, fills it, and attaches the ad last
     * through setNativeAd. It expects all five ids in the layout, and sets the first image only
     * when the ad carries at least one.
     */
    private void bindContentAd(NativeContentAd nativeContentAd, NativeContentAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.contentad_logo));

        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());

        List<NativeAd.Image> images = nativeContentAd.getImages();
        if (images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        NativeAd.Image logo = nativeContentAd.getLogo();
        // A missing logo hides the view; otherwise VISIBLE is set again in case an earlier bind
        // left it GONE.
        if (logo == null) {
            adView.getLogoView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getLogoView()).setImageDrawable(logo.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeContentAd);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Only the splash path reads active; the banner and interstitial objects are left as they
        // are.
        active = false;
    }

    @Override
    public boolean show() {
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
        // The two native callbacks each clear the other's field, so only the latest ad is held.
        // toString() needs the headline and body to be non-null.
        installAd = ad;
        contentAd = null;

        adInfo = new NativeAdInfo();
        adInfo.count = adCount;
        adInfo.title = ad.getHeadline().toString();
        adInfo.body = ad.getBody().toString();

        if (callback != null) {
            callback.onAdLoaded(adId);
        }
    }

    @Override
    public void onContentAdLoaded(NativeContentAd ad) {
        installAd = null;
        contentAd = ad;

        adInfo = new NativeAdInfo();
        adInfo.count = adCount;
        adInfo.title = ad.getHeadline().toString();
        adInfo.body = ad.getBody().toString();

        if (callback != null) {
            callback.onAdLoaded(adId);
        }
    }

    private static class AdMobFactory extends AdFactory {
        public boolean isSupportedType(int type) {
            return type == 1 || type == 3 || type == 5 || type == 4;
        }

        @Override
        public AdVendor create(int adType, String code, Bundle bundle, Activity activity, ViewGroup adContainer, AdCallback callback) {
            return isSupportedType(adType) ? new AdMob(adType, code, activity, callback, bundle) : null;
        }
    }

    private class NativeBannerContainer extends ViewGroup {
        AdView adView;
        int measuredWidth;
        int viewWidth;
        int measuredHeight;

        public NativeBannerContainer(Context context, AdView adView) {
            super(context);
            if (screenWidth == 0) {
                screenWidth = getResources().getDisplayMetrics().widthPixels;
            }
            this.adView = adView;

            addView(adView);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Centres the banner: adL is half the difference between banner width and container
            // width. With a 468 banner in a 360 container, adL is 54 and the banner is laid out
            // from -54 to 414, cropped equally on both sides. With a 320 banner, adL is -20 and it
            // sits from 20 to 340.
            int adL = (measuredWidth - viewWidth) / 2;
            adView.layout(-adL, 0, viewWidth + adL, measuredHeight);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The banner may be as wide as the screen, but the container takes the size from the
            // parent's width spec, so onLayout crops or pads the banner.
            adView.measure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            measuredWidth = adView.getMeasuredWidth();
            measuredHeight = adView.getMeasuredHeight();
            setMeasuredDimension(viewWidth, measuredHeight);
            // reportedVisible is the vendor's flag, so onAdShown fires once per vendor, and only
            // after the banner has a non-zero height.
            if (measuredHeight > 0 && !reportedVisible) {
                reportedVisible = true;
                if (callback != null) {
                    callback.onAdShown(adId);
                }
            }
        }
    }
}
