/*
 * Lists the comic reading history from the Room table in the order getAllByRecentDate returns it.
 * The list is rebuilt from the table on every onStart and after each delete, so it never keeps an
 * edited copy. Each cell shows the last episode read and a relative time. Tapping a cell opens
 * ReadActivity at that episode.
 */
package com.sysato.comic.apps.fragments.bookshelf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mangadaily.comic.R;
import com.sysato.comic.apps.read.ReadActivity;
import com.sysato.comic.broadcast.UiUtil;
import com.sysato.comic.db.room.history.ComicHistory;
import com.sysato.comic.db.room.history.ComicHistoryRoomDataBase;
import com.sysato.comic.layouts.items.CartoonItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * 漫画最近阅读历史
 */
public class HistoryFragment extends BaseListFragment<ComicHistory> {
    public static HistoryFragment newInstance() {
        Bundle args = new Bundle();

        HistoryFragment fragment = new HistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the whole history table on every call. getAllByRecentDate must not return null, since addAll would
     * throw.
     */
    private void loadHistory() {
        List<ComicHistory> list = ComicHistoryRoomDataBase.getInstance(activity).getComicHistoryDao().getAllByRecentDate();
        ArrayList<ComicHistory> out = new ArrayList<>();
        out.addAll(list);
        setItems(out);
    }

    @Override
    protected ItemAdapter createAdapter() {
        return new HistoryItemBinder();
    }

    @Override
    public void deleteSelectedItems() {
        // The delete goes straight to the DAO, and the list is reloaded afterwards so it matches
        // the table.
        ComicHistoryRoomDataBase.getInstance(activity).getComicHistoryDao().delete(items);
        loadHistory();
    }

    @Override
    public void onStart() {
        super.onStart();
        loadHistory();
    }

    private class HistoryItemBinder extends ItemAdapter {
        @Override
        protected int getKey(ComicHistory item) {
            // History rows are keyed by comicId, one key per comic.
            return item.comicId;
        }

        @Override
        void bindCover(CartoonItemView view, ComicHistory item) {
            view.setCover(item.coverUrl);
            view.setTitle(item.comicName);
            // The stored episodeIndex is shown plus one, so index 0 appears as episode 1.
            view.setSubTitle(getResources().getString(R.string.book_last_history, item.episodeIndex + 1));
            String time = UiUtil.formatTimeAgo(activity, item.recentDate);
            view.setDescribe(time);
            // History cells never carry the top-left mark, so it is always hidden.
            view.hideTopLeftMark();
        }

        @Override
        protected void onItemClick(View v, ComicHistory item) {
            Intent intent = new Intent();
            intent.setClass(activity, ReadActivity.class);
            // The comic id, episode id and raw episode index are passed as extras so the reader
            // can open at the recorded episode.
            intent.putExtra("cartoon_id", item.comicId);
            intent.putExtra("episode_id", item.episodeId);
            intent.putExtra("episode_index", item.episodeIndex);
            startActivity(intent);
        }
    }
}
