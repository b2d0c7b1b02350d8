/*
 * Drives a RecyclerView with a grid of category items followed by at most one status row.
 * setCategoryItems and setLoadState set itemCount, hasMore and state, and each call ends in
 * notifyDataSetChanged. getItemCount and getItemViewType turn those three fields into rows.
 * onCreateViewHolder and onBindViewHolder hand off to createHolder and bindHolder, which switch on
 * the view type. A non-zero state is returned directly as the view type of the row after the
 * items, so state codes must match the cases in createHolder.
 */
package com.sysato.comic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.LoadingView;
import com.sysato.comic.layouts.LightLoadingView;
import com.sysato.comic.layouts.holders.BaseHolder;
import com.sysato.comic.layouts.holders.FooterHolder;
import com.sysato.comic.layouts.holders.HeaderHolder;
import com.sysato.comic.layouts.holders.LoadingHolder;
import com.sysato.comic.layouts.holders.LoadingViewHolder;
import com.sysato.comic.layouts.holders.PlainHolder;
import com.sysato.comic.layouts.holders.SpacerHolder;
import com.sysato.comic.layouts.items.CartoonGridItemView;
import com.sysato.comic.models.CategoryResult;
import com.bravovio.image.ImageLoader;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter {

	private Context context;
	private int channelId;
	private int itemCount;
	private int columnCount;
	private float dpiX;

	private View.OnClickListener networkRetryListener;
	private View.OnClickListener listRetryListener;
	private View.OnClickListener itemClickListener;

	/**
	 * Kept by reference. Positions 0 to itemCount - 1 index this list directly.
	 */
	private ArrayList<CategoryResult.CategoryItem> categoryItems;
	public boolean hasMore = false;
	/**
	 * 0 means the items are shown. Any other value is used as the view type of the trailing row,
	 * so it should be one of createHolder's cases 1 to 5.
	 */
	public int state;

	// Shrinks bitmaps to two thirds on 320 dpi screens
	private ImageLoader.BitmapScaler bitmapScaler = new ImageLoader.BitmapScaler() {
		@Override
		public Bitmap scale(Bitmap bmp) {
			// Exact float comparison against the xdpi read in the constructor, so a screen
			// reporting 319.5 is left unscaled. For example, a 300x450 bitmap becomes 200x300
			// through integer division, and the source bitmap is recycled.
			if(dpiX == 320) {
				int w = bmp.getWidth();
				int h = bmp.getHeight();
				Bitmap newBmp = Bitmap.createScaledBitmap(bmp, w * 2 / 3, h * 2 / 3, true);
				bmp.recycle();
				bmp = newBmp;
			}

			return bmp;
		}
	};

	public CategoryAdapter(Context context) {
		this.context = context;
		dpiX = this.context.getResources().getDisplayMetrics().xdpi;
	}

	/**
	 * Maps view types to holders: 0 is a grid item, 1 a light loading footer, 2 a full loading
	 * view, 3 a list-error footer, 4 a full-size network-error view and 5 the empty-content text.
	 * Any other type returns null.
	 */
	public BaseHolder createHolder(ViewGroup parent, int viewType) {
		BaseHolder holder = null;

		switch(viewType) {
			case 0x00: {
				CartoonGridItemView view = new CartoonGridItemView(context);
				holder = new PlainHolder(view);
				break;
			}
			case 0x01: {
				LightLoadingView loadView = new LightLoadingView(context);
				holder = new LoadingHolder(loadView);
				break;
			}
			case 0x02: {
				LoadingView loadingView = new LoadingView(context);
				holder = new LoadingViewHolder(loadingView);
				break;
			}
			case 0x03: {
				View footerView = LayoutInflater.from(context).inflate(R.layout.list_error_layout, parent, false);
				footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// The listener is read when the holder is created. Setting it later does not reach
				// views that already exist.
				footerView.findViewById(R.id.list_error_btn).setOnClickListener(listRetryListener);
				holder = new FooterHolder(footerView);
				break;
			}
			case 0x04: {
				View headView = LayoutInflater.from(context).inflate(R.layout.list_error_layout, parent, false);
				headView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// The network-error view takes networkRetryListener, while the footer above takes
				// listRetryListener.
				headView.findViewById(R.id.list_error_btn).setOnClickListener(networkRetryListener);
				holder = new HeaderHolder(headView);
				break;
			}
			case 0x05: {
				View spacerView = LayoutInflater.from(context).inflate(R.layout.loading_empty_view, parent, false);
				TextView textView = (TextView) spacerView.findViewById(R.id.loading_empty_text);
				textView.setText(R.string.category_content_empty);
				spacerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				holder = new SpacerHolder(spacerView);
				break;
			}
		}

		return holder;
	}

	public final void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	public final void setItemClickListener(View.OnClickListener listener) {
		itemClickListener = listener;
	}

	public void bindHolder(BaseHolder holder, int position) {
		switch(getItemViewType(position)) {
			case 0x00: {
				// Type 0 is only returned for positions below itemCount, so this index is within
				// the list.
				CategoryResult.CategoryItem item = categoryItems.get(position);
				CartoonGridItemView view = (CartoonGridItemView) holder.itemView;

				if(item != null) {
					view.setCover(item.imgUrl);
					view.setTitle(item.title);
					view.setEpisodeCount(item.episodesCount);
					view.setId(item.id);
					// The item goes into the tag so that itemClickListener can read it back from
					// the clicked view.
					view.setTag(item);
					view.setOnClickListener(itemClickListener);
				}

				break;
			}
			case 0x02: {
				LoadingViewHolder lvh = (LoadingViewHolder) holder;
				// Full-size layout params are reapplied on every bind, not only at creation.
				lvh.loadingView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				break;
			}
		}

	}

	public void setCategoryItems(ArrayList<CategoryResult.CategoryItem> categoryItems, boolean hasMore) {
		this.hasMore = hasMore;
		this.categoryItems = categoryItems;
		// A null or empty list gives state 5, which shows a single empty-text row.
		if(this.categoryItems != null && this.categoryItems.size() > 0) {
			state = 0x00;
			itemCount = this.categoryItems.size();
		} else {
			state = 0x05;
			itemCount = 0;
		}
		notifyDataSetChanged();
	}

	public boolean hasMore() {
		return this.hasMore;
	}

	/**
	 * True only while the list shows its items and the server has more pages; any load in flight
	 * has set another state, so a page is asked for once.
	 */
	public boolean canLoadMore() {
		return hasMore && state == 0x00;
	}

	public void setLoadState(int state) {
		this.state = state;
		notifyDataSetChanged();
	}

	public void setLoadMoreClickListener(View.OnClickListener listener) {
		listRetryListener = listener;
	}

	public void setRetryClickListener(View.OnClickListener listener) {
		networkRetryListener = listener;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	@Override
	public int getItemCount() {
		// Worked example: with state 0 and 20 items, hasMore gives 21 rows (the last is the
		// loading footer) and no more pages gives 20. Any other state gives itemCount + 1; for
		// instance setLoadState(3) after 20 items gives 21 rows with the error footer last.
		return state == 0x00 ? itemCount + (hasMore ? 0x01 : 0x00) : itemCount + 1;
	}

	// Rows past the items show the loading footer or the current state view
	@Override
	public int getItemViewType(int position) {
		// When state is 0 and hasMore is false, no position reaches itemCount, so this branch only
		// runs for the footer or a state row.
		return position >= itemCount ? (state == 0x00 && hasMore ? 0x01 : state) : 0x00;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder t, int i) {
		bindHolder((BaseHolder) t, i);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createHolder(viewGroup, i);
	}

}
