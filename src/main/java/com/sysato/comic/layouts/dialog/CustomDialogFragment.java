/*
 * Wraps a view built by the caller in a dialog fragment: the caller creates it with newInstance,
 * then sets the content view and the optional width and background flags. onCreateDialog puts the
 * view into a ContentDialog, while onCreate drops any instance whose view is missing. Cancelling
 * reports the fragment's tag to dismissListener when one is set. onCreateView can pin the window
 * to fixed coordinates passed in the arguments.
 */
package com.sysato.comic.layouts.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.mangadaily.comic.R;
import com.sysato.comic.listener.StringListener;

/**
 * 自定义的Dialog。
 */
public class CustomDialogFragment extends DialogFragment {
    private boolean fullWidth = false;
    private boolean whiteBackground = true;

    /**
     * Held only in this field and not in the arguments bundle, which is why an instance restored
     * by the system arrives without it.
     */
    private View contentView;
    private StringListener dismissListener;

    public void setContentView(View v) {
        contentView = v;
    }

    public void setWhiteBackground(boolean white) {
        whiteBackground = white;
    }

    /**
     * Starts with an empty bundle, so the position keys read in onCreateView are absent unless a
     * caller adds them, and the window keeps its default placement.
     */
    public static CustomDialogFragment newInstance() {
        final Bundle args = new Bundle();
        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setFullWidth(boolean full) {
        fullWidth = full;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(dismissListener != null)
            dismissListener.onResult(getTag());
    }

    /**
     * Attached to the ContentDialog so that a cancel on the dialog itself, including an outside
     * touch, also reports the tag.
     */
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if(dismissListener != null) {
                dismissListener.onResult(getTag());
            }
        }
    };

    /**
     * A fragment that the system restores after the activity was recreated (for example on
     * rotation) has lost its content view, so it closes instead of showing an empty dialog.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (contentView == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    /**
     * The content view must be set before the dialog is created. With one, a ContentDialog is
     * built that also cancels on an outside touch. A fragment without one has already turned its
     * dialog off in onCreate, so the default dialog below is not reached.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(contentView != null) {
            if(whiteBackground) {
                // The white background is applied to the content view itself, so it is set again
                // each time a dialog is built from that view.
                contentView.setBackgroundResource(R.color.white);
            }
            ContentDialog dialog = new ContentDialog(getActivity());
            dialog.setOnCancelListener(cancelListener);
            dialog.setDialogContent(contentView);
            dialog.setCanceledOnTouchOutside(true);
            // Widening changes the window only when it exists; the height stays wrap-content.
            if(fullWidth) {
                if(dialog.getWindow() != null) {
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
            return dialog;
        } else {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            return dialog;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if(args != null) {
            int dialog_tag = args.getInt("self_dialog_tag", -1);
            int dialog_show_y = args.getInt("self_dialog_show_y", -1);
            int dialog_show_x = args.getInt("self_dialog_show_x", -1);
            // Custom positioning applies only when the tag is 100 and y is not 0. If the y key is
            // missing, it defaults to -1, which still passes this check. The window is then
            // anchored at its top-left corner to the given x and y.
            if (dialog_tag == 100 && 0 != dialog_show_y) {
                Window window = getDialog().getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.x = dialog_show_x;
                params.y = dialog_show_y;
                window.setAttributes(params);
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
