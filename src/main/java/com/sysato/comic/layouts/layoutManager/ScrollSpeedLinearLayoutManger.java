/*
 * Adds nothing to LinearLayoutManager: its one constructor gives the default vertical,
 * non-reversed layout.
 */
package com.sysato.comic.layouts.layoutManager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical linear layout manager of the home list.
 */
public class ScrollSpeedLinearLayoutManger extends LinearLayoutManager {

    public ScrollSpeedLinearLayoutManger(Context context) {
        super(context);
    }
}
