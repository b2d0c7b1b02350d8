/*
 * Forwards a Uri to RouteManager.dispatch with the callback as the listener and no Bundle, and
 * returns whether any handler took it.
 */
package com.bravovio.router;

import android.content.Context;
import android.net.Uri;

import com.bravovio.route.RouteManager;

/**
 * Opens a Uri through the handlers registered with RouteManager.
 */
public class Router {
    public static boolean open(Context context, RouterCallback callback, Uri uri) {
        return RouteManager.dispatch(context, uri, callback, null);
    }
}
