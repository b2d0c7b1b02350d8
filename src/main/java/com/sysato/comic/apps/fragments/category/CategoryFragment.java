/*
 * Shows one channel's categories as a paged three-column grid. Setup runs in order: onCreateView
 * reads channel_id, onViewCreated builds the grid and adapter, and onActivityCreated creates a
 * private EventBus, registers on it and shows cached items. Requests go through ComicApi with that
 * bus, and their results come back on the main thread as ChannelContentEvent or RequestError.
 * First-page results are cached per channel, and that cache is the fallback when a request fails.
 * Reaching the bottom of the list or tapping load-more requests the next page, and retry requests
 * the first page again.
 */
package com.sysato.comic.apps.fragments.category;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mangadaily.comic.R;
import com.sysato.comic.adapter.CategoryAdapter;
import com.sysato.comic.apps.BaseActivity;
import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.logics.CacheManager;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.CategoryResult;
import com.bravovio.web.ChannelContentEvent;
import com.bravovio.web.RequestError;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CategoryFragment extends Fragment {
    private RecyclerView recyclerView;
    private CategoryAdapter adapter;

    // View type 0 takes one of the three columns, every other type spans the whole row
    private GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            switch (adapter.getItemViewType(position)) {
                case 0:
                    return 1;
                default:
                    return 3;
            }
        }
    };

    /**
     * Offsets depend on position % 3, and each column loses 2/3 of the padding in total, which
     * keeps the cells equal width. For example, with a padding of 15, the three columns get 0/10,
     * 5/5 and 10/0 left/right. Every cell also gets 3× padding above and 2× padding below.
     */
    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = parent.getChildLayoutPosition(view);
            int padding = (int) getResources().getDimension(R.dimen.padding_5_size);
            if (position % 3 == 0) {
                outRect.left = 0;
                outRect.right = padding * 2/3;
            } else if (position % 3 == 1) {
                outRect.left = padding/3;
                outRect.right = padding/3;
            } else {
                outRect.left = padding * 2/3;
                outRect.right = 0;
            }
            outRect.top = padding * 3;
            outRect.bottom = padding * 2;
        }
    };

    /**
     * Set from the arguments in onCreateView, then used for every request and as the cache key.
     */
    private int channelId;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
                // The tag must be a CategoryItem, because any other non-null tag makes this cast
                // throw.
                CategoryResult.CategoryItem item = (CategoryResult.CategoryItem) tag;
                v.getId();
                ((BaseActivity) getActivity()).openUri(((BaseActivity) getActivity()).buildCartoonUri(item.id, false));
            }
        }
    };

    /**
     * RecyclerView滚动监听器
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // onScrolled fires on every scroll step, so the adapter's canLoadMore check gates each
            // next-page request, which puts the adapter in load state 1 first.
            if (isScrolledToBottom(recyclerView) && adapter.canLoadMore()) {
                // 加载第二页及后续页
                adapter.setLoadState(1);
                ComicApi.requestMoreCategoryList(channelId, eventBus);
            }
        }
    };
    private EventBus eventBus;

    private final View.OnClickListener loadMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tapping load-more sets load state 1 and asks for the next page, the same as
            // scrolling to the bottom.
            adapter.setLoadState(1);
            ComicApi.requestMoreCategoryList(channelId, eventBus);
        }
    };

    private final View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Retry sets load state 2 and requests the first page again.
            adapter.setLoadState(2);
            ComicApi.requestCategoryList(channelId, eventBus);
        }
    };

    public static CategoryFragment newInstance(int channelId) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putInt("channel_id", channelId);
        fragment.setArguments(args);
        return fragment;
    }

    protected boolean isScrolledToBottom(RecyclerView v) {
        // The list counts as at the bottom when extent plus offset reaches the range. For example,
        // an extent of 800 and an offset of 1200 against a range of 2000 is true. A null view
        // returns false.
        if (v != null && v.computeVerticalScrollExtent() + v.computeVerticalScrollOffset() >= v.computeVerticalScrollRange()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each fragment gets its own bus, so only this fragment's request results reach its
        // subscribers. It is registered before loadCachedCategories because that call is handed
        // the bus.
        eventBus = new EventBus();
        eventBus.register(this);

        // This relies on adapter already existing, since onViewCreated runs before
        // onActivityCreated.
        loadCachedCategories();
    }

    private void loadCachedCategories() {
        ArrayList<CategoryResult.CategoryItem> categoryItems = ComicApi.loadCategoryItems(getContext(), channelId, eventBus);
        // Cached items are shown with hasMore false. An empty cache sets load state 2 instead.
        if (categoryItems.size() > 0) {
            adapter.setCategoryItems(categoryItems, false);
        } else {
            adapter.setLoadState(2);
        }

        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here so channelId is set before onViewCreated passes it to the adapter.
        channelId = getArguments().getInt("channel_id");
        View view = inflater.inflate(R.layout.activity_category_fragment_section, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bus exists only once onActivityCreated has run, hence the null check.
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        // Only category list and category-more errors change the state, but the adapter is
        // refreshed after any error. With cached items available, paging stops and the state
        // becomes 0. Otherwise a failed next-page request sets 3 and a failed first-page request
        // sets 4.
        if (error.requestType == AppConstants.REQUEST_CATEGORY_MORE || error.requestType == AppConstants.REQUEST_CATEGORY_LIST) {
            List<CategoryResult.CategoryItem> categoryItems = CacheManager
                    .loadCategoryList(getContext(), CacheManager.categoryListKey(channelId));
            if (!categoryItems.isEmpty()) {
                // Cached items are shown, so stop paging
                adapter.hasMore = false;
                adapter.setLoadState(0);
            } else if (error.requestType == AppConstants.REQUEST_CATEGORY_MORE) {
                adapter.setLoadState(3);
            } else {
                adapter.setLoadState(4);
            }
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.category_list_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(itemDecoration);
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        adapter = new CategoryAdapter(getActivity());
        adapter.setLoadMoreClickListener(loadMoreListener);
        adapter.setRetryClickListener(retryListener);
        adapter.setItemClickListener(itemClickListener);
        adapter.setChannelId(channelId);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setAdapter(adapter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getChannelContent(ChannelContentEvent event) {
        if (event != null) {
            ArrayList<CategoryResult.CategoryItem> categoryItems = event.items;
            // The event's items and hasMore flag are handed straight to the adapter.
            adapter.setCategoryItems(categoryItems, event.hasMore);
            // Only first-page results are saved under the channel's key, and that cached list is
            // what onRequestError reads back.
            if (AppConstants.REQUEST_CATEGORY_LIST == event.requestType) {
                CacheManager.saveCategoryList(getContext(), CacheManager.categoryListKey(channelId), categoryItems);
            }
        }

        adapter.notifyDataSetChanged();
    }
}
