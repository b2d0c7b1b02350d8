/*
 * Exposes the item view as a LoadingView; any other view type throws ClassCastException.
 */
package com.sysato.comic.layouts.holders;

import android.view.View;

import com.sysato.comic.layouts.LoadingView;

public class LoadingViewHolder extends BaseHolder {

    public LoadingView loadingView;

    public LoadingViewHolder(View itemView) {
        super(itemView);
        loadingView = (LoadingView)itemView;
    }
}
