/*
 * Lets the user pick episodes to download. allEpisodes is the full set, shownEpisodes the rows on
 * screen, and lockedEpisodes the ones that cannot be picked. Selection is kept in selectedMap,
 * keyed by episodesId, with running selectedCount and selectedSize totals that are reported to a
 * DownloadSelectActivity context after each change. state is the view type of every row: 0
 * loading, 1 error, 2 episodes, 3 empty. setAllEpisodes and setLockedEpisodes must run before
 * episode rows bind, because getEpisodeState reads both lists.
 */
package com.sysato.comic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.apps.DownloadSelectActivity;
import com.sysato.comic.download.storage.StorageUtils;
import com.sysato.comic.layouts.LoadingView;
import com.sysato.comic.layouts.holders.BaseHolder;
import com.sysato.comic.layouts.holders.ComicHolder;
import com.sysato.comic.layouts.holders.HeaderHolder;
import com.sysato.comic.layouts.holders.LoadingViewHolder;
import com.sysato.comic.layouts.holders.SpacerHolder;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.bravovio.image.ImageLoader;

import java.util.ArrayList;

public class DownloadEpisodeAdapter extends RecyclerView.Adapter {

	private int itemCount;
	private Context context;
	private View.OnClickListener errorRetryListener;

	private ArrayList<ComicDetailEpisodesResult.ComicEpisode> allEpisodes;
	private ArrayList<ComicDetailEpisodesResult.ComicEpisode> shownEpisodes;
	// 被限制下载的话集
	private ArrayList<ComicDetailEpisodesResult.ComicEpisode> lockedEpisodes;

	/**
	 * Keyed by episodesId rather than by position, so a selection survives when shownEpisodes is
	 * replaced with another slice.
	 */
	private SparseBooleanArray selectedMap;
	private int selectedCount;
	/**
	 * Sum of episode.size over the selected episodes, in whatever unit formatSize takes.
	 */
	private long selectedSize;
	private int state;

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag holds the position in shownEpisodes, set in bindHolder.
			int realPosition = (Integer) v.getTag();
			ComicDetailEpisodesResult.ComicEpisode episode = shownEpisodes.get(realPosition);
			if(episode != null) {
				// Toggles the episode and adjusts both totals by that one episode. Example: with 2
				// selected totalling 30, tapping an unselected episode of size 10 gives 3 and 40.
				boolean isChecked = selectedMap.get(episode.episodesId, false);
				selectedMap.put(episode.episodesId, !isChecked);
				if(isChecked) {
					selectedCount--;
					selectedSize -= episode.size;
				} else {
					selectedCount++;
					selectedSize += episode.size;
				}
				// Rebinds only the tapped row, so its check mark follows the new map value.
				notifyItemChanged(realPosition);
				notifySelectionChanged();
			}
		}
	};

	private String formatSize(long size) {
		return StorageUtils.formatSize(size, 2);
	}

	public DownloadEpisodeAdapter(Context context) {
		this.context = context;
		selectedMap = new SparseBooleanArray();
		shownEpisodes = new ArrayList<ComicDetailEpisodesResult.ComicEpisode>();
	}

	// 0: selectable, 1: selected, 2: locked
	private int getEpisodeState(int position) {
		// position indexes allEpisodes. lockedEpisodes must be non-null before this runs.
		int episodeId = allEpisodes.get(position).episodesId;
		// A linear scan on every call. A locked episode reports 2 even if it is marked selected in
		// the map.
		for(ComicDetailEpisodesResult.ComicEpisode episode : lockedEpisodes) {
			if(episode.episodesId == episodeId) {
				return 0x02;
			}
		}

		ComicDetailEpisodesResult.ComicEpisode episode = allEpisodes.get(position);
		return selectedMap.get(episode.episodesId, false) ? 0x01 : 0x00;
	}

	private void notifySelectionChanged() {
		// Only a DownloadSelectActivity context receives the totals. With any other context the
		// counts still change but nothing is told.
		if(context != null &&context instanceof DownloadSelectActivity) {
			((DownloadSelectActivity)context).updateSelectedCount(selectedCount, formatSize(selectedSize));
		}
	}

	public BaseHolder createHolder(ViewGroup parent, int viewType) {
		BaseHolder holder = null;

		switch(viewType) {
			case 0x00: {
				LoadingView loadingView = new LoadingView(context);
				loadingView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				holder = new LoadingViewHolder(loadingView);
				break;
			}
			case 0x01: {
				// Inflated without a parent, so layout params are set explicitly.
				View errorView = LayoutInflater.from(context).inflate(R.layout.list_error_layout, null);
				errorView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				errorView.setOnClickListener(errorRetryListener);
				holder = new HeaderHolder(errorView);
				break;
			}
			case 0x02: {
				View episodeItemView = LayoutInflater.from(context).inflate(R.layout.anthology_item_view, null);
				episodeItemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				holder = new ComicHolder(episodeItemView);
				break;
			}
			case 0x03: {
				View spacerView = LayoutInflater.from(context).inflate(R.layout.loading_empty_view, parent, false);
				TextView textView = (TextView) spacerView.findViewById(R.id.loading_empty_text);
				textView.setText(R.string.detail_episode_null_text);
				spacerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				holder = new SpacerHolder(spacerView);
				break;
			}
		}

		return holder;
	}

	/**
	 * Adds only episodes in state 0, so ones already selected or locked are not counted twice.
	 * Example: 5 episodes with 1 locked and 1 selected adds 3 to selectedCount.
	 */
	public void selectAll() {
		if(allEpisodes != null) {
			for(int i = 0; i < allEpisodes.size(); i++) {
				if(getEpisodeState(i) == 0x00) {
					ComicDetailEpisodesResult.ComicEpisode episode = allEpisodes.get(i);
					selectedMap.put(episode.episodesId, true);
					selectedSize += episode.size;
					selectedCount++;
				}
			}
			notifyDataSetChanged();
			notifySelectionChanged();
		}
	}

	public void setState(int state) {
		this.state = state;
		notifyDataSetChanged();
	}

	/**
	 * itemCount and the empty test both use the new list. The totals are only reported when it has
	 * rows.
	 */
	public void setEpisodes(ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
		this.shownEpisodes = episodes;

		if(isEmpty()) {
			itemCount = 0;
			setState(0x03);
		} else {
			itemCount = episodes.size();
			setState(0x02);
			notifySelectionChanged();
		}
	}

	/**
	 * Writes false for every id in allEpisodes instead of emptying the map. Both totals are reset
	 * to zero together.
	 */
	public void clearSelection() {
		if (allEpisodes != null) {
			selectedCount = 0;
			selectedSize = 0;
			for(int i = 0; i < allEpisodes.size(); i++) {
				ComicDetailEpisodesResult.ComicEpisode episode = allEpisodes.get(i);
				selectedMap.put(episode.episodesId, false);
			}
			notifyDataSetChanged();
			notifySelectionChanged();
		}
	}

	/**
	 * Only a null or empty list changes state (to empty). A non-empty list leaves the state as it
	 * was.
	 */
	public void setAllEpisodes(ArrayList<ComicDetailEpisodesResult.ComicEpisode> allEpisodes) {
		this.allEpisodes = allEpisodes;

		if(allEpisodes == null || allEpisodes.size() == 0) {
			setState(3);
		}
	}

	/**
	 * Returns selected, unlocked episodes in allEpisodes order. The lock check drops episodes that
	 * were selected before being locked.
	 */
	public ArrayList<ComicDetailEpisodesResult.ComicEpisode> getSelectedEpisodes() {
		ArrayList<ComicDetailEpisodesResult.ComicEpisode> selectedEpisodes = new ArrayList<ComicDetailEpisodesResult.ComicEpisode>();

		if(allEpisodes != null) {
			for(int i = 0; i < allEpisodes.size(); i++) {
				ComicDetailEpisodesResult.ComicEpisode episode = allEpisodes.get(i);
				if(selectedMap.get(episode.episodesId, false) && getEpisodeState(i) != 2) {
					selectedEpisodes.add(episode);
				}
			}
		}

		return selectedEpisodes;
	}

	/**
	 * Switches to the episode state, so itemCount rows from the current shownEpisodes are shown.
	 */
	public void setLockedEpisodes(ArrayList<ComicDetailEpisodesResult.ComicEpisode> locks) {
		lockedEpisodes = locks;
		setState(2);
	}

	public boolean isEmpty() {
		return this.shownEpisodes == null || shownEpisodes.size() == 0;
	}

	public void setErrorRetryListener(View.OnClickListener listener) {
		errorRetryListener = listener;
	}

	public void bindHolder(BaseHolder holder, int position) {
		switch(getItemViewType(position)) {
			case 0x02: {
				// The position indexes shownEpisodes. The selection state is then looked up
				// through the episode's index in allEpisodes.
				ComicDetailEpisodesResult.ComicEpisode episode = shownEpisodes.get(position);
				ComicHolder comicHolder = (ComicHolder) holder;

				comicHolder.priceView.setVisibility(View.GONE);
				comicHolder.unitView.setVisibility(View.GONE);
				comicHolder.selectView.setVisibility(View.VISIBLE);

				ImageLoader.loadImage(episode.imgUrl, comicHolder.coverView, R.drawable.cover_default_bg);
				comicHolder.titleView.setText(episode.title);
				comicHolder.dateView.setText(formatSize(episode.size));

				comicHolder.itemView.setTag(position);

				// The shown tab holds a slice of allEpisodes, so the state is looked up by episode.
				switch(getEpisodeState(allEpisodes.indexOf(episode))) {
					case 0:
						comicHolder.foregroundView.setVisibility(View.GONE);
						comicHolder.selectView.setSelected(false);
						comicHolder.itemView.setOnClickListener(itemClickListener);
						break;
					case 1:
						comicHolder.foregroundView.setVisibility(View.GONE);
						comicHolder.selectView.setSelected(true);
						comicHolder.itemView.setOnClickListener(itemClickListener);
						break;
					case 2:
						comicHolder.foregroundView.setVisibility(View.VISIBLE);
						// A locked row hides its selector and has no click listener, so tapping it
						// does nothing.
						comicHolder.selectView.setVisibility(View.GONE);
						comicHolder.itemView.setOnClickListener(null);
						break;
				}
				break;
			}
		}
	}

	@Override
	public int getItemCount() {
		// The episode state shows exactly itemCount rows. Any other state shows its one status
		// row, also after a list was shown.
		return state == 0x02 ? itemCount : 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Every row shares one type, so the whole list is either episodes or a single status view.
		return state;
	}

	@Override
	public long getItemId(int i) {
		// Every row reports the same id.
		return 0;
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
