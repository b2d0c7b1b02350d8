/*
 * Abstract base for lists that mix subclass content rows with status views: loading, empty,
 * network error, list error and an optional head view. Subclasses supply the content holder, the
 * row count, content binding and whether position 0 is a header. getItemViewType puts edgeViewType
 * at the first and last content positions, createStatusHolder builds or reuses the matching view,
 * and bindStatusHolder binds only common rows. getItemCount is just getContentCount, so the
 * subclass's count has to include the header and any status rows.
 */
package com.sysato.comic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.LoadingView;
import com.sysato.comic.layouts.LightLoadingView;
import com.sysato.comic.layouts.holders.BaseHolder;
import com.sysato.comic.layouts.holders.ButtonHolder;
import com.sysato.comic.layouts.holders.FooterHolder;
import com.sysato.comic.layouts.holders.HeaderHolder;
import com.sysato.comic.layouts.holders.LoadingHolder;
import com.sysato.comic.layouts.holders.LoadingViewHolder;
import com.sysato.comic.layouts.holders.SpacerHolder;
import com.sysato.comic.logics.UserPrefs;
import com.bravovio.image.ImageLoadCallback;

import java.util.ArrayList;

public abstract class StatusRecyclerAdapter extends RecyclerView.Adapter {

	protected Context context;
	protected View.OnClickListener retryClickListener;
	/**
	 * Starts at 6, the TYPE_HEAD_HOLDER value. Set to TYPE_COMMON_HOLDER to show content rows
	 * only.
	 */
	protected int edgeViewType;

	private View headView;
	private LoadingView loadingView;
	private LightLoadingView footerView;
	private View networkErrorView;
	private View listErrorView;
	private View emptyView;

	private int width;
	private int height;
	private int headHeight;
	private int horizontalSpacing;
	private int bottomOffset;
	private int extraOffset;

	private String emptyText;

	/**
	 * Static, so one list is shared by every instance of every subclass. It is passed with the URL
	 * to UserPrefs.showImageWithAnimation.
	 */
	private static final ArrayList<String> imageTags = new ArrayList<String>();

	public static final int TYPE_COMMON_HOLDER = 0x00;
	public static final int TYPE_LOADING_VIEW = 0x01;
	public static final int TYPE_LOADING_HOLDER = 0x02;
	public static final int TYPE_EMPTY_SPACER = 0x03;
	public static final int TYPE_HEADER_ERROR = 0x04;
	public static final int TYPE_FOOTER_ERROR = 0x05;
	public static final int TYPE_HEAD_HOLDER = 0x06;

	protected ImageLoadCallback imageLoadCallback = new ImageLoadCallback() {

		@Override
		public void onFailed(Object target, int resid) {
			// Puts the fallback resource in place only when the target is an ImageView.
			if(target != null && target instanceof ImageView) {
				((ImageView)target).setImageResource(resid);
			}
		}

		@Override
		public void onLoaded(Object target, Bitmap bmp) {
			if(target != null && bmp != null && target instanceof ImageView) {
				ImageView iv = (ImageView)target;
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setImageBitmap(bmp);
				// The ImageView's tag must hold a String or null, or this cast throws.
				String url = (String) iv.getTag();
				UserPrefs.showImageWithAnimation(context, iv, imageTags, url);
			}
		}
	};

	public abstract BaseHolder createContentHolder();

	public abstract int getContentCount();

	public abstract void bindContentHolder(BaseHolder holder, int position);

	public abstract boolean hasHeader();

	public StatusRecyclerAdapter(Context context) {
		this.context = context;
		edgeViewType = 6;
		emptyText = context.getString(R.string.views_empty_text);
	}

	/**
	 * Status views are cached in fields and reused; a new View is built when the cached one already
	 * has a parent. Sizes from setLayoutSizes only take effect on views built after they are set.
	 * Unknown types return null.
	 */
	public BaseHolder createStatusHolder(ViewGroup parent, int viewType) {
		BaseHolder holder = null;

		switch(viewType) {
			case TYPE_COMMON_HOLDER: {
				holder = createContentHolder();
				break;
			}
			case TYPE_HEADER_ERROR: {
				// A cached view that already has a parent sits in another row, so a new one is
				// inflated and the field then points to it.
				if(networkErrorView == null || networkErrorView.getParent() != null) {
					networkErrorView = LayoutInflater.from(context).inflate(R.layout.network_error_layout, null);
					networkErrorView.setLayoutParams(new AbsListView.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
				}
				holder = new HeaderHolder(networkErrorView);
				// The listener is attached on every create, so a later setRetryClickListener
				// reaches the cached view the next time it is used.
				networkErrorView.setOnClickListener(retryClickListener);
				break;
			}
			case TYPE_FOOTER_ERROR: {
				if(listErrorView == null || listErrorView.getParent() != null) {
					listErrorView = LayoutInflater.from(context).inflate(R.layout.list_error_layout, null);
					listErrorView.setLayoutParams(new AbsListView.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				holder = new FooterHolder(listErrorView);
				listErrorView.findViewById(R.id.list_error_btn).setOnClickListener(retryClickListener);
				break;
			}
			case TYPE_LOADING_VIEW: {
				if(loadingView == null || loadingView.getParent() != null) {
					loadingView = new LoadingView(context);
					// Height fills what is left below the head. Example: height 1000, headHeight
					// 120 and bottomOffset 80 give 800 pixels.
					loadingView.setLayoutParams(new AbsListView.LayoutParams(
							width,
							height - headHeight - bottomOffset));
				}
				holder = new LoadingViewHolder(loadingView);
				break;
			}
			case TYPE_LOADING_HOLDER: {
				if(footerView == null || footerView.getParent() != null) {
					footerView = new LightLoadingView(context);
					footerView.setLayoutParams(new AbsListView.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				holder = new LoadingHolder(footerView);
				break;
			}
			case TYPE_EMPTY_SPACER: {
				if(emptyView == null || emptyView.getParent() != null) {
					emptyView = LayoutInflater.from(context).inflate(R.layout.loading_empty_view, null);
					emptyView.setLayoutParams(new AbsListView.LayoutParams(
							width,
							height - headHeight - bottomOffset));
				}
				holder = new SpacerHolder(emptyView);
				TextView textView = (TextView) emptyView.findViewById(R.id.loading_empty_text);
				textView.setText(emptyText);
				break;
			}
			case TYPE_HEAD_HOLDER: {
				// Built once and then reused without the parent check the other views make. Its
				// height is fixed by the headHeight set at that time.
				if(headView == null) {
					headView = LayoutInflater.from(context).inflate(R.layout.activity_list_head_view, parent, false);
					headView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						headHeight));
				}
				holder = new ButtonHolder(headView);
				break;
			}
		}

		return holder;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
		return createStatusHolder(viewGroup, type);
	}

	public final void setEdgeViewType(int edgeViewType) {
		this.edgeViewType = edgeViewType;
		// The full refresh rebinds the edge rows so they pick up the new type.
		notifyDataSetChanged();
	}

	/**
	 * Does not notify. The values take effect on status views built afterwards.
	 */
	public final void setLayoutSizes(int width, int height, int bottomOffset,
			int horizontalSpacing, int headHeight, int extraOffset) {

		this.width = width;
		this.height = height;
		this.bottomOffset = bottomOffset;
		this.horizontalSpacing = horizontalSpacing;
		this.headHeight = headHeight;
		this.extraOffset = extraOffset;
	}

	public final void setRetryClickListener(View.OnClickListener listener) {
		retryClickListener = listener;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindStatusHolder((BaseHolder) holder, position);
	}

	public void bindStatusHolder(BaseHolder viewHolder, int position) {
		switch(getItemViewType(position)) {
			case TYPE_COMMON_HOLDER: {
				bindContentHolder(viewHolder, position);
				break;
			}
		}
	}

	// The first and last content rows show the edge state view unless it is the common type
	@Override
	public int getItemViewType(int position) {
		// Example with a header and 5 rows: position 0 is the head, positions 1 and 4 take
		// edgeViewType, and 2 and 3 are content. With a header and 2 rows, position 1 is both
		// first and last.
		if (hasHeader()) {
			if (position == 0)
				return TYPE_HEAD_HOLDER;
			else {
				if (position == 1 || position == getContentCount() - 1) {
					if (edgeViewType != TYPE_COMMON_HOLDER) {
						return edgeViewType;
					}
				}
			}
		} else {
			// Without a header and with one row, position 0 is both first and last, so that single
			// row shows the status view.
			if (position == 0 || position == getContentCount() - 1) {
				if (edgeViewType != TYPE_COMMON_HOLDER) {
					return edgeViewType;
				}
			}
		}
		return TYPE_COMMON_HOLDER;
	}

	@Override
	public int getItemCount() {
		return getContentCount();
	}
}
