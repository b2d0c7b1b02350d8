/*
 * Mutable width and height in pixels; ImageLoader resizes only when both are above 0.
 */
package com.bravovio.image;

/**
 * Decode size for ImageLoader. 0 keeps the image's own size.
 */
public class ImageLoadOptions {

    public int width;

    public int height;

    public ImageLoadOptions() {
    }

    public ImageLoadOptions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static ImageLoadOptions getDefault() {
        // Both sides are 0, so no resize is applied.
        return new ImageLoadOptions();
    }
}
