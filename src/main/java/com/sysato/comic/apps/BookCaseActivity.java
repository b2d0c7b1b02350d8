/*
 * Shows a three-page bookshelf (history, favorites, downloads) in a ViewPager kept in sync with a
 * TabLayout, plus an edit mode for selecting and deleting entries. The bottom function bar's
 * visibility is the edit-mode flag. The toolbar edit item toggles it, and switching pages or
 * pressing back leaves it; each change is forwarded to the current page's BaseListFragment. The
 * select-all and delete buttons act on that fragment, and showDeleteConfirm opens a tagged dialog
 * whose confirm button deletes the selected items. Fragment callbacks update the delete button and
 * show or dismiss dialogs around a deletion.
 */
package com.sysato.comic.apps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.apps.fragments.bookshelf.BaseListFragment;
import com.sysato.comic.apps.fragments.bookshelf.DownloadListFragment;
import com.sysato.comic.apps.fragments.bookshelf.FavoriteFragment;
import com.sysato.comic.apps.fragments.bookshelf.HistoryFragment;
import com.sysato.comic.db.room.favorite.ComicFavoriteRoomDatabase;
import com.sysato.comic.layouts.dialog.MessageDialogView;

public class BookCaseActivity extends TitleBarActivity {
    /**
     * Index of the page whose fragment currentFragment returns; only onPageSelected changes it.
     */
    private int currentTabIndex;

    private TabLayout tabLayout;

    private ViewPager viewPager;

    private BookCasePagerAdapter pagerAdapter;

    //编辑分布框
    private TextView selectAllView;

    private TextView deleteView;

    private RelativeLayout functionBar;

    private MenuItem editMenuItem;

    /**
     * Mirrors hasItems of the current page; while false, the edit menu item does nothing.
     */
    private boolean editEnabled = true;

    /**
     * Dot on the favorites tab. initFavoriteTab assigns it during onCreate, before onStart first
     * calls updateNoticePoint.
     */
    private ImageView noticePointView;

    /**
     * Holds move_down and is played by hideFunctionBar, while hideFunctionBarAnimation holds
     * move_up and is played by showFunctionBar; both are loaded lazily on first use.
     */
    private Animation showFunctionBarAnimation;

    private Animation hideFunctionBarAnimation;


    private View.OnClickListener deleteDialogCancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            removeFragment("delete_all_dialog_tag");
        }
    };

    private View.OnClickListener deleteDialogConfirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The dialog is removed before deleting. updateEditMenu then re-checks hasItems, so
            // emptying the page also leaves edit mode and dims the edit icon.
            removeFragment("delete_all_dialog_tag");
            BaseListFragment listFragment = currentFragment();
            if (listFragment != null) {
                listFragment.deleteSelectedItems();
                updateEditMenu();
            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int i) {

        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            // exitEditMode runs before currentTabIndex changes, so cancelEditMode reaches the
            // fragment of the page being left; the menu is then refreshed for the new page.
            exitEditMode();
            currentTabIndex = i;
            updateEditMenu();
        }
    };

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


    private View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The label itself holds the toggle state. While it reads the all_select string, a
            // click selects every item and relabels it to cancel_all_select; any other label
            // deselects all and switches back.
            String allSelectString = selectAllView.getText().toString();
            if (getResources().getString(R.string.all_select).equals(allSelectString)) {
                selectAllView.setText(R.string.cancel_all_select);
                BaseListFragment listFragment = currentFragment();
                if (listFragment != null) {
                    listFragment.selectAll();
                }
            } else {
                selectAllView.setText(R.string.all_select);
                BaseListFragment listFragment = currentFragment();
                if (listFragment != null) {
                    listFragment.deselectAll();
                }
            }
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseListFragment listFragment = currentFragment();
            if (listFragment != null) {
                // Only asks the fragment to prepare; items are removed later, in
                // deleteDialogConfirmListener, once the dialog from showDeleteConfirm is
                // confirmed.
                listFragment.prepareDelete();
            }

        }
    };

    public void refreshData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleResId(R.string.bookcase);
        setContentView(R.layout.book_case_view);
        highlightDock(2);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        initRecentTab();
        initFavoriteTab();
        initDownloadTab();

        // The two stock listeners mirror tab and page selection in both directions;
        // tabSelectedListener only restyles the tab text.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // Fragments are cached by position inside the adapter, which currentFragment relies on.
        pagerAdapter = new BookCasePagerAdapter(
                getApplicationContext(), getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        functionBar = (RelativeLayout) findViewById(R.id.bookcase_function);
        selectAllView = (TextView) findViewById(R.id.select_all);
        deleteView = (TextView) findViewById(R.id.delete);
        selectAllView.setOnClickListener(selectAllListener);
        deleteView.setOnClickListener(deleteClickListener);

        // The 'type' extra picks the starting page: 0 opens downloads (page 2), 1 opens favorites
        // (page 1), and a missing or other value stays on history (page 0).
        Intent intent = getIntent();
        if (intent != null) {
            int type = intent.getIntExtra("type", -1);
            if (type == 0) {
                viewPager.setCurrentItem(2);
            } else if (type == 1) {
                viewPager.setCurrentItem(1);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rechecked on every start so the dot follows countNew from the favorites database: any
        // positive count shows it, and zero hides it with GONE.
        updateNoticePoint();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens the dialog whose view createDialogView builds for delete_all_dialog_tag.
     */
    public void showDeleteConfirm() {
      showFragmentByTag("delete_all_dialog_tag");
    }

    private void updateNoticePoint(){
        if (ComicFavoriteRoomDatabase.getInstance(this)
                .getFavoriteDao().countNew() > 0) {
            noticePointView.setVisibility(View.VISIBLE);
        } else {
            noticePointView.setVisibility(View.GONE);
        }
    }


    /**
     * editEnabled is updated even before the menu exists. The icon change and the forced exit from
     * edit mode on an empty page need editMenuItem, which onCreateOptionsMenu sets.
     */
    private void updateEditMenu() {
        BaseListFragment listFragment = currentFragment();
        if (listFragment != null) {
            editEnabled = listFragment.hasItems();
            if (editMenuItem != null) {
                if (editEnabled) {
                    editMenuItem.setIcon(R.drawable.bookcase_menu_default);
                } else {
                    exitEditMode();
                    editMenuItem.setIcon(R.drawable.bookcase_menu_disabled);
                }
            }
        }
    }


    /**
     * The toolbar item turns into a cancel action with the selected icon, the bar slides in, and
     * the current fragment switches its list into selection mode.
     */
    private void enterEditMode() {
        if (editMenuItem != null) {
            editMenuItem.setTitle(R.string.cancel);
            editMenuItem.setIcon(R.drawable.bookcase_menu_selected);
        }
        showFunctionBar();
        BaseListFragment listFragment = currentFragment();
        if (listFragment != null) {
            listFragment.startEditMode();
        }
    }

    private void exitEditMode() {
        if (editMenuItem != null) {
            editMenuItem.setTitle(R.string.edit_text);
            editMenuItem.setIcon(R.drawable.bookcase_menu_default);
        }
        hideFunctionBar();
        BaseListFragment listFragment = currentFragment();
        if (listFragment != null) {
            listFragment.cancelEditMode();
        }
    }

    /**
     * The visibility check makes repeated calls no-ops. The pager's bottom margin is cleared at
     * once, whereas showFunctionBar adds it only after its animation ends. The cast requires the
     * pager's parent to be a LinearLayout.
     */
    private void hideFunctionBar() {
        if (functionBar.getVisibility() == View.VISIBLE) {
            functionBar.clearAnimation();
            if (showFunctionBarAnimation == null) {
                showFunctionBarAnimation = AnimationUtils.loadAnimation(this, R.anim.move_down);
            }
            if (viewPager != null) {
                ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
                params.setMargins(0, 0, 0, 0);
                viewPager.setLayoutParams(params);
            }
            functionBar.startAnimation(showFunctionBarAnimation);
            functionBar.setVisibility(View.GONE);
        }
    }

    private void showFunctionBar() {
        if (functionBar.getVisibility() != View.VISIBLE) {
            functionBar.clearAnimation();
            functionBar.setVisibility(View.VISIBLE);
            if (hideFunctionBarAnimation == null) {
                hideFunctionBarAnimation = AnimationUtils.loadAnimation(this, R.anim.move_up);
                hideFunctionBarAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    // Reserves room for the bar only after it finishes sliding in, using its
                    // measured height; for example, a 120px bar gives the pager a 120px bottom
                    // margin so the last rows stay above it.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (viewPager != null) {
                            int functionBarHeight = functionBar.getHeight();
                            ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
                            params.setMargins(0, 0, 0, functionBarHeight);
                            viewPager.setLayoutParams(params);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            functionBar.startAnimation(hideFunctionBarAnimation);
        }
    }

    @Override
    protected View createDialogView(String tag) {
        View view;
        // Only the delete-confirmation tag gets a custom view here; its cancel and confirm buttons
        // both remove the dialog by that same tag.
        if ("delete_all_dialog_tag".equals(tag)) {
            MessageDialogView messageDialogView = new MessageDialogView(this);
            messageDialogView.setMessage(R.string.confirm_delete);
            messageDialogView.setCancelClickListener(deleteDialogCancelListener);
            messageDialogView.setConfirmText(R.string.delete);
            messageDialogView.setConfirmClickListener(deleteDialogConfirmListener);
            view = messageDialogView;
        } else {
            view = super.createDialogView(tag);
        }
        return view;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bookcase_edit_menu, menu);
        editMenuItem = menu.findItem(R.id.edit);
        // Runs here because editMenuItem was still null during earlier updates, so the icon
        // matches the current page as soon as the menu exists.
        updateEditMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = true;
        int itemId = item.getItemId();
        // The edit item is consumed in every case but does nothing while editEnabled is false.
        // Otherwise it toggles according to the function bar's visibility.
        if (itemId == R.id.edit) {
            if (editEnabled) {
                if (functionBar.getVisibility() == View.VISIBLE) {
                    exitEditMode();
                } else {
                    enterEditMode();
                }
            }
        } else {
            flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag = true;
        // Intercepts only the back key's ACTION_DOWN, and only while the function bar is visible:
        // it leaves edit mode and returns true instead of passing the event on. Every other event
        // goes to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    boolean isFunctionBarShow = (functionBar.getVisibility() == View.VISIBLE);
                    if (isFunctionBarShow) {
                        exitEditMode();
                        return flag;
                    }
            }
        }
        flag = super.dispatchKeyEvent(event);
        return flag;
    }

    /**
     * List fragments call this pair around a deletion: start shows a dialog through
     * showDialogByType, and finish dismisses the loading dialog.
     */
    public void onDeleteStarted() {
        showDialogByType(1009);
    }

    public void onDeleteFinished() {
        dismissLoadingDialog();
    }

    /**
     * Reads through the adapter's position cache, so once a page has been instantiated it returns
     * the instance the pager registered. Returns null only before the adapter exists.
     */
    private BaseListFragment currentFragment() {
        return pagerAdapter != null ? (BaseListFragment) pagerAdapter.getItem(currentTabIndex) : null;
    }

    private void updateTabTypeface(TabLayout.Tab tab, boolean selected) {
        // Expects each tab's custom view to contain an R.id.title TextView, as the init*Tab
        // methods build them.
        TextView textView = (TextView) tab.getCustomView().findViewById(R.id.title);
        if (selected) {
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
    }

    private void initRecentTab() {
        View view = LayoutInflater.from(BookCaseActivity.this).inflate(R.layout.bookcase_tab_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.title);
        // Only this first tab starts bold because the pager opens on page 0; tabSelectedListener
        // restyles later changes.
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textView.setText(R.string.bookcase_recent);
        tabLayout.addTab(tabLayout.newTab().setCustomView(view));
    }

    private void initFavoriteTab() {
        View view = LayoutInflater.from(BookCaseActivity.this).inflate(R.layout.bookcase_tab_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.title);
        noticePointView = (ImageView) view.findViewById(R.id.notice_point);
        textView.setText(R.string.bookcase_favorite);
        tabLayout.addTab(tabLayout.newTab().setCustomView(view));
    }

    private void initDownloadTab() {
        View view = LayoutInflater.from(BookCaseActivity.this).inflate(R.layout.bookcase_tab_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(R.string.bookcase_download);
        tabLayout.addTab(tabLayout.newTab().setCustomView(view));
    }

    /**
     * Any positive count turns the delete button green and clickable; zero turns it gray and stops
     * its clicks.
     */
    public void onSelectedCountChanged(int downloadTaskCount) {
        if (downloadTaskCount > 0) {
            deleteView.setTextColor(getResources().getColor(R.color.green_text_color));
            deleteView.setClickable(true);
        } else {
            deleteView.setTextColor(getResources().getColor(R.color.gray_text_color));
            deleteView.setClickable(false);
        }
    }

    private static class BookCasePagerAdapter extends FragmentPagerAdapter {
        private Context context;

        /**
         * Position-to-fragment cache. getItem fills it with new fragments, and instantiateItem
         * overwrites it with the fragment the FragmentManager actually attached, including a
         * restored one, so currentFragment talks to the live instance.
         */
        private final SparseArray<Fragment> fragmentCache = new SparseArray<>();

        private BookCasePagerAdapter(
                Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        /**
         * Positions 0, 1 and 2 map to history, favorites and downloads, each created at most once
         * per adapter; any other position returns null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = fragmentCache.get(position);
            switch (position) {
                case 0:
                    if (fragment == null) {
                        fragment = HistoryFragment.newInstance();
                        fragmentCache.put(position, fragment);
                    }
                    break;
                case 1:
                    if (fragment == null) {
                        fragment = FavoriteFragment.newInstance();
                        fragmentCache.put(position, fragment);
                    }
                    break;
                case 2:
                    if (fragment == null) {
                        fragment = DownloadListFragment.newInstance();
                        fragmentCache.put(position, fragment);
                    }
                    break;
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentCache.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at three pages, matching the three tabs added in onCreate.
            return 3;
        }
    }
}
