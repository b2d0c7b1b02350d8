/*
 * Loads the BebasNeue font from assets once and hands the same Typeface to every caller, either
 * directly or wrapped in a TypefaceWrapper.
 */
package com.sysato.comic.font;

import android.content.Context;
import android.graphics.Typeface;

public class FontLoader {
    private static final Object lock = new Object();
    private static Typeface cachedTypeface;

    public static Typeface loadTypeface(Context context) {
        if (cachedTypeface == null) {
            synchronized (lock) {
                // Checked again under the lock, so threads that both saw null create only one
                // Typeface.
                if (cachedTypeface == null) {
                    cachedTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/BebasNeue.ttf");
                }
            }
        }

        return cachedTypeface;
    }

    public static TypefaceWrapper wrapTypeface(Context context) {
        return new TypefaceWrapper(FontLoader.loadTypeface(context));
    }
}
