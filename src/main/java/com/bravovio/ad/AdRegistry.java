/*
 * Maps vendor keys to factories, builds an ad from a place string, and tracks every ad it made so
 * a paused screen can tear them down. Vendors call register() from their static blocks, which
 * loadVendors() triggers by loading their classes; create() always calls it first, so registration
 * needs no separate setup step. register, loadVendors, create and onActivityPause are synchronized
 * on the class, so factories and liveAds are never changed from two threads at once.
 */
package com.bravovio.ad;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the vendor factories and the ads made through them. The vendors register themselves in
 * their static blocks, so loadVendors() loads their classes by name.
 */
public class AdRegistry {
    private static final String[] vendorClasses = new String[]{
            "com.bravovio.ad.vendors.AdMob",
            "com.bravovio.ad.vendors.AdBrightRoll",
            "com.bravovio.ad.vendors.AdFacebook",
            "com.bravovio.ad.vendors.AdFacebookReward",
    };

    private static final SparseArray<AdFactory> factories = new SparseArray<>();
    private static final List<LiveAd> liveAds = new ArrayList<>();
    private static boolean vendorsLoaded;

    /**
     * The registry key of a vendor id.
     */
    public static int getKey(int vendorId) {
        // Keys equal vendor ids, so the number before a place's colon is the vendor id itself.
        return vendorId;
    }

    public static synchronized void register(int key, AdFactory factory) {
        factories.put(key, factory);
    }

    /**
     * Loads each vendor class once, which runs its static block. A class missing from the build
     * is skipped.
     */
    static synchronized void loadVendors() {
        if (vendorsLoaded) {
            return;
        }
        // Set before the loop, so loading is tried at most once even if a vendor's static block
        // throws.
        vendorsLoaded = true;
        for (String className : vendorClasses) {
            try {
                Class.forName(className);
            } catch (ClassNotFoundException e) {
            }
        }
    }

    /**
     * Makes an ad for a place written "vendorKey:cmd" (e.g. "41:placementId"). Null when the place
     * is malformed, no vendor is registered under the key, or the vendor does not serve adType.
     */
    static synchronized AdVendor create(String place, int adType, Bundle bundle, Activity activity,
            ViewGroup adContainer, String position, AdCallback callback) {
        loadVendors();
        // Example: "41:placementId" gives colon 2, key 41 and cmd "placementId". Only the first
        // colon splits, so "41:a:b" passes "a:b". A leading colon (index 0) or no colon at all
        // leaves the factory null.
        int colon = place == null ? -1 : place.indexOf(':');
        AdFactory factory = null;
        if (colon > 0) {
            try {
                // A non-numeric key such as "ab:x" throws here and is treated as no factory.
                factory = factories.get(getKey(Integer.parseInt(place.substring(0, colon))));
            } catch (NumberFormatException e) {
            }
        }
        AdVendor vendor = factory == null ? null
                : factory.create(adType, place.substring(colon + 1), bundle, activity, adContainer, callback);
        if (vendor != null) {
            // Recorded so onActivityPause can destroy the ad later; only ads that were actually
            // made are tracked.
            liveAds.add(new LiveAd(vendor, activity, position, adType));
        }
        return vendor;
    }

    /**
     * Makes the ad for a place, adds its view to the container and starts it. When no vendor serves
     * the place, the failure is reported as a vendor would, after this call, and null is returned.
     */
    static AdVendor start(String place, int adType, Activity activity, ViewGroup container, String position,
            final AdCallback callback) {
        AdVendor vendor = create(place, adType, null, activity, container, position, callback);
        if (vendor == null) {
            // When start is called on the main thread, the caller has already stored the null
            // result by the time onAdFailed arrives; for example, AdView2.vendor is null by then.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onAdFailed(0, -1);
                }
            });
            return null;
        }
        // The view goes into the container before start(), so a vendor that fills its view while
        // starting already has it attached.
        if (vendor.adView != null) {
            container.addView(vendor.adView);
        }
        vendor.start();
        return vendor;
    }

    /**
     * Destroys the ads of adType that were made for activity (and for position, unless it is
     * null): a paused screen shows them no more.
     */
    public static synchronized void onActivityPause(Activity activity, String position, int adType) {
        // Entries whose screen or ad has been garbage-collected are pruned on the way, whatever
        // the arguments.
        for (Iterator<LiveAd> it = liveAds.iterator(); it.hasNext(); ) {
            LiveAd ad = it.next();
            Activity owner = ad.activity.get();
            AdVendor vendor = ad.vendor.get();
            if (owner == null || vendor == null) {
                it.remove();
            } else if (owner == activity && ad.adType == adType
                    && (position == null || position.equals(ad.position))) {
                it.remove();
                vendor.destroy();
            }
        }
    }

    /**
     * Weak, so the registry keeps neither an ad nor its screen alive; the ad place holds its ad.
     */
    private static class LiveAd {
        final WeakReference<AdVendor> vendor;
        final WeakReference<Activity> activity;
        final String position;
        final int adType;

        LiveAd(AdVendor vendor, Activity activity, String position, int adType) {
            this.vendor = new WeakReference<>(vendor);
            this.activity = new WeakReference<>(activity);
            this.position = position;
            this.adType = adType;
        }
    }
}
