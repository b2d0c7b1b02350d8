/*
 * Shows one comic's downloaded episodes in a paged list of 50 per page, with page tabs, per-item
 * open, start and pause, bulk start and pause, and a select-and-delete mode. onCreate loads the
 * detail from the intent and wires the views in initToolbar. initContentViews then re-reads the
 * sorted episodes from DownloadStorage, and loadPage fills the adapter and the control bar.
 * Download broadcasts trigger refreshRunnable, which re-reads storage every 500 ms while an
 * episode is active; isChecking and pendingRefresh coordinate that polling with the receiver. Bulk
 * start and pause run on background threads and report back through handler messages that
 * onMessage handles.
 */
package com.sysato.comic.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mangadaily.comic.R;
import com.sysato.comic.activity.TitleBarActivity;
import com.sysato.comic.broadcast.ReceiverUtil;
import com.sysato.comic.download.storage.DownloadStorage;
import com.sysato.comic.download.storage.StorageUtils;
import com.sysato.comic.layouts.LoadingView;
import com.sysato.comic.layouts.dialog.MessageDialogView;
import com.sysato.comic.layouts.holders.BaseHolder;
import com.sysato.comic.layouts.holders.ComicHolder;
import com.sysato.comic.layouts.holders.LoadingViewHolder;
import com.sysato.comic.models.DownloadDetailInfo;
import com.sysato.comic.models.DownloadEpisodeInfo;
import com.bravovio.image.ImageLoader;

import java.util.ArrayList;

/**
 * Relies on inherited members used without local definitions: handler, showDialogByType,
 * dismissLoadingDialog, showFragmentByTag, removeFragment, setTitleText, onMessage and
 * createDialogView.
 */
public class DownloadListActivity extends TitleBarActivity {

    /**
     * Tag shared by showFragmentByTag, createDialogView and removeFragment for the delete
     * confirmation.
     */
    private final static String DELETE_DIALOG_FRAGMENT = "delete_dialog_tag";

    /**
     * Views bound in initToolbar, which must run before initContentViews because loadPage and the
     * update methods touch them.
     */
    private RecyclerView downloadList;
    private LinearLayout episodeTabs;
    private RelativeLayout controlBar;
    private TextView startAllButton;
    private TextView stopAllButton;
    private TextView selectAllButton;
    private TextView deleteButton;

    /**
     * The comic whose episodes are listed. Its id keys every storage query and filters incoming
     * broadcasts, so it must be non-null before any other setup runs.
     */
    private DownloadDetailInfo detailInfo;

    /**
     * The full sorted episode list for the detail, replaced on every initContentViews call. Pages
     * are slices of it, and getSelectedEpisodes and the bulk start and pause threads read all of
     * it.
     */
    private ArrayList<DownloadEpisodeInfo> episodes;
    /**
     * A snapshot of the selection taken when delete is pressed. The receiver shrinks it as delete
     * broadcasts arrive, and when it is empty the loading dialog is dismissed and the list is
     * rebuilt.
     */
    private ArrayList<DownloadEpisodeInfo> selectedEpisodes;

    private DownloadEpisodeAdapter adapter;

    private Animation moveDownAnimation;
    private Animation moveUpAnimation;

    private static final int NUMBER_PER_PAGE = 50;

    private static final int MSG_DOWNLOAD_CUR_PAGE_TASK_ADD_FINISH = 1001;
    private static final int MSG_DOWNLOAD_CUR_PAGE_TASK_PAUSE_FINISH = 1002;

    /**
     * Zero-based page index. It survives reloads, so a refresh keeps the user on the same page;
     * loadPage clamps it to the last page.
     */
    private int currentPage = 0;
    private int pageCount = 0;
    private int episodeCount = 0;

    /**
     * Set by loadPage when at least one episode on the shown page can be started or paused. They
     * drive the colour and clickability of the bulk buttons.
     */
    private boolean startAllEnabled;
    private boolean stopAllEnabled;

    /**
     * isChecking is true while refreshRunnable is polling. pendingRefresh records an update
     * broadcast that arrived during polling, so one more refresh runs after polling stops.
     */
    private boolean isChecking = false;
    private boolean pendingRefresh = false;

    /**
     * Listens for update and delete broadcasts, registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("download_update_comic_broadcast".equals(action)) {
                // -1 is the default when the extra is absent. It only matches if the detail id is
                // also -1, which loadDetailFromIntent never accepts.
                int detailInfoId = intent.getIntExtra("download_detail_info", -1);
                if (detailInfoId == detailInfo.id) {
                    if (!isChecking) {
                        // Removing before posting keeps at most one queued refresh, so a burst of
                        // broadcasts collapses into a single reload.
                        handler.removeCallbacks(refreshRunnable);
                        handler.post(refreshRunnable);
                    } else {
                        // Polling is already reloading on its own schedule, so the broadcast is
                        // only remembered for one last refresh after polling ends.
                        pendingRefresh = true;
                    }
                }
            } else if ("download_delete_comic_broadcast".equals(action)) {
                DownloadEpisodeInfo episodeInfo = intent.getParcelableExtra("detail_episode_info");
                if (episodeInfo != null && selectedEpisodes != null) {
                    for (int i = 0; i < selectedEpisodes.size(); i++) {
                        DownloadEpisodeInfo epInfo = selectedEpisodes.get(i);
                        // Matches on both episodeId and downloadStatus, because the same episode
                        // id may appear with different statuses in the list.
                        if (epInfo.episodeId == episodeInfo.episodeId
                                && epInfo.downloadStatus == episodeInfo.downloadStatus) {
                            selectedEpisodes.remove(i);
                        }
                    }
                }

                // Runs when the last selected episode is confirmed deleted, or when no deletion is
                // pending. initContentViews finishes the activity if no episodes are left.
                if (selectedEpisodes == null || selectedEpisodes.isEmpty()) {
                    dismissLoadingDialog();
                    initContentViews();
                    buildEpisodeTabs();
                }
            }
        }
    };

    /**
     * Reloads the list and keeps re-posting itself every 500 ms while DownloadStorage reports an
     * active episode for this detail. The receiver checks isChecking so it does not start a second
     * chain.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            isChecking = true;
            initContentViews();
            if (DownloadStorage.hasActiveEpisode(detailInfo.id)) {
                // Clears the flag because the next poll already reloads, so a broadcast seen
                // during active polling needs no extra round.
                pendingRefresh = false;
                handler.postDelayed(refreshRunnable, 500L);
            } else {
                isChecking = false;
                // Once no episode is active, any broadcast seen since the last poll gets exactly
                // one more delayed reload. That run resets isChecking to true and then settles
                // again.
                if (pendingRefresh) {
                    pendingRefresh = false;
                    handler.postDelayed(refreshRunnable, 500L);
                }
                adapter.notifyDataSetChanged();
                // No episode is active, so the pause-all button is greyed regardless of what
                // loadPage computed.
                stopAllEnabled = false;
                updateStartStopButtons();
            }
        }
    };

    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each tab's view id was set to its zero-based page index in buildEpisodeTabs.
            int newPage = v.getId();
            if (newPage != currentPage) {
                // Tab children are added in page order, so the child at currentPage is the tab
                // that is highlighted now.
                View oldTab = episodeTabs.getChildAt(currentPage);
                if (oldTab != null) {
                    TextView oldTabView = (TextView) oldTab;
                    oldTabView.getPaint().setFakeBoldText(false);
                    oldTabView.setSelected(false);
                }

                TextView newTabView = (TextView) v;
                newTabView.getPaint().setFakeBoldText(true);
                newTabView.setSelected(true);
                currentPage = newPage;
            }
            // Called even when the same tab is tapped again, which reloads that page from the
            // current episodes list.
            loadPage(newPage);
        };
    };

    private View.OnClickListener startAllListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Shows a dialog while the background thread queues downloads; onMessage dismisses it
            // when the thread posts its finish message.
            showDialogByType(1000);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    ArrayList<DownloadEpisodeInfo> allStartEpisodes = new ArrayList<>();
                    // Scans every episode of the comic, not just the shown page, and keeps those
                    // whose downloadType passes canStart.
                    for (int i = 0; i < episodes.size(); i++) {
                        if (canStart(episodes.get(i).downloadType)) {
                            allStartEpisodes.add(episodes.get(i));
                        }
                    }
                    DownloadStorage.startEpisodes(DownloadListActivity.this, allStartEpisodes);
                    // Hands the result back to the handler so onMessage can update views off this
                    // worker thread.
                    handler.sendEmptyMessage(MSG_DOWNLOAD_CUR_PAGE_TASK_ADD_FINISH);
                }
            }).start();
        }
    };

    private View.OnClickListener pauseAllListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showDialogByType(1000);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    ArrayList<DownloadEpisodeInfo> allPauseEpisodes = new ArrayList<>();
                    // Like start-all, it scans all episodes and keeps those that pass canPause.
                    for (int i = 0; i < episodes.size(); i++) {
                        if (canPause(episodes.get(i).downloadType)) {
                            allPauseEpisodes.add(episodes.get(i));
                        }
                    }
                    DownloadStorage.pauseEpisodes(DownloadListActivity.this, allPauseEpisodes);
                    handler.sendEmptyMessage(MSG_DOWNLOAD_CUR_PAGE_TASK_PAUSE_FINISH);
                }
            }).start();
        }
    };

    private View.OnClickListener selectAllListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The button label doubles as the toggle state. If it reads all_select, the tap
            // selects every episode on the current page and the label flips to cancel_all_select;
            // otherwise it deselects them.
            if (adapter != null) {
                TextView textView = (TextView) v;
                String text = textView.getText().toString();
                String selectAll = getResources().getString(R.string.all_select);
                if (selectAll.equals(text)) {
                    textView.setText(R.string.cancel_all_select);
                    adapter.selectAll();
                } else {
                    textView.setText(R.string.all_select);
                    adapter.deselectAll();
                }
                updateDeleteButton();
            }
        }
    };

    private View.OnClickListener deleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (adapter != null) {
                // Takes a fresh selection across all pages. If it is empty, a toast is shown
                // instead of the confirmation dialog.
                selectedEpisodes = adapter.getSelectedEpisodes();
                if (selectedEpisodes == null || selectedEpisodes.size() == 0) {
                    showToast(R.string.no_selected);
                    return;
                }
                showFragmentByTag(DELETE_DIALOG_FRAGMENT);
            }
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof DownloadEpisodeInfo) {
                DownloadEpisodeInfo episodeInfo = (DownloadEpisodeInfo) tag;
                // Type 2 opens the reader. The other cases use the same groups as canStart (0, 3,
                // 4) and canPause (1, 5, 6), sending command 2 or 3 to the download service. Any
                // other type does nothing.
                switch (episodeInfo.downloadType) {
                    case 2: {
                        openReadActivity(episodeInfo.episodeId, episodeInfo.downloadStatus, episodeInfo.sortIndex);
                        break;
                    }
                    case 0:
                    case 3:
                    case 4: {
                        DownloadStorage.sendServiceCommand(DownloadListActivity.this, 2,
                                episodeInfo);
                        showToast(R.string.download_satrt);
                        break;
                    }
                    case 1:
                    case 5:
                    case 6: {
                        DownloadStorage.sendServiceCommand(DownloadListActivity.this, 3,
                                episodeInfo);
                        showToast(R.string.download_pause);
                        break;
                    }
                }
            }
        }
    };

    private View.OnClickListener confirmDeleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Closes the confirmation first, then shows a dialog that stays up until the receiver
            // sees the last selected episode deleted.
            removeFragment(DELETE_DIALOG_FRAGMENT);
            showDialogByType(1009);

            // Sends one service command per selected episode. The receiver then removes each
            // episode from selectedEpisodes as its delete broadcast arrives.
            for (DownloadEpisodeInfo episodeInfo : selectedEpisodes) {
                DownloadStorage.sendServiceCommand(DownloadListActivity.this, 4, episodeInfo);
            }
        }
    };

    private View.OnClickListener cancelDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            removeFragment(DELETE_DIALOG_FRAGMENT);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If no detail can be loaded, the activity is already finishing. Returning skips view
        // setup and receiver registration, which need detailInfo.
        if (!loadDetailFromIntent()) {
            return;
        }

        setTitleText(detailInfo.name);
        setContentView(R.layout.activity_download_list_view);
        initToolbar();
        initContentViews();
        buildEpisodeTabs();
        // Registered after the initial load so broadcasts never reach a receiver whose views are
        // unset.
        ReceiverUtil.registerActions(this, downloadReceiver, "download_update_comic_broadcast",
                "download_delete_comic_broadcast");
    }

    private boolean loadDetailFromIntent() {
        Intent bundle = getIntent();
        if (bundle != null) {
            // -1 marks a missing extra. detailInfo stays null in that case, and the null check
            // below finishes the activity.
            int detailId = bundle.getIntExtra("download_detail_info", -1);
            if (detailId != -1) {
                detailInfo = DownloadStorage.findDetailById(detailId);
            }
        }
        if (detailInfo == null) {
            finish();
            return false;
        }
        return true;
    }

    private void buildEpisodeTabs() {
        // Rebuilt from scratch after each deletion because the page count may change. With no
        // episodes, the old visibility is left unchanged.
        episodeTabs.removeAllViews();

        if (episodeCount > 0) {
            if (pageCount > 1) {
                episodeTabs.setVisibility(View.VISIBLE);
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                int index = 0;
                // Each loop step covers one 50-episode page. With 120 episodes, the tabs read
                // 1–50, 51–100 and 101–120 through detail_episode_tab_text.
                for (int i = 0; i < episodeCount;) {
                    TextView textView = (TextView) layoutInflater.inflate(R.layout.layout_episode_tab_item_view,
                            episodeTabs, false);
                    textView.setOnClickListener(tabClickListener);
                    // The page end is capped at episodeCount. When a page holds a single episode,
                    // e.g. the third page of 101, the start equals the end and the tab shows just
                    // "101".
                    if (i + 1 != (i + NUMBER_PER_PAGE >= episodeCount ? episodeCount : i + NUMBER_PER_PAGE)) {
                        textView.setText(getString(R.string.detail_episode_tab_text, (i + 1), (i + NUMBER_PER_PAGE
                                >= episodeCount ? episodeCount : i + NUMBER_PER_PAGE)));
                    } else {
                        textView.setText(String.valueOf((i + 1)));
                    }
                    i += NUMBER_PER_PAGE;
                    textView.setId(index);
                    if (currentPage == index) {
                        // Only sets selected, without the fake-bold text that tabClickListener
                        // applies.
                        textView.setSelected(true);
                    }
                    episodeTabs.addView(textView);

                    index++;
                }
            } else {
                episodeTabs.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(int stringId) {
        Toast toast = Toast.makeText(this, getString(stringId), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Shows up to NUMBER_PER_PAGE episodes starting at pageNumber*50, e.g. page 2 of 120 covers
     * indices 100–119. The request is capped at the last page.
     */
    private void loadPage(int pageNumber) {
        // Clamps a stale page index after deletions shrink the list. With 101 episodes reduced to
        // 60, page 2 becomes page 1.
        if (pageNumber >= pageCount) {
            pageNumber = pageCount - 1;
        }
        currentPage = pageNumber;
        stopAllEnabled = startAllEnabled = false;
        ArrayList<DownloadEpisodeInfo> pageEpisodes = new ArrayList<>();
        // Starts at the page's first index and stops after 50 items or at the list end. For page 1
        // of 60 episodes, that is indices 50–59.
        for (int i = pageNumber * NUMBER_PER_PAGE; i < episodeCount; i++) {
            pageEpisodes.add(episodes.get(i));
            if (pageEpisodes.size() == NUMBER_PER_PAGE) {
                break;
            }
        }
        // find all items that in same state for the start all and pause all
        // button
        for (DownloadEpisodeInfo episode : pageEpisodes) {
            // Stops scanning once both flags are true. An episode can set only one flag, because
            // canStart and canPause accept disjoint types.
            if (!startAllEnabled || !stopAllEnabled) {
                if (canStart(episode.downloadType)) {
                    startAllEnabled = true;
                } else if (canPause(episode.downloadType)) {
                    stopAllEnabled = true;
                }
            } else {
                break;
            }
        }
        adapter.setEpisodes(pageEpisodes);
        // updateControlBar runs before updateStartStopButtons, which then overrides the
        // clickability that updateControlBar set.
        updateControlBar();
        updateStartStopButtons();
    }

    /**
     * True for downloadType 0, 3 or 4, the same cases that itemClickListener sends as command 2.
     */
    private boolean canStart(int downloadType) {
        switch (downloadType) {
            case 0:// fall
            case 3:// fall
            case 4: {
                return true;
            }
        }
        return false;
    }

    /**
     * True for downloadType 1, 5 or 6, the same cases that itemClickListener sends as command 3.
     */
    private boolean canPause(int downloadType) {
        switch (downloadType) {
            case 1:
            case 5:// fall
            case 6: {
                return true;
            }
        }
        return false;
    }

    private void initToolbar() {
        downloadList = (RecyclerView) findViewById(R.id.download_list);
        episodeTabs = (LinearLayout) findViewById(R.id.episode_list_tab_view);
        controlBar = (RelativeLayout) findViewById(R.id.download_control);
        startAllButton = (TextView) findViewById(R.id.download_all_start);
        startAllButton.setOnClickListener(startAllListener);
        stopAllButton = (TextView) findViewById(R.id.download_all_stop);
        stopAllButton.setOnClickListener(pauseAllListener);
        selectAllButton = (TextView) findViewById(R.id.download_all_select);
        selectAllButton.setOnClickListener(selectAllListener);
        deleteButton = (TextView) findViewById(R.id.download_delete);
        deleteButton.setOnClickListener(deleteListener);

        // The adapter exists before the first loadPage, which calls adapter.setEpisodes without a
        // null check.
        adapter = new DownloadEpisodeAdapter(this);
        adapter.setItemClickListener(itemClickListener);
        downloadList.setLayoutManager(new LinearLayoutManager(this));
        downloadList.setAdapter(adapter);
    }

    private void initContentViews() {
        // Re-reads storage on every call, so deletions and progress changes show up. An empty or
        // null result finishes the activity instead of showing an empty list.
        episodes = DownloadStorage.getSortedEpisodes(detailInfo.id);
        if (episodes == null || episodes.size() == 0) {
            finish();
            return;
        }
        episodeCount = episodes.size();
        // Ceiling division: 120 episodes gives 2 + 1 = 3 pages, and 100 gives exactly 2.
        pageCount = episodeCount / NUMBER_PER_PAGE + (episodeCount % NUMBER_PER_PAGE == 0 ? 0 : 1);
        loadPage(currentPage);
    }

    private void updateControlBar() {
        if (adapter == null) {
            return;
        }
        // Cancels any running slide animation so the visibility check below sees a settled state.
        controlBar.clearAnimation();
        // The bar is needed in selection mode, or when the shown page has something to start or
        // pause. Otherwise it slides down and hides.
        if (adapter.isSelectionMode() || startAllEnabled || stopAllEnabled) {
            if (controlBar.getVisibility() != View.VISIBLE) {
                // Both animations are loaded on first use and then reused.
                if (moveUpAnimation == null) {
                    moveUpAnimation = AnimationUtils.loadAnimation(this, R.anim.move_up);
                }
                controlBar.setVisibility(View.VISIBLE);
                controlBar.startAnimation(moveUpAnimation);
            }

            // Selection mode swaps the bulk start and pause buttons for select-all and delete.
            // Leaving it restores them.
            if (adapter.isSelectionMode()) {
                startAllButton.setVisibility(View.GONE);
                stopAllButton.setVisibility(View.GONE);
                selectAllButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                startAllButton.setVisibility(View.VISIBLE);
                stopAllButton.setVisibility(View.VISIBLE);
                startAllButton.setClickable(startAllEnabled);
                stopAllButton.setClickable(stopAllEnabled);
                selectAllButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }
        } else if (controlBar.getVisibility() == View.VISIBLE) {
            if (moveDownAnimation == null) {
                moveDownAnimation = AnimationUtils.loadAnimation(this, R.anim.move_down);
            }
            controlBar.setAnimation(moveDownAnimation);
            controlBar.setVisibility(View.GONE);
        }
    }

    private void updateStartStopButtons() {
        Resources res = getResources();
        if (startAllEnabled) {
            // Green and clickable when enabled, grey and unclickable otherwise. The same scheme is
            // used for the delete button.
            startAllButton.setTextColor(res.getColor(R.color.green_text_color));
            startAllButton.setClickable(true);
        } else {
            startAllButton.setTextColor(res.getColor(R.color.gray_text_color));
            startAllButton.setClickable(false);
        }
        if (stopAllEnabled) {
            stopAllButton.setTextColor(res.getColor(R.color.green_text_color));
            stopAllButton.setClickable(true);
        } else {
            stopAllButton.setTextColor(res.getColor(R.color.gray_text_color));
            stopAllButton.setClickable(false);
        }
    }

    private void updateDeleteButton() {
        // Checks selections across all pages, so the button stays active when the selected
        // episodes are on another page.
        if (adapter != null && adapter.getSelectedEpisodes().size() > 0) {
            deleteButton.setTextColor(getResources().getColor(R.color.green_text_color));
            deleteButton.setClickable(true);
        } else {
            deleteButton.setTextColor(getResources().getColor(R.color.gray_text_color));
            deleteButton.setClickable(false);
        }
    }

    /**
     * Renders one page of episodes. Selections are stored in selectedStates keyed by sortIndex, so
     * they persist across page switches and data reloads.
     */
    private class DownloadEpisodeAdapter extends RecyclerView.Adapter {

        /**
         * The current page slice set by loadPage, distinct from the activity's full episodes list.
         */
        private ArrayList<DownloadEpisodeInfo> episodes;
        private View.OnClickListener itemClickListener;
        private boolean selectionMode;
        private Context context;
        private SparseBooleanArray selectedStates;

        private DownloadEpisodeAdapter(Context context) {
            super();
            this.context = context;
            selectedStates = new SparseBooleanArray();
        }

        private void setEpisodes(ArrayList<DownloadEpisodeInfo> episodes) {
            this.episodes = episodes;
            notifyDataSetChanged();
        }

        private boolean isSelectionMode() {
            return selectionMode;
        }

        private void enterSelectionMode() {
            selectionMode = true;
            notifyDataSetChanged();
        }

        private void exitSelectionMode() {
            selectionMode = false;
            notifyDataSetChanged();
        }

        private void selectAll() {
            if (episodes != null) {
                for (DownloadEpisodeInfo info : episodes) {
                    // Only marks episodes on the current page. Selections on other pages are kept
                    // as they are.
                    selectedStates.put(info.sortIndex, true);
                }
                notifyDataSetChanged();
            }
        }

        private void deselectAll() {
            if (episodes != null) {
                for (DownloadEpisodeInfo info : episodes) {
                    // Writes false rather than deleting keys; getSelectedEpisodes treats false and
                    // absent entries the same.
                    selectedStates.put(info.sortIndex, false);
                }
                notifyDataSetChanged();
            }
        }

        // collects selections across all episodes, not only the current page
        private ArrayList<DownloadEpisodeInfo> getSelectedEpisodes() {
            ArrayList<DownloadEpisodeInfo> result = new ArrayList<>();
            // Reads the activity's full list, so it reflects the latest initContentViews reload.
            for (DownloadEpisodeInfo info : DownloadListActivity.this.episodes) {
                if (selectedStates.get(info.sortIndex, false)) {
                    result.add(info);
                }
            }
            return result;
        }

        public BaseHolder createHolder(ViewGroup parent, int viewType) {
            BaseHolder holder = null;
            // View type 1 is the loading placeholder shown when the page is empty, and type 2 is
            // an episode row. getItemViewType produces no other values.
            switch (viewType) {
                case 1: {
                    LoadingView loadingView = new LoadingView(context);
                    loadingView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.MATCH_PARENT));
                    holder = new LoadingViewHolder(loadingView);
                    break;
                }
                case 2: {
                    View contentView = LayoutInflater.from(context).inflate(R.layout.anthology_item_view, parent,
                            false);
                    contentView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT));
                    holder = new ComicHolder(contentView);
                    break;
                }
            }
            return holder;
        }

        public void setItemClickListener(View.OnClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public void bindItem(BaseHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == 2) {
                // The selection state is captured here; notifyDataSetChanged after a toggle
                // rebinds the row, so the captured value is refreshed before the next tap.
                final DownloadEpisodeInfo info = episodes.get(position);
                final boolean selected = selectedStates.get(info.sortIndex, false);
                ComicHolder comicHolder = (ComicHolder) holder;
                comicHolder.priceView.setVisibility(View.GONE);
                comicHolder.unitView.setVisibility(View.GONE);
                comicHolder.foregroundView.setVisibility(View.GONE);
                ImageLoader.loadImage(info.filePath, comicHolder.coverView, R.drawable.cover_default_bg);
                comicHolder.titleView.setText(info.title);
                updateStateView(info.downloadType, comicHolder.dateView, info);
                comicHolder.itemView.setTag(position);

                if (selectionMode) {
                    comicHolder.selectView.setVisibility(View.VISIBLE);
                    comicHolder.selectView.setSelected(selected);
                } else {
                    comicHolder.selectView.setVisibility(View.GONE);
                }
                // The click listener and itemClickListener read this tag, so it must hold the
                // DownloadEpisodeInfo.
                comicHolder.itemView.setTag(info);
                comicHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectionMode) {
                            // In selection mode a tap flips the episode's selection and refreshes
                            // the delete button. Otherwise the tap goes to the activity's
                            // itemClickListener.
                            selectedStates.put(info.sortIndex, !selected);
                            notifyDataSetChanged();
                            updateDeleteButton();
                        } else if (itemClickListener != null) {
                            itemClickListener.onClick(v);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Reports one item for an empty page so the loading placeholder is visible.
            return (episodes == null || episodes.size() == 0 ? 1 : episodes.size());
        }

        @Override
        public int getItemViewType(int position) {
            if (episodes == null || episodes.size() == 0) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((BaseHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        private void updateStateView(int status, TextView dateView, DownloadEpisodeInfo downloadEpisodeInfo) {
            // Picks the subtitle text from the download state. Status 1 shows the speed and
            // downloaded size, status 2 shows the total size, and 4 is shown in red.
            switch (status) {
                case 0: {
                    dateView.setText(getResources().getString(R.string.download_state_pause));
                    dateView.setTextColor(getResources().getColor(R.color.gray_text_color));
                    break;
                }
                case 1: {
                    // Sizes are formatted by StorageUtils.formatSize with 2 as its second
                    // argument.
                    dateView.setText(getResources().getString(R.string.download_progress, downloadEpisodeInfo.speed,
                            StorageUtils.formatSize(downloadEpisodeInfo.downloadedBytes, 2)));
                    dateView.setTextColor(getResources().getColor(R.color.gray_text_color));
                    break;
                }
                case 2: {
                    dateView.setText(StorageUtils.formatSize(downloadEpisodeInfo.totalEpisodeSize, 2));
                    dateView.setTextColor(getResources().getColor(R.color.gray_text_color));
                    break;
                }
                case 4: {
                    dateView.setText(getResources().getString(R.string.download_state_failure));
                    dateView.setTextColor(getResources().getColor(R.color.text_red_color));
                    break;
                }
                case 5:
                case 6: {
                    dateView.setTextColor(getResources().getColor(R.color.gray_text_color));
                    dateView.setText(getResources().getString(R.string.download_state_waiting));
                    break;
                }
            }
        }
    }

    @Override
    protected void onMessage(Message msg) {
        switch (msg.what) {
            case MSG_DOWNLOAD_CUR_PAGE_TASK_ADD_FINISH: {
                dismissLoadingDialog();
                showToast(R.string.download_cur_page_task_add_finish);
                // Clears only the flag for the finished action, leaving the other bulk button as
                // loadPage set it until the next reload.
                startAllEnabled = false;
                updateStartStopButtons();
                break;
            }
            case MSG_DOWNLOAD_CUR_PAGE_TASK_PAUSE_FINISH: {
                dismissLoadingDialog();
                showToast(R.string.download_cur_page_task_pause_finish);
                stopAllEnabled = false;
                updateStartStopButtons();
                break;
            }
        }
        // Called for every message, including the two handled above, so the base class still sees
        // them.
        super.onMessage(msg);
    }

    @Override
    protected View createDialogView(String tag) {
        View dialogView = null;
        // Only the delete-confirmation tag gets a custom view, with its confirm and cancel actions
        // wired to the listeners above. Other tags are built by the base class.
        if (DELETE_DIALOG_FRAGMENT.equals(tag)) {
            dialogView = new MessageDialogView(this);
            MessageDialogView messageDialogView = (MessageDialogView) dialogView;
            messageDialogView.setMessage(R.string.confirm_delete);
            messageDialogView.setCancelClickListener(cancelDeleteListener);
            messageDialogView.setConfirmText(R.string.delete);
            messageDialogView.setConfirmClickListener(confirmDeleteListener);
        } else {
            dialogView = super.createDialogView(tag);
        }
        return dialogView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.bookcase_edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts a refresh on each return to the foreground unless polling is already running, so
        // progress made while hidden is shown.
        if (!isChecking) {
            handler.post(refreshRunnable);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoadingDialog();
        // Unregisters the receiver and drops any queued refresh so neither touches this activity
        // after it is destroyed.
        ReceiverUtil.unregisterQuietly(this, downloadReceiver);
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The edit item toggles selection mode and swaps its own title and icon, then
        // updateControlBar switches the bar's buttons. Returning true consumes the event.
        if (item.getItemId() == R.id.edit && adapter != null) {
            if (adapter.isSelectionMode()) {
                item.setTitle(R.string.edit_text);
                item.setIcon(R.drawable.bookcase_menu_default);
                adapter.exitSelectionMode();
                updateControlBar();
            } else {
                item.setTitle(R.string.cancel);
                item.setIcon(R.drawable.bookcase_menu_selected);
                adapter.enterSelectionMode();
                updateControlBar();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
