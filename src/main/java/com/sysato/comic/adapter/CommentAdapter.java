/*
 * Shows a list of comments followed by at most one status row, whose type comes from state.
 * setComments, clear, removeComment and setState change itemCount and state. getItemCount and
 * getItemViewType derive rows from them. The state codes are the same numbers as the TYPE_
 * constants, so a non-zero state is returned as the view type of the row after the comments.
 * bindHolder fills only comment rows; the status holders are complete when created. Listeners are
 * read when a holder is created or bound, so they should be set before the list first shows.
 */
package com.sysato.comic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.LightLoadingView;
import com.sysato.comic.layouts.holders.BaseHolder;
import com.sysato.comic.layouts.holders.LoadingHolder;
import com.sysato.comic.layouts.holders.SpacerHolder;
import com.sysato.comic.layouts.items.CommentItemView;
import com.sysato.comic.models.ApiCommentsList;

import java.util.ArrayList;

public class CommentAdapter extends RecyclerView.Adapter {

	private Context context;

	private View.OnClickListener networkRetryListener;
	private View.OnClickListener listRetryListener;
	private View.OnClickListener itemClickListener;
	private View.OnClickListener menuClickListener;
	private View.OnClickListener likeClickListener;

	private ArrayList<ApiCommentsList.CommentItem> comments;

	private int state;
	private boolean hasMore;
	private int itemCount;

	public static final int TYPE_COMMON_HOLDER = 0x00;
	public static final int TYPE_EMPTY_SPACER = 0x01;
	public static final int TYPE_LOADING_HOLDER = 0x02;
	private static final int TYPE_FOOT_LOADING_HOLDER = 0x03;
	private static final int TYPE_HEADER_ERROR = 0x04;
	private static final int TYPE_FOOTER_ERROR = 0x05;

	/**
	 * Only wraps the view. Binding works through holder.itemView.
	 */
	private class CommentHolder extends BaseHolder {

		public CommentHolder(View itemView) {
			super(itemView);
		}

	}

	public CommentAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Both loading types share the same LightLoadingView holder. An unknown type returns null.
	 */
	public BaseHolder createHolder(ViewGroup parent, int viewType) {
		BaseHolder holder = null;

		switch(viewType) {
			case TYPE_COMMON_HOLDER: {
				CommentItemView view = new CommentItemView(context);
				holder = new CommentHolder(view);
				break;
			}
				case TYPE_EMPTY_SPACER: {
				View spacerView = LayoutInflater.from(context).inflate(R.layout.loading_empty_view, parent, false);
				TextView textView = (TextView) spacerView.findViewById(R.id.loading_empty_text);
				textView.setText(R.string.detail_comment_null_text);
				// getDimension returns pixels as a float; the cast truncates it.
				int padding = (int) context.getResources().getDimension(R.dimen.padding_50);
				spacerView.setPadding(0, padding, 0, padding);
				holder = new SpacerHolder(spacerView);
				break;
			}
			case TYPE_HEADER_ERROR: {
				View headView = LayoutInflater.from(context).inflate(R.layout.list_error_layout, parent, false);
				// The whole inflated error view is the click target, for both the header and the
				// footer error.
				headView.setOnClickListener(networkRetryListener);
				holder = new SpacerHolder(headView);
				break;
			}
			case TYPE_LOADING_HOLDER:
			case TYPE_FOOT_LOADING_HOLDER: {
				LightLoadingView loadingView = new LightLoadingView(context);
				holder = new LoadingHolder(loadingView);
				break;
			}
			case TYPE_FOOTER_ERROR: {
				View listFooterView = LayoutInflater.from(context).inflate(R.layout.list_error_layout, parent, false);
				listFooterView.setOnClickListener(listRetryListener);
				holder = new SpacerHolder(listFooterView);
				break;
			}
		}

		return holder;
	}

	/**
	 * Drops the list and moves to state 2, so getItemCount yields the single loading row.
	 */
	public void clear() {
		comments = null;
		itemCount = 0;

		setState(2);
	}

	public void setState(int state) {
		this.state = state;
		notifyDataSetChanged();
	}

	/**
	 * itemCount is set before setState because setState calls notifyDataSetChanged, which reads
	 * itemCount straight away.
	 */
	public void setComments(ArrayList<ApiCommentsList.CommentItem> comments, boolean hasMore) {
		this.comments = comments;
		this.hasMore = hasMore;
		if(this.comments == null || this.comments.size() == 0) {
			itemCount = 0;
			setState(1);
		} else {
			itemCount = this.comments.size();
			setState(0);
		}
	}

	/**
	 * A null list or an out-of-range position returns null and changes nothing. Removing the last
	 * comment switches to the empty spacer, so one row remains; hasMore is left as it was.
	 * Example: with 3 comments and no more pages, removing index 1 leaves 2 rows.
	 */
	public ApiCommentsList.CommentItem removeComment(int position) {
		ApiCommentsList.CommentItem item = null;

		if(this.comments != null && position >= 0 && position < comments.size()) {
			item = this.comments.remove(position);
			itemCount = this.comments.size();
			if(itemCount == 0) {
				state = TYPE_EMPTY_SPACER;
			}
			notifyDataSetChanged();
		}

		return item;
	}

	public ApiCommentsList.CommentItem getComment(int position) {
		ApiCommentsList.CommentItem item = null;
		// Null when the list is null or the position is past its end. bindHolder then leaves the
		// row unfilled.
		if(comments != null && position < comments.size()) {
			item = comments.get(position);
		}

		return item;
	}

	public boolean hasMore() {
		return hasMore;
	}

	@Override
	public int getItemCount() {
		return state == 0x00 ? itemCount + (hasMore ? 0x01 : 0x00) : itemCount + 1;
	}

	// Rows past the comments show the loading footer or the current state view
	@Override
	public int getItemViewType(int position) {
		return position >= itemCount ? (state == TYPE_COMMON_HOLDER && hasMore ? TYPE_FOOT_LOADING_HOLDER : state) : 0x00;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder t, int i) {
		bindHolder((BaseHolder) t, i);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createHolder(viewGroup, i);
	}

	public void setNetworkRetryListener(View.OnClickListener listener) {
		networkRetryListener = listener;
	}

	public void setListRetryListener(View.OnClickListener listener) {
		this.listRetryListener = listener;
	}

	public void setItemClickListener(View.OnClickListener listener) {
		itemClickListener = listener;
	}

	public void setMenuClickListener(View.OnClickListener listener) {
		menuClickListener = listener;
	}

	public void setLikeClickListener(View.OnClickListener clickListener) {
		likeClickListener = clickListener;
	}

	public void bindHolder(BaseHolder holder, int position) {

		switch(getItemViewType(position)) {
			case TYPE_COMMON_HOLDER: {

				CommentItemView view = (CommentItemView) holder.itemView;
				ApiCommentsList.CommentItem item = getComment(position);
				if(item != null) {
					view.loadAvatar(context, item.imageUrl);
					view.setUserName(item.nickname);
					view.setContent(item.content);
					view.setUserId(item.userId);
					view.setIsAuthor(item.isTypeTwo());
					view.setMarkView(item.labelImage);
					view.setDate(item.createdAt);
					view.setCommentId(item.id);
					view.setLikeCount(item.likeCount);
					view.setCommentCount(item.commentCount);
					view.setIsLike(item.isLiked());
					// After removeComment shifts positions, notifyDataSetChanged rebinds each row,
					// so the stored position is refreshed.
					view.setPosition(position);
					view.setTag(item);
					view.setMenuClickListener(menuClickListener);
					view.setLikeClickListener(likeClickListener);
					view.setOnClickListener(itemClickListener);
					// Called after all content is set so the view measures with its final text and
					// counts.
					view.requestRemeasure();
				}

				break;
			}
		}
	}

}
