/*
 * Entry point for runtime permissions across the three host kinds, with PermissionHelper making
 * the host-specific calls. A request goes through requestPermissions(host, rationale, ...), which
 * chooses between the dialog and a direct request. The system later calls the host's
 * onRequestPermissionsResult, which should hand its arrays here with itself as a receiver so the
 * results are split into granted and denied lists. The permanently-denied checks are meant for
 * that denied list.
 */
package com.sysato.comic.easypermissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.sysato.comic.logics.UserPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions. When the system says a rationale should be shown, a dialog explains the request
 * first (its positive button asks and records 2 for each permission); otherwise the system is asked at once and
 * 1 is recorded for each permission (UserPrefs int preference under the permission's name). The outcome reaches
 * the host's PermissionCallbacks through onRequestPermissionsResult.
 */
public class EasyPermissions {

    /**
     * Hosts implement this one; receivers are matched on the PermissionHelper interface it
     * extends.
     */
    public interface PermissionCallbacks extends PermissionHelper.PermissionCallbacks {
    }

    public static boolean hasPermissions(Context context, String... perms) {
        // Stops at the first permission not granted; with no permissions it returns true.
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * host is a FragmentActivity, a support Fragment or an Activity.
     */
    public static void requestPermissions(Object host, String rationale, int requestCode, String... perms) {
        boolean showRationale = false;
        for (String perm : perms) {
            // One permission that needs a rationale is enough to show the dialog for all of them;
            // once the flag is true, || skips the remaining checks.
            showRationale = showRationale || PermissionHelper.shouldShowRationale(host, perm);
        }

        if (showRationale) {
            PermissionHelper.showRationaleDialog(host, rationale, android.R.string.ok, android.R.string.cancel, requestCode, perms);
        } else {
            Context context = PermissionHelper.getContext(host);
            // A fragment without a context skips the recording but is still asked.
            if (context != null) {
                for (String perm : perms) {
                    UserPrefs.setIntPreference(context, perm, 1);
                }
            }
            requestPermissions(host, perms, requestCode);
        }
    }

    /**
     * Asks the system directly, without a rationale.
     */
    public static void requestPermissions(Object host, String[] perms, int requestCode) {
        PermissionHelper.directRequestPermissions(host, perms, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // grantResults is read by the index of permissions. Example: [CAMERA, STORAGE] with
        // [GRANTED, DENIED] gives onPermissionsGranted([CAMERA]) and then
        // onPermissionsDenied([STORAGE]); empty arrays call nothing.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }

        for (Object receiver : receivers) {
            // Receivers that don't implement the callbacks are skipped, and each matching receiver
            // gets the same two lists.
            if (receiver instanceof PermissionHelper.PermissionCallbacks) {
                PermissionHelper.PermissionCallbacks callbacks = (PermissionHelper.PermissionCallbacks) receiver;
                if (!granted.isEmpty()) {
                    callbacks.onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    callbacks.onPermissionsDenied(requestCode, denied);
                }
            }
        }
    }

    /**
     * A denied permission for which the system no longer shows a rationale was denied with "don't ask again".
     */
    public static boolean permissionPermanentlyDenied(Object host, String perm) {
        // Before the first request the system also shows no rationale, so this returns true then
        // as well; pass only permissions that were denied.
        return !PermissionHelper.shouldShowRationale(host, perm);
    }

    public static boolean somePermissionPermanentlyDenied(Object host, List<String> perms) {
        for (String perm : perms) {
            if (permissionPermanentlyDenied(host, perm)) {
                return true;
            }
        }
        return false;
    }
}
