/*
 * Runs a comic search screen where a keyword typed, picked from history or passed in the launch
 * intent is saved to a Room-backed history and sent to ComicApi. Results and errors come back on
 * the event bus and go to a result adapter. Scrolling to the bottom pages further while the
 * adapter reports more. The keyword field holds the query that both the first-page request and
 * every later page request send. History suggestions appear in the edit box's dropdown only while
 * that box has focus.
 */
package com.sysato.comic.apps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.activity.TitleBarActivity;
import com.sysato.comic.adapter.SearchRecordAdapter;
import com.sysato.comic.adapter.SearchResultAdapter;
import com.sysato.comic.broadcast.UiUtil;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.db.room.search.SearchRecord;
import com.sysato.comic.db.room.search.SearchRecordDao;
import com.sysato.comic.db.room.search.SearchRecordRoomDatabase;
import com.sysato.comic.layouts.search.SearchBarView;
import com.sysato.comic.layouts.search.SearchEditText;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.SearchResult;
import com.bravovio.web.ChannelContentEvent;
import com.bravovio.web.RequestError;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchActivity extends TitleBarActivity {
    private RecyclerView resultList;
    private SearchResultAdapter resultAdapter;
    private SearchEditText searchEdit;
    private SearchBarView searchBar;
    private SearchRecordAdapter suggestAdapter;
    private SearchRecordDao searchRecordDao;
    /**
     * Set only by search after validation. Paging and retry send this value, not the live text, so
     * later pages match the results already on screen even if the box has since been edited.
     */
    private String keyword;
    /**
     * The cast requires result item views to carry a SearchResult.SearchItemResult tag. Views with
     * no tag are ignored, and any other tag type would throw ClassCastException.
     */
    private View.OnClickListener resultItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
                SearchResult.SearchItemResult itemResult = (SearchResult.SearchItemResult) tag;
                openUri(buildCartoonUri(itemResult.id, false));
            }
        }
    };

    /**
     * A tag equal to the localized clear-history text deletes every saved record and empties the
     * box. Any other string is run as a new search, which also refreshes that keyword's history
     * timestamp.
     */
    private View.OnClickListener suggestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
                String suggestItem = (String) tag;
                if (suggestItem.equals(getString(R.string.search_record_clean_text))) {
                    searchRecordDao.deleteAll();
                    searchEdit.setText("");
                } else {
                    search(suggestItem);
                }
            }
        }
    };

    /**
     * Paging is driven only from onScrolled. Each callback that finds the list at its bottom while
     * the adapter reports more calls loadMore with the saved keyword.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            boolean isSlidingToLast = isScrolledToBottom(recyclerView);
            if (isSlidingToLast) {
                if (resultAdapter.hasMore()) {
                    loadMore();
                }
            }
        }
    };

    /**
     * Installed as the adapter's error click listener. It restarts from the first page using
     * whatever the box holds now, so a blank box yields the empty-keyword toast.
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String keyword = searchEdit.getText().toString();
            search(keyword);
        }
    };

    /**
     * Retry continues paging with the saved keyword instead of clearing and restarting the
     * results.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadMore();
        }
    };

    /**
     * Tapping the edit box reloads the history from the DAO and reopens the suggestion dropdown.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            initToolbar();
        }
    };

    private View.OnClickListener searchButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            search(searchEdit.getText().toString());
        }
    };

    /**
     * Posted through the handler, so it runs after the pending layout and reads the edit box's
     * laid-out edges. For example, left 40 and right 1040 give a dropdown 1000 px wide, raised by
     * 20 px. The isFinishing check stops a popup from opening on a closing activity.
     */
    private Runnable showDropDownRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                int leftLocation = searchEdit.getLeft();
                int rightLocation = searchEdit.getRight();
                int width = rightLocation - leftLocation;
                searchEdit.setDropDownWidth(width);
                searchEdit.setDropDownVerticalOffset(-20);
                searchEdit.showDropDown();
            }
        }
    };

    /**
     * True when the visible extent plus the scroll offset reaches the total range. For example,
     * range 3000, extent 1200 and offset 1800 give 3000 >= 3000, so true. A null view gives false.
     */
    protected boolean isScrolledToBottom(RecyclerView recyclerView) {
        return recyclerView != null && recyclerView.computeVerticalScrollExtent() +
                recyclerView.computeVerticalScrollOffset() >= recyclerView.computeVerticalScrollRange();
    }

    /**
     * Errors for other request types are ignored. State 4 is used when results are already listed
     * and state 3 when none are, so the adapter can tell a failed later page from a failed first
     * page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError event) {
        if (event.requestType == AppConstants.SEARCH_REQUEST_ID) {
            if (resultAdapter != null) {
                if (resultAdapter.getResultCount() > 0) {
                    resultAdapter.setState(4);
                } else {
                    resultAdapter.setState(3);
                }
            }
        }
    }

    /**
     * Each page is handed to the adapter together with hasMore. That flag is what the scroll
     * listener later checks before requesting another page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchEvent(ChannelContentEvent<SearchResult.SearchItemResult> event) {
        if (event.requestType == AppConstants.SEARCH_REQUEST_ID) {
            if (resultAdapter != null) {
                ArrayList<SearchResult.SearchItemResult> resultList = event.items;
                resultAdapter.setResults(resultList, event.hasMore);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subscribed from onCreate until onStop, then again from each onStart. Replies posted
        // while stopped are not received here.
        registerEventBus();
        // Reloads the history on every start. This relies on onCreate having already assigned
        // searchRecordDao.
        initToolbar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterEventBus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.search_text);
        setContentView(R.layout.activity_search_view);

        // initContentViews must come first because initResultList sets its adapter on the
        // RecyclerView found there.
        initContentViews();
        initResultList();

        // The DAO must exist before search runs, because search saves a record. The views and
        // adapters set up above must exist too, and the bus that the reply is posted on.
        searchRecordDao = SearchRecordRoomDatabase.getInstance(this).searchRecordDao();
        registerEventBus();
        // A non-empty keyword extra is shown in the box and searched at once, so the screen opens
        // with results instead of history.
        Intent it = getIntent();
        if (it != null) {
            String keyword = it.getStringExtra("intent_extra_first_param");
            if (!TextUtils.isEmpty(keyword)) {
                searchEdit.setText(keyword);
                search(keyword);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads every saved keyword. showSuggestions then decides whether the dropdown actually
     * appears.
     */
    private void initToolbar() {
        String[] records = searchRecordDao.getAllKeyWords();
        showSuggestions(records);
    }

    /**
     * searchBar must be looked up before initSearchEdit, which takes the edit box from it.
     * initSuggestAdapter in turn needs that edit box.
     */
    private void initContentViews() {
        resultList = (RecyclerView) findViewById(R.id.search_list);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.addOnScrollListener(scrollListener);
        searchBar = (SearchBarView) findViewById(R.id.search_bar_layout);

        initSearchEdit();
        initSuggestAdapter();
        bindSearchButton();
    }

    private void initSuggestAdapter() {
        suggestAdapter = new SearchRecordAdapter(this);
        suggestAdapter.setItemClickListener(suggestClickListener);
        searchEdit.setAdapter(suggestAdapter);
    }

    private void bindSearchButton() {
        searchBar.setSearchBtnClick(searchButtonClickListener);
    }

    /**
     * Error clicks restart the search from the current text, while retry clicks continue paging
     * from the last page.
     */
    private void initResultList() {
        resultAdapter = new SearchResultAdapter(this);
        resultList.setAdapter(resultAdapter);
        resultAdapter.setItemClickListener(resultItemClickListener);
        resultAdapter.setErrorClickListener(searchClickListener);
        resultAdapter.setRetryClickListener(retryClickListener);
    }

    private void initSearchEdit() {
        searchEdit = searchBar.getSearchEdit();
        searchEdit.setOnClickListener(editClickListener);
        // Only the IME search action is consumed. Returning false for other actions leaves them to
        // default handling.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 键盘搜索键被点击,搜索后收起键盘和下拉框
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = searchEdit.getText().toString();
                    search(keyword);
                    handled = true;
                }
                return handled;
            }
        });
        searchEdit.setOnSearchEditListener(new SearchEditText.OnSearchEditListener() {
            @Override
            public void onTextChanged(String keyword) {

            }

            // Closes the dropdown, then tries to hide the keyboard. hideSoftInputFromWindow
            // returns false when nothing was hidden, so a cancel while the keyboard is already
            // down leaves the screen through goBack.
            @Override
            public void onCancel() {
                // 收起键盘和下拉框
                dismissSuggestions();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                boolean isClose = inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                if (!isClose) {
                    goBack();
                }
            }
        });
    }

    /**
     * Guarded by isShown so that no dismissal is attempted while the edit box is not on screen.
     */
    private void dismissSuggestions() {
        if (searchEdit.isShown()) {
            searchEdit.dismissDropDown();
        }
    }

    /**
     * The first page clears old results and sets state 1 before refreshSearch. loadMore sets state
     * 2 and calls searchComics without clearing, so new items are added after what is listed.
     */
    private void startSearch() {
        resultAdapter.clear();
        resultAdapter.setState(1);
        ComicApi.refreshSearch(eventBus, keyword);
    }

    private void loadMore() {
        resultAdapter.setState(2);
        ComicApi.searchComics(keyword, eventBus);
    }

    /**
     * Nothing is shown unless focus is on the SearchEditText. Removing any queued runnable before
     * posting means several quick calls open the dropdown once.
     */
    private void showSuggestions(String[] records) {
        // 确保当前获取到焦点的视图是 SearchEditText 控件
        if (getCurrentFocus() instanceof SearchEditText) {
            suggestAdapter.setRecords(records);
            // 通过 post 展示历史记录下拉框
            handler.removeCallbacks(showDropDownRunnable);
            handler.post(showDropDownRunnable);
        }
    }

    /**
     * Steps run in this order: save the record, hide the keyboard and dropdown, put the keyword in
     * the box with the cursor at its end, store it, then request page one. A keyword that fails
     * validation only shows a toast, and the existing results and the saved keyword stay
     * unchanged.
     */
    private void search(String keyword) {
        if (isValidKeyword(keyword)) {
            // 保存搜索记录
            saveSearchRecord(keyword);
            // 收起键盘和下拉框
            UserPrefs.hideKeyboard(getApplicationContext(), searchEdit);
            dismissSuggestions();
            // 设置输入框内容
            searchEdit.setText(keyword);
            searchEdit.setSelection(keyword.length());
            // 开始搜索
            this.keyword = keyword;
            startSearch();
        } else {
            showToast(this, R.string.search_text_is_none);
        }
    }

    /**
     * Anything UiUtil.isBlank reports as blank is rejected before any DAO or network call is made.
     */
    private boolean isValidKeyword(String keyword) {
        // 过滤掉空字符串
        return !UiUtil.isBlank(keyword);
    }

    /**
     * Looks the keyword up first. A new keyword is inserted with the current time, and a known one
     * only gets its timestamp refreshed, so the history holds one row per keyword as matched by
     * findByKeyWord.
     */
    private void saveSearchRecord(String keyword) {
        SearchRecord record = searchRecordDao.findByKeyWord(keyword);
        if (record == null) {
            record = new SearchRecord();
            record.keyWord = keyword;
            record.timestamp = System.currentTimeMillis();
            searchRecordDao.insert(record);
        } else {
            // 更新时间戳，为了避免重复记录
            record.timestamp = System.currentTimeMillis();
            searchRecordDao.update(record);
        }
    }
}
