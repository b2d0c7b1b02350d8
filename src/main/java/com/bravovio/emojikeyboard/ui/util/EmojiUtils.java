/*
 * Sizes emoji from the editor's text size in pixels, truncated, e.g. 42.5f becomes 42.
 */
package com.bravovio.emojikeyboard.ui.util;

import android.widget.EditText;

public class EmojiUtils {

    /**
     * Emoji are drawn as tall as the editor's text.
     * @return size in pixels
     */
    public static int getEmojiSize(EditText editText) {
        return (int) editText.getTextSize();
    }
}
