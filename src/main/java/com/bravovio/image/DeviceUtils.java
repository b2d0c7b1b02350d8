/*
 * Screen-size helpers that work in pixels for the current orientation.
 */
package com.bravovio.image;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Images are decoded no larger than the screen.
     */
    public static ImageLoadOptions getImageOptions(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, a 1080x1920 portrait screen gives options that decode no larger than
        // 1080x1920.
        return new ImageLoadOptions(metrics.widthPixels, metrics.heightPixels);
    }
}
