/*
 * Lets the user pick episodes of one comic and queue them for download. onCreate loads the comic
 * detail from the "cartoon_id" extra and finishes if none comes back. It then wires the views,
 * shows storage figures, locks already-downloaded episodes in the adapter and requests the episode
 * list over the event bus. When getEpisode receives the list, it keeps the eligible episodes,
 * builds range tabs and shows the first range; tab clicks re-filter the adapter. The download
 * button runs DownloadStorage.startDownload on a worker thread, which posts message 0 back to
 * onMessage to dismiss the loading dialog and refresh the locked episodes.
 */
package com.sysato.comic.apps;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.activity.TitleBarActivity;
import com.sysato.comic.adapter.DownloadEpisodeAdapter;
import com.sysato.comic.download.storage.DownloadStorage;
import com.sysato.comic.download.storage.StorageUtils;
import com.sysato.comic.easypermissions.EasyPermissions;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.bravovio.web.ChannelContentEvent;
import com.bravovio.web.RequestError;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadSelectActivity extends TitleBarActivity
        implements EasyPermissions.PermissionCallbacks {
    private RecyclerView episodeRecycler;
    private DownloadEpisodeAdapter episodeAdapter;
    private LinearLayout episodeTabs;
    private RelativeLayout downloadFunctionLayout;
    private TextView selectAllView, downloadButton;
    private TextView usedStorageText, availableStorageText, selectedCountText;
    private ComicDetailResult.ComicDetail comicDetail;
    private ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes;
    /**
     * Index of the highlighted tab; buildEpisodeTabs gives each tab view an id equal to its child
     * position, so a view id can be used directly as this index.
     */
    private int selectedTab;
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Because ids equal child positions, getChildAt(tabId) returns the clicked view;
            // clicking the already-selected tab does nothing.
            int tabId = v.getId();
            if (tabId != selectedTab) {
                TextView selectedTabView = (TextView)episodeTabs.getChildAt(selectedTab);
                if (selectedTabView != null) {
                    selectedTabView.getPaint().setFakeBoldText(false);
                    selectedTabView.setSelected(false);
                }

                selectedTabView = (TextView)episodeTabs.getChildAt(tabId);
                if (selectedTabView != null) {
                    selectedTabView.getPaint().setFakeBoldText(true);
                    selectedTabView.setSelected(true);
                }

                selectedTab = tabId;

                filterEpisodesByTab();
            }
        }
    };
    private View.OnClickListener clearSelectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Installed as the adapter's error-retry listener: it resets the adapter to state 0
            // and initToolbar re-requests the episode list.
            episodeAdapter.setState(0);
            initToolbar();
        }
    };
    private View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The label text is the only record of which mode is active, so the toggle compares it
            // with R.string.all_select and swaps both text and icon on each click.
            String currentText = selectAllView.getText().toString();

            if (getResources().getString(R.string.all_select).equals(currentText)) {
                episodeAdapter.selectAll();

                Drawable drawable = getResources().getDrawable(R.drawable.download_cancle_all);

                selectAllView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                selectAllView.setText(R.string.cancel_all_select);
            } else {
                episodeAdapter.clearSelection();

                Drawable drawable = getResources().getDrawable(R.drawable.download_select_all);

                selectAllView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                selectAllView.setText(R.string.all_select);
            }
        }
    };
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // If checkStoragePermission returns false nothing starts here; startDownload can still
            // run later from onPermissionsGranted for request code 1111.
            if (checkStoragePermission()) {
                startDownload();
            }
        }
    };

    private void updateStorageInfo() {
        long totalSize = StorageUtils.getTotalBytes();

        // A zero total from StorageUtils falls back to StatFs figures for the data directory.
        if (totalSize != 0) {
            usedStorageText.setText(getResources().getString(R.string.has_used_storage, StorageUtils.getUsedSizeText()));
            availableStorageText.setText(getResources().getString(R.string.avail_storage, StorageUtils.getAvailableSizeText()));
        } else {
            usedStorageText.setText(getResources().getString(R.string.has_used_storage, formatUsedStorage()));
            availableStorageText.setText(getResources().getString(R.string.avail_storage, formatAvailableStorage()));
        }
    }

    private String formatUsedStorage() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        // Used space is total minus available bytes, e.g. 4096-byte blocks, 1,000,000 total and
        // 250,000 available give 4,096,000,000 − 1,024,000,000 = 3,072,000,000 bytes before
        // formatting.
        long totalSize = (long) totalBlocks * blockSize;
        long availableSize = (long)availableBlocks * blockSize;

        return Formatter.formatFileSize(this, totalSize - availableSize);
    }

    private String formatAvailableStorage() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        return Formatter.formatFileSize(this, (long)availableBlocks * blockSize);
    }

    private void filterEpisodesByTab() {
        View selectedTabView = episodeTabs.getChildAt(selectedTab);
        Object tag = selectedTabView == null ? null : selectedTabView.getTag();

        // With no tab views or no tag, the adapter keeps whatever it was last given.
        if (tag != null) {
            // Tab tags hold an episode range such as "1~49"
            String[] ranges = ((String)tag).split("~");

            if (ranges.length > 1) {
                int start = Integer.parseInt(ranges[0]), end = Integer.parseInt(ranges[1]);
                ArrayList<ComicDetailEpisodesResult.ComicEpisode> displayEpisodes = new ArrayList<>();

                // The tag range is one-based and inclusive, so "50~98" copies indexes 49 to 97, 49
                // episodes; both ends must lie within episodes or get() throws.
                for (int i = start - 1; i < end; ++i) {
                    displayEpisodes.add(episodes.get(i));
                }

                episodeAdapter.setEpisodes(displayEpisodes);
            }
        }
    }

    private void startDownload() {
        final ArrayList<ComicDetailEpisodesResult.ComicEpisode> selectedEpisodes = episodeAdapter.getSelectedEpisodes();

        // An empty selection only shows a toast; no dialog or thread is started.
        if (selectedEpisodes.size() <= 0) {
            showToast(this, R.string.no_selected);
        } else {
            showDialogByType(1000);

            // The download call runs off the main thread; the empty message 0 is what lets
            // onMessage close the dialog afterwards.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    DownloadStorage.startDownload(DownloadSelectActivity.this, comicDetail, selectedEpisodes);
                    handler.sendEmptyMessage(0);
                }
            });

            thread.start();
        }
    }

    private void loadDownloadedEpisodes() {
        ArrayList<ComicDetailEpisodesResult.ComicEpisode> downloadedEpisodes = new ArrayList<>();
        // Downloaded episodes are rebuilt from local storage; a null result at any level leaves
        // the locked list empty rather than failing.
        ComicDetailResult downloadedDetail = DownloadStorage.buildDetailResult(comicDetail.id);

        if (downloadedDetail != null &&
                downloadedDetail.detail != null &&
                downloadedDetail.detail.episodes != null) {
            downloadedEpisodes.addAll(Arrays.asList(downloadedDetail.detail.episodes));
        }

        episodeAdapter.setLockedEpisodes(downloadedEpisodes);
    }

    private void setEpisodeList(ArrayList<ComicDetailEpisodesResult.ComicEpisode> eps) {
        // The same list instance is reused across calls, so later events replace its contents in
        // place.
        if (episodes == null) {
            episodes = new ArrayList<>();
        } else {
            episodes.clear();
        }

        for (ComicDetailEpisodesResult.ComicEpisode ep : eps) {
            // An episode is kept when its fee is 0 or either feeStatus or feeStatusLock is set;
            // all others are dropped before tabs and counts are built.
            if (ep.fee == 0 ||
                    ep.feeStatus ||
                    ep.feeStatusLock) episodes.add(ep);
        }
    }

    private void initToolbar() {
        episodeAdapter.setState(0);

        // The reply arrives asynchronously on eventBus, reaching getEpisode on success or
        // onRequestError on failure.
        ComicApi.loadEpisodesList(comicDetail.id, comicDetail.episodesCount, eventBus);
    }

    private void initContentViews() {
        episodeRecycler = (RecyclerView)findViewById(R.id.episode_recycler);
        episodeRecycler.setLayoutManager(new LinearLayoutManager(this));
        episodeAdapter = new DownloadEpisodeAdapter(this);
        episodeAdapter.setErrorRetryListener(clearSelectionListener);
        episodeRecycler.setAdapter(episodeAdapter);
    }

    private void initViews() {
        episodeTabs = (LinearLayout)findViewById(R.id.episode_tabs_view);
        downloadFunctionLayout = (RelativeLayout)findViewById(R.id.download_function_layout);
        selectAllView = (TextView)findViewById(R.id.select_all);
        downloadButton = (TextView)findViewById(R.id.download_btn);
        usedStorageText = (TextView)findViewById(R.id.storage_has_used_size);
        availableStorageText = (TextView)findViewById(R.id.storage_unused_size);
        selectedCountText = (TextView)findViewById(R.id.select_state);

        selectAllView.setOnClickListener(selectAllListener);
        downloadButton.setOnClickListener(downloadClickListener);
    }

    private void buildEpisodeTabs() {
        int size = 0;

        // A null or empty list gives size 0, which is what buildPageRangesAscending receives.
        if (episodes != null && !episodes.isEmpty()) size = episodes.size();

        // Ranges of 49 episodes each become one tab apiece; the text doubles as the tag parsed by
        // filterEpisodesByTab.
        List<String> tabTexts = UserPrefs.buildPageRangesAscending(size, 49);

        int i = 0;

        for (String text : tabTexts) {
            TextView tv = (TextView) LayoutInflater.from(this).inflate(
                    R.layout.layout_episode_tab_item_view, episodeTabs, false);

            tv.setText(text);
            tv.setTag(text);
            tv.setId(i);
            tv.setOnClickListener(tabClickListener);
            episodeTabs.addView(tv);

            i++;
        }

        // The first tab starts selected so filterEpisodesByTab has a range to show right after the
        // tabs are built.
        if (episodeTabs.getChildCount() > 0) {
            selectedTab = 0;
            episodeTabs.getChildAt(selectedTab).setSelected(true);
        }

        // With zero or one range there is nothing to switch between, so the tab bar is hidden.
        if (tabTexts.size() < 2) {
            episodeTabs.setVisibility(View.GONE);
        }
    }

    public void updateSelectedCount(int selectedCount, String totalCount) {
        selectedCountText.setText(getResources().getString(R.string.selected_comic_episodes,
                selectedCount, totalCount));
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 1111:
                startDownload();
                break;
        }
    }

    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);

        // Message 0 comes from the download thread once DownloadStorage.startDownload returns;
        // reloading locked episodes makes the just-queued ones unselectable.
        if (msg.what == 0) {
            dismissLoadingDialog();

            loadDownloadedEpisodes();

            showToast(this, R.string.download_satrt);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 1111:
                // Only a permanent denial shows the explanation dialog; an ordinary denial just
                // leaves the download unstarted.
                if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                    // The user chose not to be asked again: explain how to grant the permission
                    showFragmentByTag("permission_write_dont_ask_dialog_tag");
                }

                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        if (episodeAdapter != null) {
            // State 1 is the adapter's error state, whose retry action is clearSelectionListener.
            episodeAdapter.setState(1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEpisode(final ChannelContentEvent<ComicDetailEpisodesResult.ComicEpisode> episodes) {
        if (episodeAdapter != null) {
            // A missing event or item list is handled as a load error.
            if (episodes == null || episodes.items == null) {
                episodeAdapter.setState(1);
            } else {
                downloadFunctionLayout.setVisibility(View.VISIBLE);
                // Order matters: episodes must be filtered before setAllEpisodes and
                // buildEpisodeTabs read them, and the tabs must exist before filterEpisodesByTab
                // picks the selected range.
                setEpisodeList(episodes.items);
                episodeAdapter.setAllEpisodes(this.episodes);

                buildEpisodeTabs();
                filterEpisodesByTab();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleRes(R.string.download_select);
        setContentView(R.layout.activity_download_select_view);

        Intent intent = getIntent();

        if (intent != null) {
            // A missing extra passes -1 as the id.
            ComicDetailResult detail = ComicApi.getComicDetailSync(intent.getIntExtra("cartoon_id", -1));

            if (detail != null) {
                comicDetail = detail.detail;
            }
        }

        // Without a comic detail, the activity closes before registering the event bus or touching
        // any view.
        if (comicDetail == null) { finish(); return; }

        // The bus is registered before initToolbar sends the request, and the adapter is created
        // before loadDownloadedEpisodes and initToolbar use it.
        registerEventBus();
        initContentViews();
        initViews();
        updateStorageInfo();
        loadDownloadedEpisodes();
        initToolbar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }
}
