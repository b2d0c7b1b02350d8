/*
 * Subclasses RecyclerView without adding behavior; the three constructors pass their arguments to
 * RecyclerView's matching ones, so the view can be built in code or inflated from XML.
 */
package com.sysato.comic.layouts.read;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The reader's list of pages.
 */
public class ReadRecyclerView extends RecyclerView {

    public ReadRecyclerView(Context context) {
        super(context);
    }

    public ReadRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
