/*
 * One-time ad start-up that only makes sure the vendors are registered. AdRegistry.create does the
 * same lazily, so calling init just moves that work earlier.
 */
package com.bravovio.ad;

import android.content.Context;

/**
 * Starts the ad library once at app start.
 */
public class AdInitializer {
    /**
     * Registers the vendors. None of them needs an app key: each ad place names its unit in its
     * own cmd, so appKeys is not used.
     */
    public static void init(Context context, String[] appKeys) {
        AdRegistry.loadVendors();
    }
}
