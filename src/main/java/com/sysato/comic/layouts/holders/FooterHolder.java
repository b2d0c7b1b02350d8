/*
 * Holds only its item view, with no cached children.
 */
package com.sysato.comic.layouts.holders;

import android.view.View;

public class FooterHolder extends BaseHolder {
    public FooterHolder(View itemView) {
        super(itemView);
    }
}
