/*
 * Strategy for showing a url's image in an ImageView, one call per image.
 */
package com.bravovio.emojikeyboard.data.image;

import android.widget.ImageView;

/**
 * Shows the image at a url in an ImageView.
 */
public interface ImageSource {

    void display(String url, ImageView imageView);
}
