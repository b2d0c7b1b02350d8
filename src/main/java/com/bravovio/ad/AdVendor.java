/*
 * Base of one vendor's ad, made by an AdFactory and driven by the ad place through start(), show()
 * and destroy(). The defaults do nothing and report not loaded, so a vendor overrides only what it
 * serves.
 */
package com.bravovio.ad;

import android.os.Bundle;
import android.view.View;

/**
 * One ad of one vendor. A vendor that shows a view puts it in adView; the ad place adds it to its
 * container.
 */
public abstract class AdVendor {
    /**
     * The vendor's id, passed back in every callback.
     */
    protected final int adId;
    /**
     * Null after destroy(), so a destroyed ad reports nothing more.
     */
    protected AdCallback callback;
    protected View adView;

    protected AdVendor(int adId, AdCallback callback) {
        this.adId = adId;
        this.callback = callback;
    }

    public void start() {
    }

    /**
     * Subclasses must check callback for null before every report, since it is cleared here.
     */
    public void destroy() {
        callback = null;
    }

    public boolean show() {
        return false;
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * A null bundle yields the default. AdRegistry.start always passes null, so ads made there get
     * every default.
     */
    protected static int getBundleInt(Bundle bundle, String key, int defValue) {
        return bundle == null ? defValue : bundle.getInt(key, defValue);
    }

    protected static boolean getBundleBoolean(Bundle bundle, String key, boolean defValue) {
        return bundle == null ? defValue : bundle.getBoolean(key, defValue);
    }

    protected static String getBundleString(Bundle bundle, String key) {
        return bundle == null ? null : bundle.getString(key);
    }
}
