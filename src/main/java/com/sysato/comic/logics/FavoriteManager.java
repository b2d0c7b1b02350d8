/*
 * Keeps the local Room favorites table in step with the server. Local edits are marked through
 * modifyStatue (0 added, -1 removed) and modifyTimestamp. CloudSyncTask pushes every row changed
 * since the stored sync time, merges the server's answer, and refills details in batches.
 * UpdateCheckTask asks for new episode counts of active favorites and posts a notification. Both
 * tasks are cached in syncTasks and run on named queues registered in the static block.
 * cloudSyncPending is shared state that makes startFavoriteSync push pending edits before it wipes
 * the table.
 */
package com.sysato.comic.logics;

import android.content.Context;
import android.text.TextUtils;

import com.mangadaily.comic.R;
import com.sysato.comic.db.room.favorite.CloudFavoriteMergeResult;
import com.sysato.comic.db.room.favorite.ComicFavorite;
import com.sysato.comic.db.room.favorite.ComicFavoriteInfoResult;
import com.sysato.comic.db.room.favorite.ComicFavoriteRoomDatabase;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.FavoriteUpdateResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.executor.BaseTask;
import com.bravovio.executor.TaskQueueRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FavoriteManager {

    /**
     * Only detaches the listener; the cached task stays in syncTasks and can be enqueued again.
     * Called from the task's own error and completion callbacks so no listener is held after a
     * run.
     */
    public static void stopCloudSync() {
        CloudSyncTask task = (CloudSyncTask) syncTasks.get(CLOUD_TAG);
        if (task != null) {
            task.setListener(null);
        }
    }

    public static void markCloudSyncPending() {
        // Cleared only when a CloudSyncTask merge reports success.
        cloudSyncPending = true;
    }

    public static void saveFavorite(Context context, ComicFavorite comicFavorite) {
        ComicFavoriteRoomDatabase.getInstance(context).getFavoriteDao().insert(comicFavorite);
    }

    public static void saveFavorites(Context context, List<ComicFavorite> comicFavorites) {
        ComicFavoriteRoomDatabase.getInstance(context).getFavoriteDao().updateAll(comicFavorites);
    }

    // Marks the favorites as removed (type -1) so the removal is synced later
    public static void removeFavorites(Context context, List<ComicFavorite> comicFavorites) {
        // Stamping the current time puts these rows after the stored sync time, so
        // loadFavoritesSince includes them in the next pushed payload.
        for (ComicFavorite comicFavorite : comicFavorites) {
            comicFavorite.modifyStatue = -1;
            comicFavorite.modifyTimestamp = UserPrefs.currentUtcSeconds();
        }
        ComicFavoriteRoomDatabase.getInstance(context).getFavoriteDao().updateAll(comicFavorites);
    }

    public static List<ComicFavorite> getSortedFavorites(Context context) {
        List<ComicFavorite> favorites = ComicFavoriteRoomDatabase.getInstance(context).getFavoriteDao().getAllFavorites();
        // A blank ComicFavorite serves as the Comparator, so the order is whatever ComicFavorite
        // defines. The DAO's list is sorted in place.
        Collections.sort(favorites, new ComicFavorite());
        return favorites;
    }

    public static boolean isFavorited(Context context, ComicFavorite favorite) {
        // Looks up by id only; the other fields of the argument play no part.
        return ComicFavoriteRoomDatabase.getInstance(context).getFavoriteDao().getFavorite(favorite.id) != null;
    }

    public static boolean isCloudSyncPending() {
        return cloudSyncPending;
    }

    public static void registerUpdateChecker(Context context) {
        // One UpdateCheckTask is created and reused, so the Context given by the first caller is
        // the one used for all later runs.
        UpdateCheckTask checkTask = (UpdateCheckTask) syncTasks.get(GET_FAVORITE_UPDATE_TAG);
        if (checkTask == null) {
            checkTask = new UpdateCheckTask(context);
            syncTasks.put(GET_FAVORITE_UPDATE_TAG, checkTask);
        }
        TaskQueueRegistry.enqueue(GET_FAVORITE_UPDATE_TAG, checkTask);
    }

    private static ComicFavorite toEntityFromInfo(ComicFavoriteInfoResult.ComicFavoriteInfo info, int type) {
        ComicFavorite comicFavorite = new ComicFavorite();
        comicFavorite.id = info.id;
        comicFavorite.actor = info.author;
        comicFavorite.cover = info.imgUrl;
        comicFavorite.episodeCount = info.episodesCount;
        comicFavorite.episodeStatus = info.status;
        comicFavorite.name = info.name;
        comicFavorite.modifyStatue = type;
        // modifyTimestamp is local now, while updateTimestamp keeps the server's updatedAt.
        comicFavorite.modifyTimestamp = UserPrefs.currentUtcSeconds();
        comicFavorite.updateTimestamp = info.updatedAt;
        return comicFavorite;
    }

    private static ComicFavorite toEntityFromDetail(ComicDetailResult.ComicDetail comicDetail, int type) {
        ComicFavorite comicFavorite = new ComicFavorite();
        comicFavorite.id = comicDetail.id;
        comicFavorite.name = comicDetail.name;
        comicFavorite.actor = comicDetail.author;
        comicFavorite.cover = comicDetail.imgUrl;
        comicFavorite.episodeCount = comicDetail.episodesCount;
        comicFavorite.episodeStatus = comicDetail.status;
        comicFavorite.modifyStatue = type;
        comicFavorite.modifyTimestamp = UserPrefs.currentUtcSeconds();
        comicFavorite.updateTimestamp = comicDetail.updatedAt;
        return comicFavorite;
    }

    /**
     * Holds the single CloudSyncTask and UpdateCheckTask under their queue tags; the concurrent
     * map lets callers on different threads share them.
     */
    private static final ConcurrentHashMap<String, BaseTask> syncTasks = new ConcurrentHashMap<>();

    public static void startFavoriteSync(final Context context) {
        TaskQueueRegistry.enqueueDefault(new BaseTask(context) {
            @Override
            protected void runTask() {
                // With edits pending, they are pushed first. A non-success answer returns before
                // clearing, so unsynced rows survive.
                if (cloudSyncPending) {
                    long filterTime = UserPrefs.getSyncFavoriteTimestamp(context);
                    CloudFavoriteMergeResult result = syncFavoritesToCloud(loadFavoritesSince(context, filterTime));
                    if (!"success".equals(result.status)) {
                        return;
                    }
                }
                clearFavorites(context);
            }

            @Override
            protected void onError() {
                super.onError();
                // The user session is cleared in both the error and the completion callback,
                // whether or not the table was wiped.
                UserSession.getInstance().clear(context);
            }

            @Override
            protected void onComplete() {
                super.onComplete();
                UserSession.getInstance().clear(context);
            }
        });
    }

    public static void updateFavoriteStatus(Context context, int favorite) {
        ComicFavoriteRoomDatabase.getInstance(context).getFavoriteDao().updateModifyStatus(UserPrefs.currentUtcSeconds(), favorite);
    }

    public static void startCloudSync(Context context, FavoriteSyncListener listener) {
        CloudSyncTask syncTask = (CloudSyncTask) syncTasks.get(CLOUD_TAG);
        // The task is reused, but its listener is replaced on every call, so only the latest
        // caller receives callbacks.
        if (syncTask == null) {
            syncTask = new CloudSyncTask(context);
            syncTasks.put(CLOUD_TAG, syncTask);
        }
        syncTask.setListener(listener);
        TaskQueueRegistry.enqueue(CLOUD_TAG, syncTask);
    }

    public static void insertFavorite(Context context, ComicDetailResult.ComicDetail comicDetail) {
        // Status 0 marks the row as an added favorite with the current modify time, so the next
        // cloud sync pushes it.
        ComicFavorite comicFavorite = toEntityFromDetail(comicDetail, 0);
        ComicFavoriteRoomDatabase.getInstance(context).getFavoriteDao().insert(comicFavorite);
    }

    public static void applyMergedFavorites(Context context, List<ComicFavorite> insertList, List<ComicFavorite> deleteList) {
        ComicFavoriteRoomDatabase database = ComicFavoriteRoomDatabase.getInstance(context);
        // Deletes run before inserts. In CloudSyncTask the two lists never share an id, because
        // any local row whose id came back from the server was taken out of the delete list.
        database.getFavoriteDao().deleteAll(deleteList);
        database.getFavoriteDao().insertAll(insertList);
    }

    private static CloudFavoriteMergeResult syncFavoritesToCloud(List<ComicFavorite> favorites) {

        // Each entry: id:1:type:modifyTime,
        StringBuilder payload = new StringBuilder();
        for (ComicFavorite entity : favorites) {
            // For example, id 42 removed at time 1000 becomes "42:1:-1:1000,". The trailing comma
            // stays, and an empty list still sends an empty string.
            payload.append(entity.id).append(":").append(1).append(":").append(entity.modifyStatue).append(":").append(entity.modifyTimestamp).append(",");
        }

        return ComicApi.mergeFavorites(payload.toString());
    }

    public static List<Integer> getFavoriteIds(Context context) {
        return ComicFavoriteRoomDatabase.getInstance(context).getFavoriteDao().getAllIds();
    }

    private static String getFavoriteIdsPayload(Context context) {
        // Only rows with status 0 are included, comma-joined with a trailing comma. The result is
        // empty when there are none, which makes UpdateCheckTask skip the request.
        List<Integer> list = ComicFavoriteRoomDatabase.getInstance(context).getFavoriteDao().getIdsByModifyStatus(0);
        StringBuilder favoriteIds = new StringBuilder();
        if (list != null) {
            for (Integer i : list) {
                favoriteIds.append(i).append(",");
            }
        }
        return favoriteIds.toString();
    }

    private static List<ComicFavorite> loadFavoritesSince(Context context, long timestamp) {
        return ComicFavoriteRoomDatabase.getInstance(context).getFavoriteDao().getFavoritesModifiedSince(timestamp);
    }

    private static void saveFavoriteInfos(Context context, List<ComicFavoriteInfoResult.ComicFavoriteInfo> info) {
        // Every fetched info is stored with status 0 and a fresh modify time.
        if (!info.isEmpty()) {
            List<ComicFavorite> comicFavorites = new ArrayList<>();
            for (ComicFavoriteInfoResult.ComicFavoriteInfo info1 : info) {
                comicFavorites.add(toEntityFromInfo(info1, 0));
            }
            ComicFavoriteRoomDatabase.getInstance(context).getFavoriteDao().insertAll(comicFavorites);
        }
    }

    private static void clearFavorites(Context context) {
        ComicFavoriteRoomDatabase.getInstance(context).getFavoriteDao().clearAll();
    }

    public interface FavoriteSyncListener {
        void onFavoritesUpdated();

        void onSyncStarted(List<ComicFavorite> favoriteList);
    }

    /**
     * Reads the server's merge data: entries split by commas, fields by colons. Field 0 becomes
     * the id and field 2 the modifyTimestamp; field 1 is ignored and entries with fewer than three
     * fields are skipped. For example, "42:1:1000" gives id 42 and time 1000. Empty or null input
     * returns null rather than an empty list, and a non-numeric field throws NumberFormatException
     * out of this method.
     */
    private static List<ComicFavorite> parseFavoritePayload(Context context, String payload) {
        ArrayList<ComicFavorite> updateEntities = null;
        if (!TextUtils.isEmpty(payload)) {
            updateEntities = new ArrayList<>();
            String[] split = payload.split(",");
            if (split.length > 0) {
                for (String aSplit : split) {
                    String[] item = aSplit.split(":");
                    if (item.length >= 3) {
                        ComicFavorite comicFavorite = new ComicFavorite();
                        if (item[0] != null) {
                            comicFavorite.id = Integer.parseInt(item[0]);
                            comicFavorite.modifyTimestamp = Long.parseLong(item[2]);
                            updateEntities.add(comicFavorite);
                        }
                    }
                }
            }
        }
        return updateEntities;
    }

    private static boolean cloudSyncPending = false;
    private static final String CLOUD_TAG = "cloud_favorite_tag";
    private static final String GET_FAVORITE_UPDATE_TAG = "get_favorite_update";

    static {
        // The queues are registered when the class loads, so they exist before any enqueue in this
        // class runs.
        TaskQueueRegistry.registerQueue(CLOUD_TAG, 1);
        TaskQueueRegistry.registerQueue(GET_FAVORITE_UPDATE_TAG, 1);
    }

    private static class CloudSyncTask extends BaseTask {
        private Context context;
        private FavoriteSyncListener listener;

        private CloudSyncTask(Context context) {
            this.context = context;
        }

        /**
         * Drops from resultList the cloud entries whose id is already stored locally. remove works
         * even without a custom equals, because resultList holds the very same objects as
         * favorites.
         */
        private void removeFavorited(List<ComicFavorite> favorites, List<ComicFavorite> resultList) {
            for (ComicFavorite item : favorites) {
                if (isFavorited(context, item)) {
                    resultList.remove(item);
                }
            }
        }

        @Override
        protected void runTask() {
            // filterTime is the time of the last completed sync, so only rows changed since then
            // are pushed.
            long filterTime = UserPrefs.getSyncFavoriteTimestamp(context);
            List<ComicFavorite> favorites = loadFavoritesSince(context, filterTime);

            if (listener != null) {
                // The listener sees the rows about to be pushed before the network call.
                listener.onSyncStarted(favorites);
            }

            CloudFavoriteMergeResult response = syncFavoritesToCloud(favorites);
            if ("success".equals(response.status)) {
                // Only a success answer clears the pending flag and touches the local table.
                cloudSyncPending = false;
                List<ComicFavorite> cloudUpdateEntityList = parseFavoritePayload(context, response.data);
                if (cloudUpdateEntityList != null && !cloudUpdateEntityList.isEmpty()) {
                    List<ComicFavorite> insertList = new ArrayList<>();
                    List<ComicFavorite> deleteList = new ArrayList<>();
                    insertList.addAll(cloudUpdateEntityList);
                    // Worked merge: pushed ids {1, 2} and server ids {2, 3}. Id 1 stays in
                    // deleteList and its row is removed. Id 2 is dropped from insertList because
                    // it already exists locally, and id 3 is inserted. Rows older than filterTime
                    // are never in either list.
                    deleteList.addAll(favorites);

                    for (ComicFavorite cloudEntity : cloudUpdateEntityList) {
                        for (ComicFavorite localEntity : favorites) {
                            if (cloudEntity.id == localEntity.id) {
                                deleteList.remove(localEntity);
                                break;
                            }
                        }
                    }
                    //过滤已经本地已经收藏过的内容
                    removeFavorited(cloudUpdateEntityList, insertList);

                    applyMergedFavorites(context, insertList, deleteList);

                    // After the merge, all stored ids are re-read and passed to splitList with 20.
                    // Each group's details are fetched and stored, and the listener is told once
                    // per group, so the UI can refresh as batches arrive.
                    List<Integer> favorite = getFavoriteIds(context);
                    List<List<Integer>> subLists = UserPrefs.splitList(favorite, 20);
                    for (List<Integer> subList : subLists) {
                        List<ComicFavoriteInfoResult.ComicFavoriteInfo> infos = ComicApi.getFavoriteInfos(subList);
                        saveFavoriteInfos(context, infos);
                        if (listener != null) {
                            listener.onFavoritesUpdated();
                        }
                    }
                }
            }
        }

        public void setListener(FavoriteSyncListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onError() {
            super.onError();
            FavoriteManager.stopCloudSync();
        }

        @Override
        protected void onComplete() {
            super.onComplete();
            // Records now as the sync time, so the next run pushes only edits made after this
            // point.
            UserPrefs.setSyncFavoriteTimestamp(context, UserPrefs.currentUtcSeconds());
            FavoriteManager.stopCloudSync();
        }
    }

    private static class UpdateCheckTask extends BaseTask {
        private Context context;

        UpdateCheckTask(Context context) {
            this.context = context;
        }

        /**
         * Skips removed rows (-1) and rows without a name, and only raises the count when the
         * server's is higher. For example, local 10 and server 12 sets 12, copies updatedAt, marks
         * isNew, and returns the row. Matching rows in the passed list are changed in place.
         */
        private List<ComicFavorite> saveUpdatedList(List<ComicFavorite> list, FavoriteUpdateResult.FavoriteUpdateItem[] items) {
            List<ComicFavorite> updates = new ArrayList<>();
            for (FavoriteUpdateResult.FavoriteUpdateItem item : items) {
                for (ComicFavorite favorite : list) {
                    if (favorite.modifyStatue != -1 && !TextUtils.isEmpty(favorite.name) && favorite.id == item.id) {
                        int updateCount = item.episodesCount;
                        if (favorite.episodeCount < updateCount) {
                            favorite.episodeCount = updateCount;
                            favorite.updateTimestamp = item.updatedAt;
                            favorite.isNew = 1;
                            updates.add(favorite);
                        }
                    }
                }
            }
            return updates;
        }

        private void notifyUpdates(List<ComicFavorite> updates) {
            StringBuffer summary = new StringBuffer();
            for (ComicFavorite record : updates) {
                // One line per comic: its name followed by the update_to string formatted with the
                // new episode count.
                summary.append(record.name).append(" ").append(context.getResources().getString(R.string.update_to, record.episodeCount)).append("\n");
            }

            // Nothing is posted when there were no updates.
            if (!TextUtils.isEmpty(summary)) {
                String title = context.getResources().getString(R.string.comic_update_notification);
                NotificationHelper.showFavoriteNotification(context, title, title, summary.toString());
            }
        }

        @Override
        protected void runTask() {

            String favoriteIds = FavoriteManager.getFavoriteIdsPayload(context);
            // An empty id payload means no active favorites, so no request is sent.
            if (!TextUtils.isEmpty(favoriteIds)) {
                FavoriteUpdateResult updateResult = ComicApi.getFavoriteUpdates(favoriteIds);
                if (updateResult != null && updateResult.items != null && updateResult.items.length > 0) {
                    List<ComicFavorite> updateList = FavoriteManager.getSortedFavorites(context);
                    List<ComicFavorite> updated = saveUpdatedList(updateList, updateResult.items);
                    if (updated != null && !updated.isEmpty()) {
                        // Changed rows are saved before the notification is built, so the stored
                        // counts match what the user is told.
                        FavoriteManager.saveFavorites(context, updated);
                        notifyUpdates(updated);
                    }
                }
            }
        }
    }
}
