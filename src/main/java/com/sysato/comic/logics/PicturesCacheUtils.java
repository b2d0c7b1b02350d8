package com.sysato.comic.logics;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import java.io.File;

/**
 * Starts Fresco, which holds the comic pictures, and clears its caches.
 */
public class PicturesCacheUtils {

    /**
     * Native code is disabled, so Fresco decodes in Java and pools in Java memory. SoLoader still reads
     * nativeLibraryDir, which is filled in when the platform left it empty.
     */
    public static void initFresco(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        if (info.nativeLibraryDir == null) {
            info.nativeLibraryDir = new File(context.getFilesDir().getParentFile(), "lib").getPath();
        }
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(context, config);
    }

    /**
     * Drops the decoded and encoded pictures held in memory; the disk cache is kept.
     */
    public static void clearCache() {
        if (Fresco.hasBeenInitialized()) {
            Fresco.getImagePipeline().clearMemoryCaches();
        }
    }
}
