/*
 * Re-exports the ad resource ids under one class; each ad_place string holds the "vendorKey:cmd"
 * text that AdRegistry parses.
 */
package com.bravovio.ad;

import com.bravovio.ad.resource.R;

/**
 * The ad library's resource ids.
 */
public final class ResourceIds {
    public static final class string {
        public static final int ad_countdown_num = R.string.ad_countdown_num;
        public static final int ad_place_splash = R.string.ad_place_splash;
        public static final int ad_place_rewarded = R.string.ad_place_rewarded;
        public static final int ad_place_interstitial = R.string.ad_place_interstitial;
    }
}
