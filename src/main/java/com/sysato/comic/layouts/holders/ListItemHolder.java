/*
 * Exposes the item view as a HomePosterView; any other view type fails the cast.
 */
package com.sysato.comic.layouts.holders;

import android.view.View;

import com.sysato.comic.layouts.items.HomePosterView;

public class ListItemHolder extends BaseHolder {

    public HomePosterView listItemView;

    public ListItemHolder(View itemView) {
        super(itemView);
        listItemView = (HomePosterView)itemView;
    }
}
