/*
 * Wraps a subclass layout inside a shared title-bar layout. Each setContentView overload first
 * inflates activity_title_bar_view and makes its toolbar the support action bar. It then looks up
 * the container views, puts the caller's layout or view into customContentView, and calls the
 * setupToolbar hook. The title comes from titleResId or titleText, which are read only while the
 * toolbar is being set up, so they must be set before setContentView. The default hook shows the
 * back icon, and onOptionsItemSelected sends that home item to goBack.
 */
package com.sysato.comic.activity;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mangadaily.comic.R;
import com.sysato.comic.apps.BaseActivity;

public class TitleBarActivity extends BaseActivity {

    private String titleText;

    private int titleResId;

    protected Toolbar toolbar;

    protected View toolbarLine;

    protected FrameLayout customContentView;

    protected FrameLayout titleBarFrameLayout;

    protected View titleActivityLayout;

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarLine = findViewById(R.id.toolbar_line);
        toolbar.setTitleTextColor(getResources().getColor(R.color.black_text_color));
        // A resource id above zero takes precedence over titleText; with neither set, the toolbar
        // keeps its default title.
        if (titleResId > 0) {
            String title = getResources().getString(titleResId);
            toolbar.setTitle(buildSpannable(title));
        } else if (!TextUtils.isEmpty(titleText)) {
            toolbar.setTitle(buildSpannable(titleText));
        }
        setSupportActionBar(toolbar);
    }


    private void initContentViews() {
        customContentView = (FrameLayout) findViewById(R.id.custom_content_view);
        titleActivityLayout = findViewById(R.id.title_activity_layout);
        titleBarFrameLayout = (FrameLayout) findViewById(R.id.title_bar_frame_layout);
    }

    public void setTitleRes(int titleResId) {
        this.titleResId = titleResId;
    }

    public void setTitleText(String text) {
        this.titleText = text;
    }

    /**
     * Acts only after setSupportActionBar has run, which initToolbar does, so calling this before
     * setContentView does nothing.
     */
    protected void enableBackNavigation() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_back);
        }
    }

    /**
     * Every setContentView overload calls this last; a subclass that overrides it without calling
     * enableBackNavigation gets no back icon.
     */
    protected void setupToolbar() {
        enableBackNavigation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = true;
        // The toolbar's navigation icon is reported as android.R.id.home and goes to goBack.
        // That id is consumed and returns true.
        if (item.getItemId() == android.R.id.home) {
            goBack();
        } else {
            flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(R.layout.activity_title_bar_view);
        initToolbar();
        initContentViews();
        // attachToRoot true places the subclass layout inside customContentView under the toolbar;
        // initContentViews must run first or the container is null.
        LayoutInflater.from(this).inflate(layoutResID, customContentView, true);
        setupToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(R.layout.activity_title_bar_view);
        initToolbar();
        initContentViews();
        customContentView.addView(view);
        setupToolbar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(R.layout.activity_title_bar_view);
        initToolbar();
        initContentViews();
        customContentView.addView(view, params);
        setupToolbar();
    }

}
