/*
 * Shows search results as CartoonItemView cards, followed by a trailing row whose type depends on
 * viewState and hasMore. setResults stores the list and the more flag, sets resultCount and then
 * switches viewState through setState, which notifies the RecyclerView: 5 for an empty result and
 * 0 otherwise. getItemViewType returns 0 for result rows, 2 for the load-more row when the state
 * is 0 and more results exist, and otherwise the state itself. createHolder builds the matching
 * holder for each type: a full-size loading view, a wrap-height light loading view, a full-size
 * error view, a wrap-height error view with a retry button, or the empty-result hint. Only result
 * cards are bound per position; all the other rows are fully set up when they are created.
 */
package com.sysato.comic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.LightLoadingView;
import com.sysato.comic.layouts.LoadingView;
import com.sysato.comic.layouts.holders.BaseHolder;
import com.sysato.comic.layouts.holders.EmptyHolder;
import com.sysato.comic.layouts.holders.FooterHolder;
import com.sysato.comic.layouts.holders.HeaderHolder;
import com.sysato.comic.layouts.holders.LoadingHolder;
import com.sysato.comic.layouts.holders.LoadingViewHolder;
import com.sysato.comic.layouts.holders.SpacerHolder;
import com.sysato.comic.layouts.items.CartoonItemView;
import com.sysato.comic.models.SearchResult;

import java.util.ArrayList;

public class SearchResultAdapter extends RecyclerView.Adapter {
    private View.OnClickListener retryClickListener;
    private View.OnClickListener errorClickListener;
    /**
     * This holds the size of the list as of the last setResults call. clear() sets it to 0 without
     * notifying the RecyclerView.
     */
    private int resultCount;
    private ArrayList<SearchResult.SearchItemResult> results;
    private boolean hasMore;
    private View.OnClickListener itemClickListener;
    private Context context;
    /**
     * When it is non-zero, viewState is also used as the view type of the trailing row, so it must
     * be one of the types that createHolder handles.
     */
    private int viewState;

    public SearchResultAdapter(final Context context) {
        this.hasMore = false;
        this.context = context;
    }

    /**
     * Returns null for a null list or an out-of-range index, so binding a non-result row does
     * nothing.
     */
    private SearchResult.SearchItemResult getResultAt(final int n) {
        if (this.results != null && n >= 0 && n < this.results.size()) {
            return this.results.get(n);
        }
        return null;
    }

    private boolean isEmpty() {
        return this.results == null || this.results.size() == 0;
    }

    public BaseHolder createHolder(final ViewGroup parent, final int viewType) {
        BaseHolder holder = null;
        switch (viewType) {
            case 0: {
                holder = new EmptyHolder(new CartoonItemView(this.context));
                break;
            }
            case 1: {
                final LoadingView view = new LoadingView(this.context);
                // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout constants, so this
                // loading view fills the list.
                view.setLayoutParams(new AbsListView.LayoutParams(-1, -1));
                holder = new LoadingViewHolder(view);
                break;
            }
            case 2: {
                final LightLoadingView view2 = new LightLoadingView(this.context);
                view2.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
                holder = new LoadingHolder(view2);
                break;
            }
            case 3: {
                final View inflate = LayoutInflater.from(this.context).inflate(R.layout.list_error_layout, (ViewGroup)null);
                inflate.setLayoutParams(new AbsListView.LayoutParams(-1, -1));
                // The listener is read when the holder is created, so errorClickListener must be
                // set before this row first appears.
                inflate.setOnClickListener(this.errorClickListener);
                holder = new HeaderHolder(inflate);
                break;
            }
            case 4: {
                final View inflate2 = LayoutInflater.from(this.context).inflate(R.layout.list_error_layout, (ViewGroup)null);
                inflate2.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
                inflate2.findViewById(R.id.list_error_btn).setOnClickListener(this.retryClickListener);
                holder = new FooterHolder(inflate2);
                break;
            }
            case 5: {
                final View inflate3 = LayoutInflater.from(this.context).inflate(R.layout.loading_empty_view, (ViewGroup)null);
                ((TextView)inflate3.findViewById(R.id.loading_empty_text)).setText(R.string.search_result_is_empty_hint);
                inflate3.setLayoutParams(new AbsListView.LayoutParams(-1, -1));
                holder = new SpacerHolder(inflate3);
                break;
            }
        }
        return holder;
    }

    /**
     * This empties the same list object that was passed to setResults, so the caller's list is
     * cleared too. viewState is left as it is.
     */
    public void clear() {
        if (this.results != null) {
            this.results.clear();
            this.hasMore = false;
            this.resultCount = 0;
        }
    }

    public void setState(final int viewState) {
        this.viewState = viewState;
        this.notifyDataSetChanged();
    }

    public void setItemClickListener(final View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void bindViewHolder(final BaseHolder baseHolder, final int position) {
        // Only result rows need binding per position; the other row types are fully set up in
        // createHolder.
        switch (this.getItemViewType(position)) {
            case 0: {
                final CartoonItemView cartoonItemView = (CartoonItemView)((EmptyHolder)baseHolder).itemView;
                final SearchResult.SearchItemResult result = this.getResultAt(position);
                if (result != null) {
                    cartoonItemView.setCover(result.imgUrl);
                    cartoonItemView.setTitle(result.title);
                    cartoonItemView.setEpisodes(result.episodesCount, result.status);
                    cartoonItemView.setWatch(result.watchCount);
                    cartoonItemView.setLike(result.likeCount);
                    cartoonItemView.setTag (result);
                    cartoonItemView.setOnClickListener(this.itemClickListener);
                    cartoonItemView.requestRemeasure();
                    break;
                }
                break;
            }
        }
    }

    public void setResults(final ArrayList<SearchResult.SearchItemResult> results, final boolean hasMore) {
        this.results = results;
        this.hasMore = hasMore;
        // isEmpty covers both a null list and an empty one.
        if (this.isEmpty()) {
            this.resultCount = 0;
            this.setState(5);
        }
        else {
            this.resultCount = this.results.size();
            this.setState(0);
        }
    }

    public void setErrorClickListener(final View.OnClickListener errorClickListener) {
        this.errorClickListener = errorClickListener;
    }

    public boolean hasMore() {
        return this.hasMore;
    }

    public int getResultCount() {
        return this.resultCount;
    }

    public void setRetryClickListener(final View.OnClickListener retryClickListener) {
        this.retryClickListener = retryClickListener;
    }

    @Override
    public int getItemCount() {
        if (this.viewState == 0) {
            // For example, 20 results with hasMore give 21 rows, the last of type 2; without
            // hasMore there are 20 rows.
            return this.resultCount + (this.hasMore ? 1 : 0);
        }
        // Any non-zero state adds exactly one row; for example, state 3 with no results shows a
        // single error row.
        return this.resultCount + 1;
    }

    // Rows past the results show the load-more footer or the current state view
    @Override
    public int getItemViewType(final int n) {
        if (n < this.resultCount) {
            return 0;
        }
        // In state 0 the trailing row exists only when hasMore is true, matching the count in
        // getItemCount.
        if (this.viewState == 0 && this.hasMore) {
            return 2;
        }
        return this.viewState;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder t, final int n) {
        this.bindViewHolder((BaseHolder)t, n);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        return this.createHolder(viewGroup, viewType);
    }
}
