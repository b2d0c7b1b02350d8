/*
 * Serves as the common base for this package's RecyclerView view holders, adding nothing to
 * ViewHolder.
 */
package com.sysato.comic.layouts.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseHolder extends RecyclerView.ViewHolder {

    public BaseHolder(View itemView) {
        super(itemView);
    }
}
