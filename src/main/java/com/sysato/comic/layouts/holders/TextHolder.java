/*
 * Exposes the item view itself as a TextView; other view types fail the cast.
 */
package com.sysato.comic.layouts.holders;

import android.view.View;
import android.widget.TextView;

public class TextHolder extends BaseHolder {
    public TextView textView;

    public TextHolder(View itemView) {
        super(itemView);
        textView = (TextView)itemView;
    }
}
