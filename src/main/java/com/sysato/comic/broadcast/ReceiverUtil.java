/*
 * Thin helpers that register a broadcast receiver for several actions at once and unregister one
 * without failing when it was never registered.
 */
package com.sysato.comic.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public class ReceiverUtil {

    /**
     * unregisterReceiver throws IllegalArgumentException for an unknown receiver, and only that
     * exception is absorbed here.
     */
    public static void unregisterQuietly(Context context, BroadcastReceiver broadcastReceiver) {
        try {
            context.unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            // This is to prevent "Receiver not registered" error.
        }
    }

    public static void registerActions(Context context, BroadcastReceiver broadcastReceiver, String... actions) {
        IntentFilter filter = new IntentFilter();

        // A null varargs array registers nothing. An empty array still registers a filter that has
        // no actions.
        if (actions != null) {
            for (String action : actions) {
                filter.addAction(action);
            }

            context.registerReceiver(broadcastReceiver, filter);
        }
    }
}
