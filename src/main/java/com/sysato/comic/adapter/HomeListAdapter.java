/*
 * Feeds a RecyclerView with a poster header row followed by one grid section per entry of
 * homeList.lists, on top of the status handling in StatusRecyclerAdapter. setData and
 * setDataWithStatus store both results together, set itemCount to the section count plus one for
 * the header, and reset the edge view type to 0; if either result or its array is null, they only
 * set a non-zero edge view type. While the edge view type is non-zero, getContentCount reports a
 * single row and view types come from the superclass. Holder creation and binding route through
 * createStatusHolder and bindStatusHolder, which handle type 10001 here and pass every other type
 * to the superclass.
 */
package com.sysato.comic.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.sysato.comic.layouts.holders.BaseHolder;
import com.sysato.comic.layouts.holders.GridItemHolder;
import com.sysato.comic.layouts.holders.ListItemHolder;
import com.sysato.comic.layouts.items.HomePosterView;
import com.sysato.comic.layouts.items.HomeSectionView;
import com.sysato.comic.models.HomeListResult;
import com.sysato.comic.models.HomePosterListResult;

public class HomeListAdapter extends StatusRecyclerAdapter {

    private HomeListResult homeList;
    private HomePosterListResult homePosterData;
    /**
     * Number of content rows: the sections plus one poster row. getContentCount reads it only
     * while the edge view type is 0.
     */
    private int itemCount;
    private View.OnClickListener itemClickListener;
    private View.OnClickListener moreClickListener;
    private View.OnClickListener posterClickListener;
    private Activity activity;

    public HomeListAdapter(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * position is already an index into lists, because bindContentHolder shifts it down by one;
     * nothing is bound while no list data is stored.
     */
    private void bindHomeListItem(final GridItemHolder holder, final int position) {
        if (homeList != null && homeList.lists != null) {
            final HomeListResult.HomeListData data = homeList.lists[position];
            holder.gridItemView.bindData(data, this.itemClickListener, this.moreClickListener);
        }
    }

    // View type 10001 is the poster header shown at the top of the list
    @Override
    public BaseHolder createStatusHolder(final ViewGroup viewGroup, final int viewType) {
        return viewType == 10001 ? new ListItemHolder(new HomePosterView(this.context)) :
                super.createStatusHolder(viewGroup, viewType);
    }

    @Override
    public void bindStatusHolder(final BaseHolder baseHolder, final int position) {
        // The poster row goes straight to this class's bindContentHolder, and every other view
        // type goes to the superclass.
        if (this.getItemViewType(position) == 10001) {
            this.bindContentHolder(baseHolder, position);
        } else {
            super.bindStatusHolder(baseHolder, position);
        }
    }

    public void setData(HomeListResult data, HomePosterListResult posterData) {
        // When this check fails, the previously stored results and itemCount are kept and only the
        // edge view type changes.
        if (data == null || data.lists == null || posterData == null || posterData.items == null) {
            setEdgeViewType(1);
        } else {
            this.homePosterData = posterData;
            this.homeList = data;
            // For example, 5 sections give itemCount 6: row 0 is the poster and rows 1 to 5 are
            // sections.
            itemCount = homeList.lists.length + 1;
            setEdgeViewType(0);
        }
    }

    @Override
    public boolean hasHeader() {
        // Returning false lets getItemViewType claim position 0 for the poster row.
        return false;
    }

    @Override
    public BaseHolder createContentHolder() {
        final HomeSectionView homeSectionView = new HomeSectionView(this.activity);
        return new GridItemHolder(homeSectionView);
    }

    public void setPosterClickListener(final View.OnClickListener posterClickListener) {
        this.posterClickListener = posterClickListener;
    }
    @Override
    public void bindContentHolder(final BaseHolder baseHolder, final int index) {
        // Both checks are needed because position 0 only has type 10001 while the edge view type
        // is 0.
        if (index == 0 && this.getItemViewType(index) == 10001) {
            final ListItemHolder listItemHolder = (ListItemHolder) baseHolder;
            listItemHolder.listItemView.setPosterData(this.homePosterData);
            listItemHolder.listItemView.setOnPosterClickListener(this.posterClickListener);
        }
        else if (1 <= index && index < this.getContentCount()) {
            int m = index - 1;
            this.bindHomeListItem((GridItemHolder) baseHolder, m);
        }
    }

    public void setDataWithStatus(HomeListResult items, HomePosterListResult posters) {
        if (items == null || items.lists == null || posters == null || posters.items == null) {
            // This matches setData, but a failed check sets edge view type 4 instead of 1.
            setEdgeViewType(4);
        } else {
            this.homePosterData = posters;
            this.homeList = items;
            this.itemCount = this.homeList.lists.length + 1;
            setEdgeViewType(0);
        }
    }

    @Override
    public int getContentCount() {
        if (this.edgeViewType != 0) {
            return 1;
        } else {
            return this.itemCount;
        }
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setMoreClickListener(View.OnClickListener moreClickListener) {
        this.moreClickListener = moreClickListener;
    }

    @Override
    public int getItemViewType(final int position) {
        // Any non-zero edge view type hands every position, including 0, to the superclass.
        if (this.edgeViewType != 0) {
            return super.getItemViewType(position);
        }
        if (!this.hasHeader() && position == 0) {
            return 10001;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
        this.bindStatusHolder((BaseHolder) baseHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // RecyclerView passes the view type as this second argument, and createStatusHolder
        // switches on it.
        return this.createStatusHolder(viewGroup, position);
    }
}
