package com.bravovio.ad;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * Makes the ads of one vendor. Each vendor registers its factory with AdRegistry.
 */
public abstract class AdFactory {
    /**
     * Null when the vendor does not serve adType.
     */
    public abstract AdVendor create(int adType, String cmd, Bundle bundle, Activity activity, ViewGroup adContainer, AdCallback callback);
}
