/*
 * Shows one caller-supplied view centred in a transparent FrameLayout inside a dialog whose window
 * wraps its content.
 */
package com.sysato.comic.layouts.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mangadaily.comic.R;

public class ContentDialog extends Dialog {

    private Context context;
    private FrameLayout container;

    public ContentDialog(Context context) {
        super(context, R.style.KanKanDialog);
        this.context = context;
        container = new FrameLayout(context);
        container.setBackgroundColor(Color.TRANSPARENT);
        setContentView(container);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Wrapping the window means the dialog is only as large as the view given to
        // setDialogContent.
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    public final void setDialogContent(View view) {
        // Earlier content is removed first, so the dialog holds at most one view and a second call
        // swaps it out.
        container.removeAllViews();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        container.addView(view, params);
    }
}
