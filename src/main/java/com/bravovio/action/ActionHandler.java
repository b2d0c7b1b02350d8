/*
 * Contract for handling the action a Uri names, with a listener to report progress and a bundle of
 * extra arguments.
 */
package com.bravovio.action;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Handles the action a Uri names; returns true when it took the Uri.
 */
public interface ActionHandler {
    boolean handleAction(Context context, Uri uri, ActionListener listener, Bundle bundle);
}
