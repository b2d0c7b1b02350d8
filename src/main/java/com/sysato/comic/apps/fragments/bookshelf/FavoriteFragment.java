/*
 * Shows the user's favorite comics in the shared bookshelf list and reloads them from
 * FavoriteManager whenever message 0 reaches the UI handler. On start, a logged-in user starts a
 * cloud sync with this fragment as its listener, and both sync callbacks post message 0 so the
 * reload runs through the handler. A logged-out user gets an immediate local load. Deleting
 * removes the items, flags a pending cloud sync and reloads.
 */
package com.sysato.comic.apps.fragments.bookshelf;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.mangadaily.comic.R;
import com.sysato.comic.apps.BaseActivity;
import com.sysato.comic.broadcast.UiUtil;
import com.sysato.comic.db.room.favorite.ComicFavorite;
import com.sysato.comic.db.room.favorite.ComicFavoriteRoomDatabase;
import com.sysato.comic.layouts.items.CartoonItemView;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.models.UserSession;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends BaseListFragment<ComicFavorite> implements FavoriteManager.FavoriteSyncListener {
    public static FavoriteFragment newInstance() {
        Bundle args = new Bundle();

        FavoriteFragment fragment = new FavoriteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void loadFavorites() {
        List<ComicFavorite> list = FavoriteManager.getSortedFavorites(activity);
        setItems(filterValid(list));
    }

    private ArrayList<ComicFavorite> filterValid(List<ComicFavorite> list) {
        // 过滤掉无效收藏
        ArrayList<ComicFavorite> out = new ArrayList<>();
        // A null or empty input yields an empty ArrayList, so setItems never receives null.
        if (list != null && !list.isEmpty()) {
            for (ComicFavorite cf : list) {
                // Only entries with modifyStatue 0 and a non-empty name are shown, so favorites in
                // any other modify state stay hidden even though FavoriteManager returns them.
                if (cf.modifyStatue == 0 && !TextUtils.isEmpty(cf.name)) {
                    out.add(cf);
                }
            }
        }
        return out;
    }

    @Override
    protected ItemAdapter createAdapter() {
        return new FavoriteItemBinder();
    }

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        // Message 0 is the only code that triggers a reload here, and it is what both sync
        // callbacks send.
        if (msg.what == 0) {
            loadFavorites();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (UserSession.isLoggedIn()) {
            FavoriteManager.startCloudSync(activity, this);
        } else {
            loadFavorites();
        }
    }

    @Override
    public void deleteSelectedItems() {
        // After removal, the cloud sync is flagged as pending and the list is re-read rather than
        // edited in place.
        FavoriteManager.removeFavorites(activity, items);
        FavoriteManager.markCloudSyncPending();
        loadFavorites();
    }

    @Override
    public void onFavoritesUpdated() {
        uiHandler.sendEmptyMessage(0);
    }

    @Override
    public void onSyncStarted(List<ComicFavorite> favorites) {
        // The favorites argument is ignored, and the list is re-read from FavoriteManager when the
        // handler processes message 0.
        uiHandler.sendEmptyMessage(0);
    }

    private class FavoriteItemBinder extends ItemAdapter {
        @Override
        protected int getKey(ComicFavorite item) {
            // Items are keyed by the favorite's id.
            return item.id;
        }

        @Override
        void bindCover(CartoonItemView view, ComicFavorite item) {
            view.setCover(item.cover);
            view.setTitle(item.name);
            view.setDescribe(getResources().getString(R.string.favorite_update_time_text, UiUtil.formatMonthDay(item.updateTimestamp)));
            // An episodeStatus of 0 shows the completed text, and any other value shows the
            // updating text with episodeCount filled in.
            view.setSubTitle(item.episodeStatus == 0 ? getResources().getString(R.string.cartoon_state_by_complete) :
                    getResources().getString(R.string.cartoon_state_by_update, item.episodeCount));
            if (item.isNew == 1) {
                view.setTopLeftMark(R.drawable.bookcase_has_new);
            } else {
                view.hideTopLeftMark();
            }
        }

        @Override
        protected void onItemClick(View v, ComicFavorite item) {
            // Clicks do nothing unless the host activity is a BaseActivity.
            if (activity instanceof BaseActivity) {
                // The new flag is cleared and written back through the DAO before navigating, so
                // the new-badge is gone the next time the list loads.
                if (item.isNew == 1) {
                    item.isNew = 0;
                    ComicFavoriteRoomDatabase.getInstance(activity).getFavoriteDao().update(item);
                }
                BaseActivity baseActivity = (BaseActivity) activity;
                baseActivity.openUri(baseActivity.buildCartoonUri(item.id, false));
            }
        }
    }
}
