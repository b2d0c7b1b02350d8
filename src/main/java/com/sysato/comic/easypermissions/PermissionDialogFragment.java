/*
 * Two-button rationale dialog for permission requests, built on the platform DialogFragment.
 * newInstance packs the button labels, message, theme and permissions into the arguments bundle
 * through RationaleParams. onAttach picks the PermissionCallbacks receiver from the parent
 * fragment or the host context, and onCreateDialog rebuilds RationaleParams from the arguments and
 * wires the click listener to that receiver. onDetach clears the receiver.
 */
package com.sysato.comic.easypermissions;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.StringRes;

@RequiresApi(Build.VERSION_CODES.HONEYCOMB)
public class PermissionDialogFragment extends DialogFragment {

    private PermissionHelper.PermissionCallbacks callbacks;
    private RationaleParams params;
    private RationaleDialogClickListener presenter;

    /**
     * Stores the settings only in the arguments bundle, not in fields, so that onCreateDialog can
     * read them back after the framework recreates the fragment.
     */
    static PermissionDialogFragment newInstance(@StringRes int positiveButton, @StringRes int negativeButton, @NonNull String rationaleMsg, int theme,
                                                @NonNull String[] permissions) {

        PermissionDialogFragment dialogFragment = new PermissionDialogFragment();

        Bundle args = new RationaleParams(positiveButton, negativeButton, rationaleMsg, theme, permissions)
                .toBundle();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    @SuppressLint("NewApi")
    public void onAttach(Context context) {
        super.onAttach(context);
        //noinspection ConstantConditions,ConstantConditions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && getParentFragment() != null && getParentFragment() instanceof PermissionHelper.PermissionCallbacks) {
            callbacks = (PermissionHelper.PermissionCallbacks) getParentFragment();
        } else if (context instanceof PermissionHelper.PermissionCallbacks) {
            callbacks = (PermissionHelper.PermissionCallbacks) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog cannot be dismissed by back or an outside touch, so it closes only through a
        // button handled by RationaleDialogClickListener.
        setCancelable(false);
        params = new RationaleParams(getArguments());
        presenter = new RationaleDialogClickListener(this, params, callbacks);
        return params.createDialog(getActivity(), presenter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the fragment does not keep a detached activity or parent
        // reachable.
        callbacks = null;
    }
}
