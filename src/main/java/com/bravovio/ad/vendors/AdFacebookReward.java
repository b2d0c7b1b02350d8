/*
 * Registers a factory under vendor key 41 that, for ad type 3 only, creates a Facebook
 * rewarded-video ad and starts loading it in the constructor. SDK events are forwarded to the
 * AdCallback: load, error (always code 0), click, completion as onAdRewarded, and close as
 * onAdClosed. show() plays nothing and returns false until the SDK reports the ad loaded, so
 * callers should check isLoaded() or use show()'s result.
 */
package com.bravovio.ad.vendors;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.bravovio.ad.AdCallback;
import com.bravovio.ad.AdFactory;
import com.bravovio.ad.AdRegistry;
import com.bravovio.ad.AdVendor;

public class AdFacebookReward extends AdVendor implements RewardedVideoAdListener {
    static {
        AdRegistry.register(AdRegistry.getKey(41), new RewardFactory());
    }

    /**
     * Created and loading from construction onward; destroy() releases it but leaves the field
     * set.
     */
    private RewardedVideoAd rewardedAd;

    private AdFacebookReward(String cmd, Activity activity, AdCallback callback, int adType) {
        super(41, callback);
        rewardedAd = new RewardedVideoAd(activity, cmd);
        rewardedAd.setAdListener(this);
        rewardedAd.loadAd();
    }

    @Override
    public void destroy() {
        super.destroy();
        if (rewardedAd != null) {
            rewardedAd.destroy();
        }
    }

    @Override
    public boolean show() {
        // onAdShown is reported here, right after the SDK show() call, rather than from a listener
        // method.
        if (isLoaded()) {
            rewardedAd.show();
            if (callback != null) {
                callback.onAdShown(adId);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        return rewardedAd != null && rewardedAd.isAdLoaded();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        if (callback != null) {
            callback.onAdFailed(adId, 0);
        }
    }

    /**
     * Impressions are not forwarded; onAdShown comes from show() instead.
     */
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
        if (callback != null) {
            callback.onAdLoaded(adId);
        }
    }

    /**
     * Watching the video to its end earns the reward; closing reaches the callback as onAdClosed.
     */
    @Override
    public void onRewardedVideoCompleted() {
        if (callback != null) {
            callback.onAdRewarded(adId);
        }
    }

    @Override
    public void onRewardedVideoClosed() {
        if (callback != null) {
            callback.onAdClosed(adId);
        }
    }

    private static class RewardFactory extends AdFactory {
        /**
         * Only type 3 is accepted; for any other type create() returns null.
         */
        public boolean isSupportedType(int type) {
            return type == 3;
        }

        @Override
        public AdVendor create(int adType, String cmd, Bundle bundle, Activity activity, ViewGroup adContainer, AdCallback callback) {
            return isSupportedType(adType) ? new AdFacebookReward(cmd, activity, callback, adType) : null;
        }
    }
}
