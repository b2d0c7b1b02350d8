/*
 * A frame that holds a single LightLoadingView; the one-argument constructor delegates to the
 * two-argument one, so code and XML inflation build the same child.
 */
package com.sysato.comic.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * Takes whatever size its layout params give it and shows the loading animation in its centre.
 */
public class LoadingView extends FrameLayout {

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The (Context) constructor of LightLoadingView is the one that reads the frame size.
        LightLoadingView lightLoadingView = new LightLoadingView(context);
        // The child wraps its own size, and CENTER gravity keeps it in the middle however large
        // the frame is.
        addView(lightLoadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
