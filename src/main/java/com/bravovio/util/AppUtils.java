/*
 * The single app-wide setup step; call it once before any PreferenceUtils call that takes no
 * Context.
 */
package com.bravovio.util;

import android.content.Context;

public class AppUtils {
    /**
     * Prepares the helpers of this package that work without a Context (PreferenceUtils).
     */
    public static void init(Context context) {
        PreferenceUtils.init(context);
    }
}
