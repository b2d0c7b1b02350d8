/*
 * Wraps an item view and keeps no child references.
 */
package com.sysato.comic.layouts.holders;

import android.view.View;

public class EmptyHolder extends BaseHolder {
    public EmptyHolder(View itemView) {
        super(itemView);
    }
}
