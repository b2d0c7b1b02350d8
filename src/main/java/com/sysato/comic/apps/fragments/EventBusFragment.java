/*
 * Gives each fragment its own EventBus, created on first attach and kept across re-attachment. The
 * fragment is registered on attach and unregistered on detach.
 */
package com.sysato.comic.apps.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;

import org.greenrobot.eventbus.EventBus;

public class EventBusFragment extends Fragment {

    protected EventBus eventBus;

    private void registerEventBus() {
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        // Greenrobot's register throws for a class without any @Subscribe method, so subclasses
        // need at least one.
        eventBus.register(this);
    }

    private void unregisterEventBus() {
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        registerEventBus();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        unregisterEventBus();
    }
}
