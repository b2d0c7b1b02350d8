/*
 * Turns the button presses of the rationale dialog into either a real permission request or a
 * denial callback. The host is the activity, or for the compat fragment its parent fragment when
 * there is one, and that host is what EasyPermissions.requestPermissions receives. On the positive
 * button each requested permission also gets the preference value 2 written through UserPrefs. Any
 * other button reports every permission in the params as denied.
 */
package com.sysato.comic.easypermissions;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;

import com.sysato.comic.logics.UserPrefs;

import java.util.Arrays;

/**
 * Handles the buttons of the permission rationale dialog.
 */
class RationaleDialogClickListener implements DialogInterface.OnClickListener {

    private Object mHost;

    private RationaleParams mParams;

    private PermissionHelper.PermissionCallbacks mCallbacks;

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    RationaleDialogClickListener(PermissionDialogFragment dialogFragment,
                                 RationaleParams params,
                                 PermissionHelper.PermissionCallbacks callbacks) {
        mHost = dialogFragment.getActivity();
        mParams = params;
        mCallbacks = callbacks;
    }

    RationaleDialogClickListener(PermissionDialogFragmentCompat dialogFragmentCompat,
                                 RationaleParams params,
                                 PermissionHelper.PermissionCallbacks callbacks) {
        // A parent fragment is preferred, so the request is made for the fragment that hosts the
        // dialog rather than for its activity.
        if (dialogFragmentCompat.getParentFragment() != null) {
            mHost = dialogFragmentCompat.getParentFragment();
        } else {
            mHost = dialogFragmentCompat.getActivity();
        }
        mParams = params;
        mCallbacks = callbacks;
    }

    /**
     * With no callbacks nothing is reported; otherwise the full permission array goes out with the
     * request code.
     */
    private void notifyDenied() {
        if (mCallbacks != null) {
            mCallbacks.onPermissionsDenied(mParams.requestCode, Arrays.asList(mParams.permissions));
        }
    }

    // 点击允许使用权限，会弹出系统提示框让用户权衡
    @Override
    public void onClick(DialogInterface dialog, final int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            EasyPermissions.requestPermissions(mHost, mParams.permissions, mParams.requestCode);
            for (final String perm : mParams.permissions) {
                Context context = null;
                // An activity host gives its application context, and a fragment host gives its
                // own context, which is null while detached, so the write below is skipped in that
                // case.
                if (mHost instanceof Context) {
                    context = ((Context) mHost).getApplicationContext();
                } else {
                    context = ((Fragment) mHost).getContext();
                }
                // The preference is written only when it is not already 2.
                if (context != null && UserPrefs.getIntPreference(context, perm) != 2) {
                    UserPrefs.setIntPreference(context, perm, 2);
                }

            }
        } else {
            // The negative button, or any other value of which, counts as a denial.
            notifyDenied();
        }
    }
}
