/*
 * Wraps an item view and caches nothing else.
 */
package com.sysato.comic.layouts.holders;

import android.view.View;

public class HeaderHolder extends BaseHolder {
    public HeaderHolder(View itemView) {
        super(itemView);
    }
}
