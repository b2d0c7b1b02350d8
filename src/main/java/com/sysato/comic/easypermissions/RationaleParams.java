/*
 * Holds the settings for a permission rationale dialog, carries them through a Bundle and builds
 * the dialog from them. toBundle and the Bundle constructor use the same five keys, so params
 * written by one are read back by the other. The two button values are string resource ids, which
 * are resolved only when createDialog builds the dialog.
 */
package com.sysato.comic.easypermissions;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

class RationaleParams {

    /**
     * Positive button text.
     */
    int positiveButton;

    /**
     * Negative button text.
     */
    int negativeButton;

    /**
     * Rationale message.
     */
    String rationaleMessage;

    /**
     * Request code for permission.
     */
    int requestCode;

    /**
     * Requested permissions.
     */
    String[] permissions;

    RationaleParams(@StringRes int positiveButton,
                    @StringRes int negativeButton,
                    @NonNull String rationaleMessage,
                    int requestCode,
                    @NonNull String[] permissions) {
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.rationaleMessage = rationaleMessage;
        this.requestCode = requestCode;
        this.permissions = permissions;
    }

    /**
     * Missing keys read back through Bundle defaults: 0 for the ints and null for the message and
     * permissions. The key for the message is "rationaleMsg", which must match toBundle.
     */
    RationaleParams(Bundle savedInstanceState) {
        this.positiveButton = savedInstanceState.getInt("positiveButton");
        this.negativeButton = savedInstanceState.getInt("negativeButton");
        this.rationaleMessage = savedInstanceState.getString("rationaleMsg");
        this.requestCode = savedInstanceState.getInt("requestCode");
        this.permissions = savedInstanceState.getStringArray("permissions");
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("positiveButton", positiveButton);
        bundle.putInt("negativeButton", negativeButton);
        bundle.putString("rationaleMsg", rationaleMessage);
        bundle.putInt("requestCode", requestCode);
        bundle.putStringArray("permissions", permissions);
        return bundle;
    }

    /**
     * The dialog is not cancelable, so back presses and outside taps do not dismiss it and the
     * user has to pick a button. Both buttons share one listener, which tells them apart by the
     * which value it receives.
     */
    AlertDialog createDialog(Context context, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setCancelable(false)
                .setPositiveButton(positiveButton, listener)
                .setNegativeButton(negativeButton, listener)
                .setMessage(rationaleMessage)
                .create();
    }
}
