/*
 * Adds a toolbar on top of the dock-bar screen by passing a title-bar layout up to MainActivity,
 * which nests it inside its shared frame. The caller's content then goes into custom_content_view.
 * The toolbar title is taken from a string resource if one was set, otherwise from titleText.
 */
package com.sysato.comic.apps;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mangadaily.comic.R;

public class TitleBarActivity extends MainActivity {

    protected Toolbar toolbar;
    private FrameLayout customContent;
    private int titleResId;
    private String titleText;

    private void initToolbar() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.black_text_color));
        // A resource id above 0 wins; otherwise non-empty titleText is used; otherwise no title is
        // set.
        if (titleResId > 0) {
            toolbar.setTitle(buildSpannable(getResources().getString(titleResId)));
        } else {
            if (!TextUtils.isEmpty(titleText)) {
                toolbar.setTitle(buildSpannable(titleText));
            }
        }
        setSupportActionBar(toolbar);
    }

    private void initCustomContent() {
        customContent = (FrameLayout)findViewById(R.id.custom_content_view);
    }

    /**
     * Must be called before setContentView, because initToolbar reads it only while the content
     * view is being built.
     */
    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The toolbar's up arrow goes back and the event counts as handled.
        if (item.getItemId() == android.R.id.home) {
            goBack();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Only after this call has placed the title-bar layout in the view tree can initToolbar
        // and initCustomContent find their views.
        super.setContentView(R.layout.activity_title_bar_view);
        initToolbar();
        initCustomContent();
        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(layoutResID, customContent, true);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(R.layout.activity_title_bar_view);
        initToolbar();
        initCustomContent();
        customContent.addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(R.layout.activity_title_bar_view);
        initToolbar();
        initCustomContent();
        customContent.addView(view, params);
    }
}
