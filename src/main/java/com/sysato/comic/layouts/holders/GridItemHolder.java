/*
 * Exposes the item view as a HomeSectionView; the constructor throws ClassCastException for any
 * other view.
 */
package com.sysato.comic.layouts.holders;

import android.view.View;

import com.sysato.comic.layouts.items.HomeSectionView;

public class GridItemHolder extends BaseHolder {

    public HomeSectionView gridItemView;

    public GridItemHolder(View itemView) {
        super(itemView);
        gridItemView = (HomeSectionView)itemView;
    }
}
