/*
 * Bookshelf list of downloaded comics read from DownloadStorage. Each row shows cover, name and a
 * per-comic download status. Download-update broadcasts trigger a debounced refresh that keeps
 * polling every second while anything is downloading. Delete-detail broadcasts remove rows one by
 * one and, once the delete selection has emptied, tell the host activity the delete has finished.
 * Receivers are registered in onActivityCreated and released in onDetach.
 */
package com.sysato.comic.apps.fragments.bookshelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.mangadaily.comic.R;
import com.sysato.comic.apps.BookCaseActivity;
import com.sysato.comic.apps.DownloadListActivity;
import com.sysato.comic.broadcast.ReceiverUtil;
import com.sysato.comic.download.storage.DownloadStorage;
import com.sysato.comic.download.storage.StorageUtils;
import com.sysato.comic.layouts.items.CartoonItemView;
import com.sysato.comic.models.DownloadDetailInfo;

import java.util.ArrayList;

public class DownloadListFragment extends BaseListFragment<DownloadDetailInfo> {
    public static DownloadListFragment newInstance() {
        Bundle args = new Bundle();

        DownloadListFragment fragment = new DownloadListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("download_update_comic_broadcast".equals(action)) {
                // Debounce: every update broadcast cancels the pending refresh and schedules one a
                // second later, so a burst within one second produces one refresh.
                uiHandler.removeCallbacks(refreshTask);
                uiHandler.postDelayed(refreshTask, 1000L);
            } else if ("download_delete_detail_broadcast".equals(action)) {
                // Removes the entry whose id matches from the adapter list and from the delete
                // snapshot. When the snapshot becomes empty, the activity is told the delete
                // finished.
                DownloadDetailInfo detail = intent.getParcelableExtra("download_detail_info");
                if (detail != null) {
                    // The adapter's list is edited in place and handed back so counts and views
                    // are recomputed.
                    ArrayList<DownloadDetailInfo> downloadList = getItems();
                    for (int i = 0; i < downloadList.size(); i++) {
                        if (downloadList.get(i).id == detail.id) {
                            downloadList.remove(i);
                            break;
                        }
                    }
                    setItems(downloadList);
                }

                // The same id is also removed from the delete selection captured by prepareDelete.
                if (items != null) {
                    for (DownloadDetailInfo detailInfo : items) {
                        if (detail != null && detailInfo.id == detail.id) {
                            items.remove(detailInfo);
                            break;
                        }
                    }
                }

                // onDeleteFinished fires only when a selection exists and its last entry has been
                // removed.
                if (items != null && items.isEmpty()) {
                    ((BookCaseActivity) activity).onDeleteFinished();
                }
            }
        }
    };

    private void loadDownloads() {
        // Replaces the adapter's list with the stored detail list, which also picks the
        // placeholder or list view.
        setItems(DownloadStorage.getDetailList());
    }

    public void deleteSelectedItems() {
        ((BookCaseActivity) activity).onDeleteStarted();
        // Deletes the selection copy; its entries are trimmed by the delete-detail broadcast
        // handled above.
        DownloadStorage.deleteDownloadList(activity, items);
    }

    @Override
    protected BaseListFragment<DownloadDetailInfo>.ItemAdapter createAdapter() {
        return new DownloadAdapter();
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            notifyAdapter();
            if (DownloadStorage.hasDownloading()) {
                // Re-posts itself only while DownloadStorage still reports activity; otherwise
                // polling stops until the next update broadcast.
                uiHandler.postDelayed(refreshTask, 1000L);
            }
        }
    };

    private class DownloadAdapter extends BaseListFragment<DownloadDetailInfo>.ItemAdapter {
        @Override
        protected int getKey(DownloadDetailInfo item) {
            return item.id;
        }

        @Override
        protected void onItemClick(View v, DownloadDetailInfo detailInfo) {
            final Intent intent = new Intent(activity , DownloadListActivity.class);
            // Only the int id is passed under this key, not the parcelable detail.
            intent.putExtra("download_detail_info", detailInfo.id);
            activity.startActivity(intent);
        }

        @Override
        void bindCover(CartoonItemView target, DownloadDetailInfo detailInfo) {
            target.setCover(detailInfo.imageUrl);
            target.setTitle(detailInfo.name);
            target.setSubTitle(buildStatusText(detailInfo.id));
        }

        private String buildStatusText(int detailId) {
            // build status text
            ArrayList<long[]> sizes = DownloadStorage.getEpisodeSizes(detailId);
            int successCount = 0;
            long size = 0;
            boolean pause = false;
            boolean fail = false;
            boolean downloading = false;
            for (long[] s : sizes) {
                switch ((int)s[0]) {
                    case 2:
                        size += s[1];
                        successCount += 1;
                        break;
                    case 3:
                    case 4:
                        fail = true;
                        break;
                    case 0:
                        pause = true;
                        break;
                    default:
                        // Any status besides 0, 2, 3 and 4 is counted as still downloading.
                        downloading = true;
                }
            }

            String status = "";
            // The finished text wins when every episode has status 2, including an empty list,
            // which gives 0 episodes. Otherwise downloading beats paused, which beats failed.
            // Example: [[2,100],[2,200],[1,0]] gives successCount 2 and the in-progress text with
            // "2/3".
            if (successCount == sizes.size()) {
                // finished
                status = String.format(getResources().getString(R.string.has_download_episodes), successCount, StorageUtils.formatSize(size, 2));
            } else if (downloading) {
                status = String.format(getResources().getString(R.string.download_in_progress), successCount + "/" + sizes.size());
            }else if (pause) {
                status = String.format(getResources().getString(R.string.download_in_pause), successCount + "/" + sizes.size());
            } else if (fail) {
                status = String.format(getResources().getString(R.string.download_fail), successCount + "/" + sizes.size());
            }

            return status;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // register broadcast
        ReceiverUtil.registerActions(activity, updateReceiver
                , "download_update_comic_broadcast"
                , "download_delete_detail_broadcast");

        // The list is loaded once both receivers are registered.
        loadDownloads();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // unregister broadcast
        ReceiverUtil.unregisterQuietly(activity, updateReceiver);

        // Removes any queued refresh so it does not run on a detached fragment.
        uiHandler.removeCallbacks(refreshTask);
    }
}
