/*
 * Pair of callbacks around one handled action; UI work done in them should be posted to the main
 * thread.
 */
package com.bravovio.action;

import android.content.Context;
import android.os.Bundle;

/**
 * Told when a handled action starts and when it has finished; may be called off the main thread.
 */
public interface ActionListener {
    void onActionStart(Context context, Bundle bundle);

    void onActionFinish(Context context, Bundle bundle);
}
