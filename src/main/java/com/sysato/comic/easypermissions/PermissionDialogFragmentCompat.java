/*
 * Support-library twin of the platform rationale dialog, built on AppCompatDialogFragment.
 * newInstance stores the dialog settings as arguments through RationaleParams. onAttach picks the
 * PermissionCallbacks receiver from the parent fragment, falling back to the host context.
 * onCreateDialog restores the settings and builds the dialog with a click listener bound to that
 * receiver, and onDetach forgets the receiver.
 */
package com.sysato.comic.easypermissions;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatDialogFragment;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class PermissionDialogFragmentCompat extends AppCompatDialogFragment {

    private PermissionHelper.PermissionCallbacks callbacks;
    private RationaleParams params;
    private RationaleDialogClickListener presenter;

    static PermissionDialogFragmentCompat newInstance(@StringRes int positiveButton, @StringRes int negativeButton, @NonNull String rationaleMsg, int theme,
                                                      @NonNull String[] permissions) {

        PermissionDialogFragmentCompat dialogFragment = new PermissionDialogFragmentCompat();

        Bundle args = new RationaleParams(positiveButton, negativeButton, rationaleMsg, theme, permissions)
                .toBundle();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //noinspection ConstantConditions
        if (getParentFragment() != null && getParentFragment() instanceof PermissionHelper.PermissionCallbacks) {
            callbacks = (PermissionHelper.PermissionCallbacks) getParentFragment();
        } else if (context instanceof PermissionHelper.PermissionCallbacks) {
            callbacks = (PermissionHelper.PermissionCallbacks) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Non-cancelable, so a button press is the only way out and the listener always gets to
        // report a choice.
        setCancelable(false);
        params = new RationaleParams(getArguments());
        presenter = new RationaleDialogClickListener(this, params, callbacks);
        // Uses getContext() where the platform variant uses getActivity(), since the support
        // fragment exposes its host context directly.
        return params.createDialog(getContext(), presenter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }
}
