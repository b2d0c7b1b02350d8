/*
 * Lists one cartoon's episodes under tabs of episode ranges, and each tab loads its slice from
 * CacheManager or through ComicApi. onViewCreated finds the tab row and the list.
 * onActivityCreated then reads the arguments, fetches the comic detail synchronously for the
 * episode count, builds one tab per range and creates the adapter. onStart loads the current tab
 * and the read history. Responses arrive on the inherited event bus and are matched against
 * currentCacheKey so late replies for another tab are dropped. In descending order the items are
 * reversed before being shown and cached. The adapter shows either one placeholder row or one row
 * per episode, with titles of read episodes drawn in grey.
 */
package com.sysato.comic.apps.fragments.detail;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.apps.fragments.EventBusFragment;
import com.sysato.comic.broadcast.UiUtil;
import com.sysato.comic.font.FontLoader;
import com.sysato.comic.db.room.history.ComicHistoryRoomDataBase;
import com.sysato.comic.db.room.history.EpisodeReadHistory;
import com.sysato.comic.layouts.LightLoadingView;
import com.sysato.comic.layouts.holders.BaseHolder;
import com.sysato.comic.layouts.holders.ComicHolder;
import com.sysato.comic.layouts.holders.LoadingHolder;
import com.sysato.comic.layouts.holders.SpacerHolder;
import com.sysato.comic.logics.CacheManager;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.bravovio.image.ImageLoader;
import com.bravovio.web.ChannelContentEvent;
import com.bravovio.web.RequestError;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EpisodesFragment extends EventBusFragment {
    private RecyclerView episodeList;
    private EpisodeAdapter adapter;
    /**
     * Set through setOnEpisodeClickListener. While it is null, episode clicks are ignored.
     */
    private OnEpisodeClickListener episodeClickCallback;
    private LinearLayout tabLayout;
    /**
     * Index of the selected tab. Each tab's view id equals its child index, so this also serves as
     * its id.
     */
    private int currentTab;
    /**
     * A value above 0 means ascending order. The arguments default it to 1, and any other value
     * reverses fetched pages.
     */
    private int order = -1;
    /**
     * Stays -1 when there are no arguments, and then onStart loads nothing.
     */
    private int cartoonId = -1;
    /**
     * Key of the range last requested. getEpisode compares it with the key in each response.
     */
    private String currentCacheKey;
    private Context context;
    /**
     * Set by the older onAttach(Activity) callback, which throws ClassCastException if the host is
     * not a DetailActivity.
     */
    private DetailActivity activity;
    private View.OnClickListener episodeClickListener;
    private View.OnClickListener tabClickListener;
    private View.OnClickListener retryClickListener;

    /**
     * The listeners are built in the constructor but read fields such as adapter, tabLayout and
     * currentTab only when clicked, after the view exists.
     */
    public EpisodesFragment() {
        // The tag is the episode that bindHolder attached to the row.
        episodeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (episodeClickCallback != null) {
                    Object tag = view.getTag();
                    if (tag != null) {
                        ComicDetailEpisodesResult.ComicEpisode episode = (ComicDetailEpisodesResult.ComicEpisode) tag;
                        episodeClickCallback.onEpisodeClick(episode);
                    }
                }
            }
        };

        // Clicking the tab that is already selected does nothing. Otherwise the bold text and
        // selected state move from the old tab to the new one before its range loads.
        tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = v.getId();
                if (tag != currentTab) {
                    TextView prevTabView = (TextView) tabLayout.getChildAt
                            (currentTab);
                    if (prevTabView != null) {
                        prevTabView.getPaint().setFakeBoldText(false);
                        prevTabView.setSelected(false);
                    }
                    TextView tabView = (TextView) tabLayout.getChildAt(tag);
                    if (tabView != null) {
                        tabView.getPaint().setFakeBoldText(true);
                        tabView.setSelected(true);
                    }
                    currentTab = tag;
                    loadEpisodes(v);
                }
            }
        };

        // Shows the loading row first, then reloads the range of the current tab.
        retryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setViewType(EpisodeAdapter.VIEW_TYPE_LOADING);
                View tabView = tabLayout.getChildAt(currentTab);
                loadEpisodes(tabView);
            }
        };
    }

    /**
     * Bundle(3) only sets a capacity hint. Two keys are stored, and onActivityCreated reads both
     * back.
     */
    public static EpisodesFragment newInstance(int cartoonId, int order) {
        Bundle args = new Bundle(3);
        args.putInt("cartoon_id", cartoonId);
        args.putInt("detail_episodes_order", order);
        EpisodesFragment fragment = new EpisodesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads this cartoon's episode read history from Room on the calling thread and hands it to
     * the adapter, which uses it to grey out titles.
     */
    private void registerEventBus() {
        ComicHistoryRoomDataBase db = ComicHistoryRoomDataBase.getInstance
                (context);
        List<EpisodeReadHistory> histories = db.getEpisodeReadHistoryDao()
                .findByCartoonId(cartoonId);
        adapter.setHistory(histories);
    }

    /**
     * For a tag such as "1~20": min 1, max 20, start 1, size 19, and the cache key becomes
     * "<cartoonId>/1/20/19". A reversed tag "20~1" gives the same start and size but a different
     * key. A tag with no "~" returns without changing the view, and parts that are not integers
     * make parseInt throw. A null tab shows the empty row.
     */
    private void loadEpisodes(View tabView) {
        if (tabView != null) {
            Object tag = tabView.getTag();
            if (tag != null) {
                // tab tags hold an episode range written as "from~to"
                String tabName = (String) tag;
                String[] ranges = tabName.split("~");
                if (ranges.length <= 1) {
                    return;
                }

                int min = Integer.parseInt(ranges[0]);
                int max = Integer.parseInt(ranges[1]);

                int start = Math.min(min, max);
                int size = Math.abs(max - min);
                String cacheKey = String.format("%d/%d/%d/%d", cartoonId,
                        min, max, size);
                // Set before the lookup and the request, so the response can be matched to this
                // range.
                currentCacheKey = cacheKey;
                ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes =
                        CacheManager.getCachedEpisodes(cacheKey);
                // A cache hit is shown as is. It was stored from the adapter after any reversal,
                // so it is already in display order.
                if (episodes != null && !episodes.isEmpty()) {
                    adapter.setEpisodes(episodes);
                } else {
                    ComicApi.loadEpisodesWithCache(true, cacheKey, cartoonId,
                            start, size, eventBus);
                }
            }
        } else {
            adapter.setViewType(EpisodeAdapter.VIEW_TYPE_EMPTY);
        }
    }

    public void setOnEpisodeClickListener(OnEpisodeClickListener clickListener) {
        episodeClickCallback = clickListener;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        int episodeTotal = -1;

        if (args != null) {
            cartoonId = args.getInt("cartoon_id", -1);
            order = args.getInt("detail_episodes_order", 1);
            // Runs synchronously on the main thread inside this callback. If it returns nothing or
            // lacks detail, no tabs are built.
            ComicDetailResult detailResult = ComicApi.getComicDetailSync
                    (cartoonId);
            if (detailResult != null && detailResult.detail != null) {
                episodeTotal = detailResult.detail.episodesCount;
            }
        }

        if (episodeTotal > -1) {
            List<String> pageRanges;
            // Each range string is used both as the tab text and as the tag that loadEpisodes
            // parses. order decides which UserPrefs builder produces them.
            if (order > 0) {
                pageRanges = UserPrefs.buildPageRangesAscending
                        (episodeTotal, 19);
            } else {
                pageRanges = UserPrefs.buildPageRanges(episodeTotal, 19);
            }

            int idx = 0;
            for (String eachRange : pageRanges) {
                TextView tabView = (TextView) LayoutInflater.from(context)
                        .inflate(R.layout.layout_episode_tab_item_view,
                                tabLayout, false);
                tabView.setText(eachRange);
                tabView.setTag(eachRange);
                // The id equals the child index, which lets the tab click handler find a tab with
                // getChildAt(id).
                tabView.setId(idx);
                tabView.setOnClickListener(tabClickListener);
                tabLayout.addView(tabView);
                idx += 1;
            }

            if (tabLayout.getChildCount() > 0) {
                currentTab = 0;
                // The first tab is only marked selected here. Fake bold text is applied only by
                // the tab click handler.
                tabLayout.getChildAt(currentTab).setSelected(true);
            }

            // With fewer than two ranges the tab row is hidden, but the single tab still exists
            // and is loaded in onStart.
            if (pageRanges.size() < 2) {
                tabLayout.setVisibility(View.GONE);
            }
        }

        episodeList.setLayoutManager(new LinearLayoutManager(context));
        // A new adapter starts with view type 0, the loading row, until episodes or an error
        // arrive.
        adapter = new EpisodeAdapter();
        episodeList.setAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (DetailActivity) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable
            ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.episodes_view, container, false);
    }

    /**
     * Every RequestError on this bus shows the error row, whatever request type it carries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError requestError) {
        if (adapter != null) {
            adapter.setViewType(EpisodeAdapter.VIEW_TYPE_NETWORK_ERROR);
        }
    }

    /**
     * Runs on each start, so returning to the screen reloads the current range and re-reads the
     * history. If no tab exists, getChildAt returns null and loadEpisodes shows the empty row.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (cartoonId > -1) {
            View tabView = tabLayout.getChildAt(currentTab);
            loadEpisodes(tabView);
            registerEventBus();
        }
    }

    /**
     * Events without a key are neither dropped nor cached. In descending order, items [e1, e2, e3]
     * are shown as [e3, e2, e1]. The list is cached as the adapter holds it, so a later cache hit
     * needs no reversal.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEpisode(ChannelContentEvent<ComicDetailEpisodesResult
            .ComicEpisode> channelContentEvent) {
        if (channelContentEvent != null) {
            // A response for a range other than the current tab's is dropped.
            Bundle eventExtras = channelContentEvent.extras;
            String eventKey = eventExtras != null ? eventExtras.getString
                    ("episode_cache_key", null) : null;
            if (!TextUtils.isEmpty(eventKey) && !eventKey.equals(currentCacheKey)) {
                return;
            }
            if (channelContentEvent.items != null && !channelContentEvent.items
                    .isEmpty()) {
                if (order > 0) {
                    if (adapter != null) {
                        adapter.setEpisodes(channelContentEvent.items);
                    }
                } else {
                    ArrayList<ComicDetailEpisodesResult.ComicEpisode>
                            descList = new ArrayList<>();
                    for (int i = channelContentEvent.items.size() - 1; i >= 0;
                         i--) {
                        descList.add(channelContentEvent.items.get(i));
                    }
                    if (adapter != null) {
                        adapter.setEpisodes(descList);
                    }
                }

                if (!TextUtils.isEmpty(eventKey)) {
                    CacheManager.cacheEpisodes(eventKey, adapter
                            .getEpisodes());
                }
            } else {
                if (adapter != null) {
                    adapter.setViewType(EpisodeAdapter.VIEW_TYPE_EMPTY);
                }
            }
        } else {
            if (adapter != null) {
                adapter.setViewType(EpisodeAdapter.VIEW_TYPE_EMPTY);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle
            savedInstanceState) {
        // super is not called. The two views found here are first used in onActivityCreated, which
        // runs after this.
        episodeList = (RecyclerView) view.findViewById(R.id.episode_list_view);
        tabLayout = (LinearLayout) view.findViewById(R.id.episode_tabs_view);
    }

    public interface OnEpisodeClickListener {
        void onEpisodeClick(ComicDetailEpisodesResult.ComicEpisode
                                    comicEpisode);
    }

    /**
     * One view type applies to every row. Any type other than VIEW_TYPE_COMIC_ITEM shows exactly
     * one placeholder row.
     */
    private class EpisodeAdapter extends RecyclerView.Adapter {
        public static final int VIEW_TYPE_LOADING = 0;
        public static final int VIEW_TYPE_NETWORK_ERROR = 1;
        public static final int VIEW_TYPE_EMPTY = 2;
        public static final int VIEW_TYPE_COMIC_ITEM = 3;
        private ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes;
        private int viewType;
        /**
         * Kept in step with the episodes list by setEpisodes. setViewType leaves it alone.
         */
        private int itemCount;
        /**
         * Null until setHistory runs, and isInHistory iterates it while item rows are bound.
         */
        private List<EpisodeReadHistory> histories;

        private ArrayList<ComicDetailEpisodesResult.ComicEpisode>
        getEpisodes() {
            return episodes;
        }

        /**
         * An empty or null list switches to the empty row instead of showing zero items.
         */
        private void setEpisodes(ArrayList<ComicDetailEpisodesResult
                .ComicEpisode> episodes) {
            this.episodes = episodes;
            if (this.episodes == null || this.episodes.size() == 0) {
                itemCount = 0;
                viewType = VIEW_TYPE_EMPTY;
            } else {
                itemCount = this.episodes.size();
                viewType = VIEW_TYPE_COMIC_ITEM;
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int
                viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            if (viewType == VIEW_TYPE_COMIC_ITEM) {
                return itemCount;
            } else {
                return 1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((BaseHolder) holder, position);
        }

        /**
         * True for a paid episode, with fee above 0, whose feeStatus is false.
         */
        private boolean needsPurchase(ComicDetailEpisodesResult.ComicEpisode
                                              episode) {
            return episode.fee > 0 && !episode.feeStatus;
        }

        /**
         * A linear scan of the history for a matching episode id.
         */
        private boolean isInHistory(int episodeId) {
            for (EpisodeReadHistory episodeReadHistory : histories) {
                if (episodeReadHistory.episodeId == episodeId) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True whenever unlockDay is above 0, whatever the fee is.
         */
        private boolean isVipOnly(ComicDetailEpisodesResult.ComicEpisode
                                          episode) {
            return episode.unlockDay > 0;
        }

        /**
         * The error row is clickable and calls the retry listener. Item rows are inflated without
         * a parent, so width MATCH_PARENT (-1) and height WRAP_CONTENT (-2) are set directly. An
         * unknown view type returns null.
         */
        public BaseHolder createHolder(ViewGroup parent, int viewType) {
            BaseHolder holder = null;
            switch (viewType) {
                case VIEW_TYPE_LOADING:
                    LightLoadingView loadingView = new LightLoadingView
                            (context);
                    holder = new LoadingHolder(loadingView);
                    break;
                case VIEW_TYPE_NETWORK_ERROR:
                    View errorView = LayoutInflater.from
                            (context).inflate(R.layout.list_error_layout,
                            parent, false);
                    errorView.setOnClickListener(retryClickListener);
                    holder = new SpacerHolder(errorView);
                    break;
                case VIEW_TYPE_EMPTY:
                    View emptyLayout = LayoutInflater.from
                            (context).inflate(R.layout.loading_empty_view,
                            parent, false);
                    TextView emptyView = (TextView) emptyLayout.findViewById(R.id
                            .loading_empty_text);
                    emptyView.setText(R.string.detail_episode_null_text);
                    holder = new SpacerHolder(emptyLayout);
                    break;
                case VIEW_TYPE_COMIC_ITEM:
                    View itemView = LayoutInflater.from
                            (context).inflate(R.layout
                            .anthology_item_view, null);
                    itemView.setLayoutParams(new AbsListView.LayoutParams(-1,
                            -2));
                    holder = new ComicHolder(itemView);
                    break;
            }
            return holder;
        }

        /**
         * Leaves episodes and itemCount untouched. Switching back to VIEW_TYPE_COMIC_ITEM this way
         * would reuse the earlier count.
         */
        public void setViewType(int viewType) {
            this.viewType = viewType;
            notifyDataSetChanged();
        }

        /**
         * Only item rows are bound, because placeholder rows are fully set up when created. For
         * fee 5 with feeStatus false, the price shows "5", the unit is visible and the pay mark
         * appears. If unlockDay is also above 0, the unlock icon replaces the pay icon. With fee 0
         * and feeStatus false, the price view stays visible but empty.
         */
        public void bindHolder(BaseHolder holder, int position) {
            switch (getItemViewType(position)) {
                case VIEW_TYPE_COMIC_ITEM:
                    ComicHolder comicHolder = (ComicHolder) holder;
                    ComicDetailEpisodesResult.ComicEpisode episode =
                            episodes.get(position);
                    ImageLoader.loadImage(episode.imgUrl, comicHolder.coverView,
                            R.drawable.cover_default_bg);
                    comicHolder.titleView.setText(episode.title);
                    comicHolder.dateView.setText(UiUtil.formatDate(episode
                            .createdAt));
                    comicHolder.priceView.setVisibility(episode.feeStatus ? View
                            .GONE : View.VISIBLE);
                    comicHolder.priceView.setTypeface(FontLoader
                            .loadTypeface(context));
                    comicHolder.priceView.setText(episode.fee > 0 ? String
                            .valueOf(episode.fee) : "");
                    comicHolder.unitView.setVisibility(episode.fee > 0 &&
                            !episode.feeStatus ? View.VISIBLE : View.GONE);
                    if (needsPurchase(episode) || isVipOnly(episode)) {
                        comicHolder.payMarkView.setVisibility(View.VISIBLE);
                        if (isVipOnly(episode)) {
                            comicHolder.payMarkView.setImageResource(R.drawable
                                    .ic_mark_episode_state_unlock);
                        } else {
                            comicHolder.payMarkView.setImageResource(R
                                    .drawable.ic_mark_episode_state_pay);
                        }
                    } else {
                        comicHolder.payMarkView.setVisibility(View.GONE);
                    }
                    comicHolder.itemView.setOnClickListener
                            (episodeClickListener);
                    // The click listener reads this tag to pass the episode to the callback.
                    comicHolder.itemView.setTag(episode);
                    if (isInHistory(episode.episodesId)) {
                        comicHolder.titleView.setTextColor(getResources()
                                .getColor(R.color.gray_text_color));
                    } else {
                        comicHolder.titleView.setTextColor(getResources()
                                .getColor(R.color.grey_900_color));
                    }
            }
        }

        /**
         * The adapter redraws as soon as the history is set, so titles of read episodes turn grey
         * at once.
         */
        public void setHistory(List<EpisodeReadHistory> histories) {
            this.histories = histories;
            notifyDataSetChanged();
        }
    }
}
