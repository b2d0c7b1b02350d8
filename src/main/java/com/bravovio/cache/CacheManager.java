/*
 * Clears the image cache on a background thread: first Fresco's memory and disk caches when Fresco
 * is running, then every entry inside the cache folder.
 */
package com.bravovio.cache;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;

/**
 * Cleans the image cache: Fresco's memory and disk caches and the files in the cache folder.
 */
public class CacheManager {
    public interface CacheCleanCallback {
        void onCacheCleaned();
    }

    /**
     * Cleans on a worker thread; the callback (may be null) is called there when done.
     */
    public static void cleanCache(final CacheCleanCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Skipped before Fresco starts, since getImagePipeline needs it to be initialized.
                if (Fresco.hasBeenInitialized()) {
                    Fresco.getImagePipeline().clearCaches();
                }
                // Only the folder's contents are deleted and the folder itself stays; listFiles
                // returns null if the folder can't be read.
                File[] files = new File(CachePaths.getCachePath()).listFiles();
                if (files != null) {
                    for (File file : files) {
                        delete(file);
                    }
                }
                if (callback != null) {
                    callback.onCacheCleaned();
                }
            }
        }, "CacheManager").start();
    }

    /**
     * Children go first because File.delete fails on a non-empty folder.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
