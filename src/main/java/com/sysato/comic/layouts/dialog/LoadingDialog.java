/*
 * Shows a LoadingView sized to the full display as the content of a dialog whose window wraps that
 * view.
 */
package com.sysato.comic.layouts.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.LoadingView;

public class LoadingDialog extends Dialog {

    private int screenWidth;
    private int screenHeight;

    private LoadingView loadingView;

    public LoadingDialog(Context context) {
        super(context, R.style.KanKanDialog);
        measureScreen(context);
        loadingView = new LoadingView(context);
        // The view gets the display size read once at construction in measureScreen; later changes
        // such as rotation are not read again here.
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
        setContentView(loadingView);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    private void measureScreen(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics fills the given DisplayMetrics with the default display's pixel size.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }
}
