/*
 * Wraps an item view without caching child views.
 */
package com.sysato.comic.layouts.holders;

import android.view.View;

public class SimpleHolder extends BaseHolder {
    public SimpleHolder(View itemView) {
        super(itemView);
    }
}
