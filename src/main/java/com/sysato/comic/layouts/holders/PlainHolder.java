/*
 * Holds only its item view and looks up no children.
 */
package com.sysato.comic.layouts.holders;

import android.view.View;

public class PlainHolder extends BaseHolder {
    public PlainHolder(View itemView) {
        super(itemView);
    }
}
