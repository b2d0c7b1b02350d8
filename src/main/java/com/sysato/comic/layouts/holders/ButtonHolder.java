/*
 * Wraps an item view without caching any children.
 */
package com.sysato.comic.layouts.holders;

import android.view.View;

public class ButtonHolder extends BaseHolder {
    public ButtonHolder(View itemView) {
        super(itemView);
    }
}
