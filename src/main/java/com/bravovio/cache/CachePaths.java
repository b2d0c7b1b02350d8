/*
 * Reads the context that BaseApplication.initialize stored, so it must not be called before that
 * has run.
 */
package com.bravovio.cache;

import com.bravovio.BaseApplication;

public class CachePaths {
    /**
     * The app's cache folder, where the image cache lives.
     */
    public static String getCachePath() {
        return BaseApplication.getAppContext().getCacheDir().getAbsolutePath();
    }
}
