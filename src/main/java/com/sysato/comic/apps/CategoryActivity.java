/*
 * Shows comic categories on two levels: a channel strip in CategoryTitleBar and, for the chosen
 * channel, a TabLayout of sub-tags, each backed by a CategoryFragment page. Every start calls
 * handleBack, which shows the loading view and takes the cached channel list. setChannels then
 * calls loadSubTags, which either shows sub-tags returned at once or waits for a
 * ChannelSubTagResult event. Event-bus handlers fill in late results, cache sub-tags and switch to
 * the error view on failures. The chosen channel position and sub-tag id come from UserPrefs,
 * optionally overwritten by intent extras, and are saved back in onPause.
 */
package com.sysato.comic.apps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.apps.fragments.category.CategoryFragment;
import com.sysato.comic.constants.RequestCodes;
import com.sysato.comic.layouts.LoadingView;
import com.sysato.comic.layouts.category.CategoryTitleBar;
import com.sysato.comic.logics.CacheManager;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.channel.ChannelSubTagResult;
import com.sysato.comic.models.channel.ChannelTabResult;
import com.bravovio.web.RequestError;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CategoryActivity extends MainActivity {

    private CategoryTitleBar titleBar;

    private TabLayout tabLayout;

    private ViewPager viewPager;

    private CategoryPagerAdapter pagerAdapter;

    private LoadingView loadingView;

    private View errorView;

    private ChannelTabResult.ChannelItem[] channelItems;

    /**
     * Index into channelItems, not a channel id; getSelectedChannelId clamps it into range.
     */
    private int selectedPosition = 0;

    /**
     * Id of the sub-tag on screen; it is saved to UserPrefs in onPause and recorded for tracking
     * on page changes.
     */
    private int currentTagId = 0;

    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            updateTabTypeface(tab, true);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            updateTabTypeface(tab, false);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    private void initViews() {
        titleBar = (CategoryTitleBar) findViewById(R.id.category_title_bar);
        titleBar.setSearchClickListener(searchClickListener);
        titleBar.setItemCLickListener(titleBarItemListener);

        tabLayout = (TabLayout) findViewById(R.id.channel_sub_tab);

        viewPager = (ViewPager) findViewById(R.id.category_view_pager);

        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        loadingView = (LoadingView) findViewById(R.id.category_loading_view);
        errorView = findViewById(R.id.category_loading_error_view);
        errorView.setOnClickListener(retryClickListener);

    }

    /**
     * showLoading, showError and showContent each make exactly one of these visible: the loading
     * view, the error view, or the tab-and-pager pair.
     */
    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
    }

    private void showError() {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
    }

    private void showContent() {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * Extras overwrite the stored category preferences before onCreate reads them back, so a
     * launch with extras opens that channel index and sub-tag. Both must be decimal integer
     * strings for Integer.parseInt; an empty or missing extra leaves the stored value.
     */
    private void handleIntentParams() {
        Intent intent = getIntent();
        if (intent != null) {
            String firstParamString = intent.getStringExtra("intent_extra_first_param");
            if (!TextUtils.isEmpty(firstParamString)) {
                UserPrefs.setCategoryContentId(getApplication(), Integer.parseInt(firstParamString));
            }

            String secondParamString = intent.getStringExtra("intent_extra_second_param");
            if (!TextUtils.isEmpty(secondParamString)) {
                UserPrefs.setCategorySubId(getApplication(), Integer.parseInt(secondParamString));
            }
        }
    }


    @Override
    protected void onUpdateReceived(Context context, Intent intent) {
        super.onUpdateReceived(context, intent);
        String action = intent.getAction();
        if ("download_update_comic_broadcast".equals(action)
                || "download_delete_comic_broadcast".equals(action)) {
            resetClickCount();
        }
    }

    private void updateTabTypeface(TabLayout.Tab tab, boolean selected) {
        View customView = tab.getCustomView();
        // Tabs built by populateTabs use a bare TextView as their custom view; any other view is
        // left unstyled.
        if (customView != null && customView instanceof TextView) {
            TextView textView = (TextView) customView;
            if (selected) {
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int i) {

        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        // currentTagId follows the page shown and keeps its old value when the position has no
        // item; both ids are then recorded with putTrackInt.
        @Override
        public void onPageSelected(int i) {
            ChannelSubTagResult.ChannelTabItem channelTabItem = pagerAdapter.getTabItem(i);
            if (channelTabItem != null && channelTabItem.id != currentTagId) {
                currentTagId = channelTabItem.id;
            }
            putTrackInt("channel_id", getSelectedChannelId());
            putTrackInt("tag_id", currentTagId);
        }
    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openSearch();
        }
    };

    /**
     * Retrying restarts from the channel list rather than only the sub-tags.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleBack();
        }
    };

    /**
     * setItems must come before findCurrentTabPosition, which searches the adapter's new items;
     * the pager then jumps to that page without smooth scrolling.
     */
    private void showSubTags(ChannelSubTagResult.ChannelTabItem[] channelTabItems) {
        showContent();
        pagerAdapter.setItems(channelTabItems);
        int tabFirstPos = findCurrentTabPosition();
        populateTabs(channelTabItems, tabFirstPos);
        viewPager.setCurrentItem(tabFirstPos, false);
    }

    private void populateTabs(ChannelSubTagResult.ChannelTabItem[] channelTabItems, int currentItem) {
        if (channelTabItems != null) {
            // Tabs are rebuilt from scratch on every load. Only the tab at currentItem is added as
            // selected, so the bold style from tabSelectedListener lands on it.
            tabLayout.removeAllTabs();
            for (int i = 0; i < channelTabItems.length; i++) {
                ChannelSubTagResult.ChannelTabItem channelTabItem = channelTabItems[i];
                TextView textView = new TextView(this);
                textView.setGravity(Gravity.CENTER);
                // getDimension returns pixels, hence COMPLEX_UNIT_PX; the int cast drops
                // fractions, so 14.6px becomes 14.
                int textSize = (int) getResources().getDimension(R.dimen.text_14_size);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                textView.setTextColor(getResources().getColorStateList(R.color.tab_view_text_color));
                textView.setText(channelTabItem.name);
                if (i == currentItem) {
                    tabLayout.addTab(tabLayout.newTab().setCustomView(textView), true);
                } else {
                    tabLayout.addTab(tabLayout.newTab().setCustomView(textView), false);
                }
            }
        }
    }

    private void setChannels(ChannelTabResult.ChannelItem[] channelItems) {
        this.channelItems = channelItems;
        // The title bar gets the position before the channel data, and sub-tags are then loaded
        // for the channel at that position.
        titleBar.setDefaultSelectedPosition(selectedPosition);
        titleBar.setTabData(this.channelItems);
        loadSubTags();
    }

    private CategoryTitleBar.TabSelectListener titleBarItemListener = new CategoryTitleBar.TabSelectListener() {
        @Override
        public void onTabSelected(int i) {
            selectedPosition = i;
            loadSubTags();
        }
    };

    /**
     * If ComicApi returns a cached channel list at once, it is applied immediately; otherwise the
     * screen stays loading until getChannelTags or onRequestError handles an event.
     */
    private void handleBack() {
        showLoading();
        ChannelTabResult channelTabResult = ComicApi.getCachedChannelList(eventBus);
        if (channelTabResult != null && channelTabResult.items != null) {
            setChannels(channelTabResult.items);
        }
    }

    private void loadSubTags() {
        showLoading();
        // A non-empty array is shown at once; null or empty leaves the loading view until
        // getChannelSubTags or onRequestError responds.
        ChannelSubTagResult.ChannelTabItem[] channelTabItems = ComicApi.loadChannelTabs(this, getSelectedChannelId(), eventBus);
        if (channelTabItems != null && channelTabItems.length > 0) {
            showSubTags(channelTabItems);
        }
    }

    /**
     * Writes the clamped index back: with 5 channels, a stored 7 becomes 4 and -2 becomes 0. With
     * no channels, it returns 0 and leaves the index untouched.
     */
    private int getSelectedChannelId() {
        if (channelItems != null && channelItems.length > 0) {
            if (selectedPosition < 0) {
                selectedPosition = 0;
            } else if (selectedPosition >= channelItems.length) {
                selectedPosition = channelItems.length - 1;
            }
            return channelItems[selectedPosition].id;
        }
        return 0;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getChannelSubTags(ChannelSubTagResult channelSubTagResult) {
        if (channelSubTagResult != null && channelSubTagResult.items != null
                && channelSubTagResult.extras != null) {
            int channelId = channelSubTagResult.extras.getInt("channel_id");
            // Results for a channel other than the one now selected are dropped, so a late reply
            // after switching channels cannot replace the current tabs.
            if (getSelectedChannelId() == channelId) {
                CacheManager.saveChannelTabs(this, getSelectedChannelId(), channelSubTagResult.items);
                showSubTags(channelSubTagResult.items);
            }
        } else {
            showError();
        }
    }

    private int findCurrentTabPosition() {
        if (pagerAdapter != null) {
            // The local currentTagId holds the saved sub-tag, and the field is set only on a
            // match; with no match, this returns page 0 and the field keeps its old value.
            int currentTagId = UserPrefs.getCategorySubId(this);
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                ChannelSubTagResult.ChannelTabItem channelTabItems = pagerAdapter.getTabItem(i);
                if (channelTabItems.id == currentTagId) {
                    this.currentTagId = currentTagId;
                    return i;
                }
            }
        }
        return 0;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getChannelTags(ChannelTabResult channelTabResult) {
        if (channelTabResult != null && channelTabResult.items != null) {
            setChannels(channelTabResult.items);
        } else {
            showError();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError requestError) {
        // A channel-list failure shows the error only if no channels were ever set. A sub-tag
        // failure falls back to ComicApi.getChannelTabs for the selected channel and shows the
        // error only if that returns nothing.
        if (requestError.requestType == RequestCodes.CACHE_CHANNEL_ERROR && channelItems == null) {
            showError();
        }
        if (requestError.requestType == RequestCodes.CACHE_CHANNEL_TAES_ERROR) {
            ChannelSubTagResult.ChannelTabItem[] channelTabItems = ComicApi.getChannelTabs(this, getSelectedChannelId());
            if (channelTabItems != null && channelTabItems.length > 0) {
                showSubTags(channelTabItems);
            } else {
                showError();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerEventBus();
        setContentView(R.layout.activity_category_view);
        bindImage(1, guideView, imageRecycleListener);
        highlightDock(1);

        // Intent values are written first so the prefs read on the next line include them.
        handleIntentParams();
        selectedPosition = UserPrefs.getCategoryContentId(getApplication());

        initViews();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resetClickCount();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both choices are persisted here and read back by onCreate and findCurrentTabPosition.
        UserPrefs.setCategoryContentId(getApplication(), selectedPosition);
        UserPrefs.setCategorySubId(this, currentTagId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handleBack();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerEventBus at the start of onCreate.
        unregisterEventBus();
    }

    private class CategoryPagerAdapter extends FragmentStatePagerAdapter {
        private ChannelSubTagResult.ChannelTabItem[] channelTabItems;

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged in setItems discard every existing page, so
         * pages for the previous channel's tags are rebuilt for the new ones.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page's fragment receives the sub-tag id at its position; the pager asks only
            // for positions below getCount.
            return CategoryFragment.newInstance(channelTabItems[position].id);
        }

        public void setItems(ChannelSubTagResult.ChannelTabItem[] channelTabItems) {
            this.channelTabItems = channelTabItems;
            notifyDataSetChanged();
        }

        public ChannelSubTagResult.ChannelTabItem getTabItem(int position) {
            if (channelTabItems != null && position >= 0 && position < channelTabItems.length) {
                return channelTabItems[position];
            }
            return null;
        }


        @Override
        public int getCount() {
            return channelTabItems == null ? 0 : channelTabItems.length;
        }
    }

}
