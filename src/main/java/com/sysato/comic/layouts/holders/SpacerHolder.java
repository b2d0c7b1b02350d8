/*
 * Holds just its item view, with no cached children.
 */
package com.sysato.comic.layouts.holders;

import android.view.View;

public class SpacerHolder extends BaseHolder {
    public SpacerHolder(View itemView) {
        super(itemView);
    }
}
