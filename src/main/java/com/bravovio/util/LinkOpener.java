/*
 * Sends an ACTION_VIEW intent for a URL from the given Activity with two extras, and catches the
 * case where no installed app can open it.
 */
package com.bravovio.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class LinkOpener {
    /**
     * Opens url with the app that handles it (browser, market ...). target names where the link was
     * meant to open and title its page title; both go along as extras "target" and "title".
     */
    public static void open(Activity activity, String url, String target, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra("target", target);
        intent.putExtra("title", title);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing handler only logs a warning, so the caller sees no error and nothing
            // opens.
            Log.w("LinkOpener", "no app for " + url, e);
        }
    }
}
