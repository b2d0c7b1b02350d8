/*
 * Wraps the app's image-loader setup and the clearing of Fresco's memory caches.
 */
package com.sysato.comic.logics;

import android.content.Context;

import com.bravovio.image.ImageLoader;
import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Starts Fresco, which holds the comic pictures, and clears its caches.
 */
public class PicturesCacheUtils {

    /**
     * Native code is disabled, so Fresco decodes in Java and pools in Java memory.
     */
    public static void initFresco(Context context) {
        // Setup is handed entirely to ImageLoader.initialize.
        ImageLoader.initialize(context);
    }

    /**
     * Drops the decoded and encoded pictures held in memory; the disk cache is kept.
     */
    public static void clearCache() {
        // Guarded so that clearing before initFresco has run does nothing.
        if (Fresco.hasBeenInitialized()) {
            Fresco.getImagePipeline().clearMemoryCaches();
        }
    }
}
