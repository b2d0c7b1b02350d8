/*
 * Dispatches on the host's runtime type. Anything that is an Activity, a FragmentActivity
 * included, takes the Activity path for the context, the request and the rationale check, and
 * anything else is cast to a support Fragment. Only the rationale dialog tells a FragmentActivity
 * from a plain Activity, since only the former has a support fragment manager.
 */
package com.sysato.comic.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * What EasyPermissions does for each kind of host: a support FragmentActivity, a support Fragment, or a plain
 * Activity.
 */
public class PermissionHelper {

    /**
     * What a host implements to hear the outcome of a request. The host's implementation of
     * EasyPermissions.PermissionCallbacks is one of these.
     */
    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * One tag is used for both dialog classes.
     */
    private static final String DIALOG_TAG = "RationaleDialogFragmentCompat";

    static Context getContext(Object host) {
        if (host instanceof Activity) {
            return (Activity) host;
        }
        // Any other host type throws ClassCastException here, and a fragment that is not attached
        // gives null.
        return ((Fragment) host).getContext();
    }

    /**
     * The fragment path asks through the fragment, so the fragment's own
     * onRequestPermissionsResult receives the answer.
     */
    static void directRequestPermissions(Object host, String[] perms, int requestCode) {
        if (host instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) host, perms, requestCode);
        } else {
            ((Fragment) host).requestPermissions(perms, requestCode);
        }
    }

    static boolean shouldShowRationale(Object host, String perm) {
        if (host instanceof Activity) {
            return ActivityCompat.shouldShowRequestPermissionRationale((Activity) host, perm);
        }
        return ((Fragment) host).shouldShowRequestPermissionRationale(perm);
    }

    static void showRationaleDialog(Object host, String rationale, int positiveButton, int negativeButton,
                                    int requestCode, String[] perms) {
        if (host instanceof FragmentActivity || host instanceof Fragment) {
            // A fragment shows the dialog in its child manager, so the dialog belongs to that
            // fragment; a FragmentActivity uses its support manager.
            FragmentManager manager = host instanceof Fragment ? ((Fragment) host).getChildFragmentManager()
                    : ((FragmentActivity) host).getSupportFragmentManager();
            PermissionDialogFragmentCompat.newInstance(positiveButton, negativeButton, rationale, requestCode, perms)
                    .show(manager, DIALOG_TAG);
        } else {
            // A plain Activity gets the framework dialog class, shown in its framework fragment
            // manager.
            PermissionDialogFragment.newInstance(positiveButton, negativeButton, rationale, requestCode, perms)
                    .show(((Activity) host).getFragmentManager(), DIALOG_TAG);
        }
    }
}
