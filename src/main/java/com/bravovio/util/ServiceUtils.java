/*
 * Two helpers for services: one writes a debug line with the service's class name, the other
 * starts a service and catches any RuntimeException the system throws, such as SecurityException
 * or IllegalStateException, logging it as a warning.
 */
package com.bravovio.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServiceUtils {
    private static final String TAG = "ServiceUtils";

    /**
     * Called from a service's onCreate; notes that the service runs.
     */
    public static void onServiceCreated(Service service) {
        Log.d(TAG, service.getClass().getSimpleName() + " created");
    }

    /**
     * Starts a service; a start the system refuses is logged, not thrown.
     */
    public static void startService(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot start " + intent, e);
        }
    }
}
