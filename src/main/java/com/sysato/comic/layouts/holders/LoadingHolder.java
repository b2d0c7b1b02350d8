/*
 * Keeps its LightLoadingView typed through the constructor parameter, so no cast is needed.
 */
package com.sysato.comic.layouts.holders;

import com.sysato.comic.layouts.LightLoadingView;

public class LoadingHolder extends BaseHolder {

    public LightLoadingView loadingView;

    public LoadingHolder(LightLoadingView itemView) {
        super(itemView);
        loadingView = itemView;
    }
}
