/*
 * Handlers are added once to one shared static list. dispatch walks that list in registration
 * order, asks each handler to take the Uri, and stops at the first one that accepts it.
 */
package com.bravovio.route;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.bravovio.action.ActionHandler;
import com.bravovio.action.ActionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the registered ActionHandlers and hands a Uri to them in the order registered.
 */
public class RouteManager {
    /**
     * CopyOnWriteArrayList lets dispatch iterate over a snapshot while another thread registers,
     * with no ConcurrentModificationException.
     */
    private static final List<ActionHandler> handlers = new CopyOnWriteArrayList<>();

    public static void register(ActionHandler handler) {
        // contains compares with equals, so a handler registered twice is still asked only once
        // per dispatch.
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    /**
     * Returns true when a handler took the Uri; the first that does ends the search.
     */
    public static boolean dispatch(Context context, Uri uri, ActionListener listener, Bundle bundle) {
        for (ActionHandler handler : handlers) {
            if (handler.handleAction(context, uri, listener, bundle)) {
                return true;
            }
        }
        // An empty list, or no handler accepting the Uri, gives false.
        return false;
    }
}
