/*
 * Both methods are empty, so a caller overrides only the outcome it needs; resId is 0 when no
 * placeholder was given.
 */
package com.bravovio.image;

import android.graphics.Bitmap;

/**
 * Told how an ImageLoader request ended. The target is the view passed to loadImage; the
 * callback itself puts the bitmap or the error resource on it.
 */
public abstract class ImageLoadCallback {

    public void onLoaded(Object target, Bitmap bitmap) {
    }

    public void onFailed(Object target, int resId) {
    }
}
