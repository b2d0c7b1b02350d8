/*
 * Keeps two static in-memory lists, downloaded comics (details) and their episodes, in step with
 * the detail, episode and picture content providers and with the folder tree under
 * UserPrefs.getDownloadPath(). It also sends commands to the download service through intents.
 * init must run first: it fills both lists from the tables, checks each episode row against its
 * folder on disk, and may resend command 6 for episodes. startDownload writes detail and episode
 * rows, creates folders and sends command 7 per episode; the service then reports back through
 * savePicture, updatePictureCount, updateEpisodeRow and the picture status updaters. Episodes are
 * identified by the pair (episodeId, downloadStatus), and some list updates are guarded by LOCK,
 * others by the class monitor.
 */
package com.sysato.comic.download.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;

import com.sysato.comic.db.DownloadDetailProvider;
import com.sysato.comic.db.DownloadEpisodeProvider;
import com.sysato.comic.db.DownloadPictureProvider;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.ApiComicPicturesResult;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.DownloadDetailInfo;
import com.sysato.comic.models.DownloadEpisodeInfo;
import com.sysato.comic.models.ReadingProgress;
import com.bravovio.AppConfig;
import com.bravovio.executor.BaseTask;
import com.bravovio.executor.TaskQueueRegistry;
import com.bravovio.util.FileNameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownloadStorage {
    private static final String TAG = DownloadStorage.class.getName();
    /**
     * Column sets for the lookups below; for the detail, episode and picture-id sets only the row
     * count of the result is used.
     */
    private static final String[] DETAIL_PROJECTION = {"cartoon_id"};
    private static final String[] EPISODE_PROJECTION = {"cartoon_id"};
    private static final String[] PICTURE_ID_PROJECTION = {"episode_id"};
    private static final String[] PICTURE_STATUS_PROJECTION = {"image_url",
            "download_status", "download_picture_size"};
    private static final String[] EPISODE_SIZE_PROJECTION = {"total_episode_size"};
    private static final String[] PICTURE_SIZE_PROJECTION = {"image_url", "download_picture_size"};

    /**
     * Mirror of the detail table, newest first: loaded in descending timestaps order, and new
     * entries go in at index 0. It is null until init runs, and getDetailList hands out this same
     * list object.
     */
    private static ArrayList<DownloadDetailInfo> downloadDetails;
    /**
     * Mirror of the episode table, loaded in descending episode_index order and appended to by
     * addEpisodes. It is null until init runs, and only resumePausedDownloads checks for that, so
     * init must come before any other call.
     */
    private static ArrayList<DownloadEpisodeInfo> downloadEpisodes;
    /**
     * Guards multi-step list and table updates. Methods declared static synchronized lock
     * DownloadStorage.class, which is a different monitor from this object, so the two kinds of
     * lock do not exclude each other.
     */
    private static final Object LOCK = new Object();

    /**
     * Builds fresh lists on every call, so calling init again drops the in-memory state and
     * rereads both tables. Episodes are loaded before details.
     */
    public static void init(Context context) {
        downloadEpisodes = new ArrayList<DownloadEpisodeInfo>();
        downloadDetails = new ArrayList<DownloadDetailInfo>();
        loadEpisodes(context);
        loadDetails(context);
        // A restart needs at least one stored episode and at least one of the two config flags
        // set.
        if (downloadEpisodes.size() > 0) {
            if (AppConfig.autoResumeDownloads || AppConfig.resumeDownloadsOnStart) {
                restartEpisodes(context);
            }
        }
    }

    /**
     * Sends command 6 for each episode whose downloadType is not 2. This includes episodes that
     * loadEpisodes has just reset to type 0.
     */
    private static void restartEpisodes(Context context) {
        for (DownloadEpisodeInfo info : downloadEpisodes) {
            if (2 != info.downloadType) {
                sendServiceCommand(context, 6, info);
            }
        }
    }

    /**
     * Checks each episode row against its folder before adding it to the list. When loadEpisodes
     * calls updateEpisodeRow, the row is not yet in the list, so replaceEpisode finds nothing
     * unless an earlier row had the same key; the row's columns are still written.
     */
    private static void loadEpisodes(Context context) {
        Cursor c = context.getContentResolver().query(DownloadEpisodeProvider.contentUri, null, null, null, "episode_index DESC");
        if (c != null) {
            // On an empty cursor getCount is 0, so the loop body never reads from the invalid
            // position.
            c.moveToFirst();
            int size = c.getCount();
            for (int i = 0; i < size; i++) {
                DownloadEpisodeInfo info = new DownloadEpisodeInfo();
                // The column-to-field mapping must match insertEpisode and updateEpisodeRow.
                // episodeId holds cartoon_id, downloadStatus holds episode_id, downloadType holds
                // download_status, totalEpisodeSize holds total_episode_size, url holds the episode
                // folder and speed holds the percent. Every lookup in this class keys on episodeId
                // plus downloadStatus.
                info.episodeId = c.getInt(c.getColumnIndexOrThrow("cartoon_id"));
                info.downloadStatus = c.getInt(c.getColumnIndexOrThrow("episode_id"));

                info.totalEpisodeSize = c.getLong(c.getColumnIndexOrThrow("total_episode_size"));
                info.url = c.getString(c.getColumnIndexOrThrow("download_file_path"));
                info.progress = c.getInt(c.getColumnIndexOrThrow("episode_pictures_count"));
                info.downloadType = c.getInt(c.getColumnIndexOrThrow("download_status"));
                info.downloadedBytes = c.getInt(c.getColumnIndexOrThrow("download_progress"));
                info.speed = c.getFloat(c.getColumnIndexOrThrow("download_percent_progress"));

                info.title = c.getString(c.getColumnIndexOrThrow("title"));
                info.filePath = c.getString(c.getColumnIndexOrThrow("image_url"));
                info.sortIndex = c.getInt(c.getColumnIndexOrThrow("episode_index"));
                info.flags = c.getInt(c.getColumnIndexOrThrow("is_like"));

                // The folder check compares the file count in the episode folder with
                // episode_pictures_count. The result is stored in totalBytes.
                int totalBytes = getDownloadStatus(info.url, info.progress);
                info.totalBytes = totalBytes;
                // Result 2 (folder missing, empty or holding more files than the picture count):
                // progress is cleared to zero, the type is set to 0, and the row is rewritten.
                if (totalBytes == 2) {
                    info.downloadedBytes = 0;
                    info.speed = 0;
                    info.downloadType = 0;
                    updateEpisodeRow(context, info);
                } else if (totalBytes == 1) {
                    info.downloadedBytes = getFileSizeByPath(info.url);
                    info.downloadType = 0;
                    info.speed = (float) (info.downloadedBytes * 1.0 / info.totalEpisodeSize * 100);

                    updateEpisodeRow(context, info);
                }
                downloadEpisodes.add(info);
                c.moveToNext();
            }
            c.close();
        }
    }

    /**
     * Reads every detail row, newest timestaps first, so index 0 holds the latest comic. This
     * matches the insert at index 0 in saveDetailInfo.
     */
    private static void loadDetails(Context context) {
        Cursor c = context.getContentResolver().query(DownloadDetailProvider.contentUri, null, null, null, "timestaps DESC");
        if (c != null) {
            c.moveToFirst();
            int size = c.getCount();
            for (int i = 0; i < size; i++) {
                DownloadDetailInfo info = new DownloadDetailInfo();
                info.id = c.getInt(c.getColumnIndexOrThrow("cartoon_id"));
                info.name = c.getString(c.getColumnIndexOrThrow("name"));
                info.imageUrl = c.getString(c.getColumnIndexOrThrow("image_url"));
                info.episodeCount = c.getInt(c.getColumnIndexOrThrow("episode_count"));
                info.author = c.getString(c.getColumnIndexOrThrow("author"));
                info.type = c.getInt(c.getColumnIndexOrThrow("type"));
                info.status = c.getInt(c.getColumnIndexOrThrow("status"));
                info.timestamp = c.getLong(c.getColumnIndexOrThrow("timestaps"));
                info.downloadPath = c.getString(c.getColumnIndexOrThrow("download_episode_path"));
                downloadDetails.add(info);
                c.moveToNext();
            }
            c.close();
        }
    }

    /**
     * Packs the command number and one episode (as a Parcelable under "detail_episode_info") into
     * a service intent. From API 21, startService rejects implicit intents, so the package is
     * pinned to this app.
     */
    public static void sendServiceCommand(Context context, int type, DownloadEpisodeInfo info) {
        Intent intent = new Intent("com.mangadaily.comic.download.services.IDownloadService");
        Bundle bundle = new Bundle(2);
        bundle.putInt("type", type);
        bundle.putParcelable("detail_episode_info", info);
        intent.putExtras(bundle);
        if (Build.VERSION.SDK_INT >= 21) {
            intent.setPackage(context.getPackageName());
        }
        context.startService(intent);
    }

    /**
     * Runs in this order: detail in memory, detail row if absent, comic folder, episodes in
     * memory, episode rows and folders, one command 7 per episode, then a broadcast. addEpisodes
     * appends every episode passed in without checking the list, whereas createEpisodeDirs skips
     * the insert for episodes that already have a row.
     */
    public static void startDownload(Context context, ComicDetailResult.ComicDetail detail, ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
        DownloadDetailInfo ddi = saveDetailInfo(detail);
        // saveDetailInfo always returns either the existing detail or a new one, so this branch is
        // always taken.
        if (ddi != null) {
            saveDetailRecord(context, ddi);
            File file = new File(buildDetailDir(detail.id));
            if (!file.exists()) {
                file.mkdirs();
            }
            List<DownloadEpisodeInfo> downloadEpisodes = addEpisodes(episodes, detail.id);
            createEpisodeDirs(context, downloadEpisodes);
            int size = downloadEpisodes.size();
            for (int i = 0; i < size; i++) {
                if (downloadEpisodes.get(i) != null) {
                    sendServiceCommand(context, 7, downloadEpisodes.get(i));
                }
            }
            // The broadcast carries only the int id under "download_detail_info".
            // broadcastDetailDeleted puts a whole DownloadDetailInfo under the same key.
            Intent broadcast = new Intent("download_update_comic_broadcast");
            broadcast.putExtra("download_detail_info", ddi.id);
            context.sendBroadcast(broadcast);
        }
    }

    /**
     * Returns the detail already in memory unchanged if there is one. Otherwise it copies the API
     * fields, stamps the current time and inserts the new detail at the head of the list.
     */
    private static DownloadDetailInfo saveDetailInfo(ComicDetailResult.ComicDetail detail) {
        DownloadDetailInfo info = getDetailById(detail.id);
        if (info == null) {
            info = new DownloadDetailInfo();
            info.id = detail.id;
            info.name = detail.name;
            info.type = detail.type;
            info.author = detail.author;
            info.status = detail.status;
            info.episodeCount = detail.episodesCount;
            info.imageUrl = detail.imgUrl;
            info.timestamp = System.currentTimeMillis();
            info.downloadPath = buildDetailDir(detail.id);
            downloadDetails.add(0, info);
        }
        return info;
    }

    /**
     * Builds one entry per API episode, starting at downloadType 6 with zero bytes. The folder is
     * root + id + "/" + episode id + "/"; with a root of "/sdcard/dl/", id 12 and episode 345 it
     * is "/sdcard/dl/12/345/". Runs under LOCK because it appends to the shared list.
     */
    private static List<DownloadEpisodeInfo> addEpisodes(ArrayList<ComicDetailEpisodesResult.ComicEpisode> newEpisodes, int id) {
        synchronized (LOCK) {
            List<DownloadEpisodeInfo> addedEpisodes = new ArrayList<DownloadEpisodeInfo>();
            int size = newEpisodes.size();
            for (int i = 0; i < size; i++) {
                ComicDetailEpisodesResult.ComicEpisode episode = newEpisodes.get(i);
                DownloadEpisodeInfo info = new DownloadEpisodeInfo();
                info.episodeId = id;
                info.downloadStatus = episode.episodesId;
                info.sortIndex = episode.index;
                info.totalBytes = 0;
                info.title = episode.title;
                info.downloadedBytes = 0;
                info.downloadType = 6;
                info.url = buildEpisodeDir(info.episodeId, info.downloadStatus);
                info.filePath = episode.imgUrl;
                info.flags = episode.likeStatus ? 1 : 0;
                downloadEpisodes.add(info);
                addedEpisodes.add(info);
            }
            return addedEpisodes;
        }
    }

    /**
     * Inserts only when no row with this cartoon_id exists, so an existing row keeps its original
     * timestamp and fields.
     */
    private static void saveDetailRecord(Context context, DownloadDetailInfo info) {
        if (!detailExists(context, info.id)) {
            ContentValues values = new ContentValues();
            values.put("cartoon_id", info.id);
            values.put("author", info.author);
            values.put("type", info.type);
            values.put("episode_count", info.episodeCount);
            values.put("image_url", info.imageUrl);
            values.put("name", info.name);
            values.put("status", info.status);
            values.put("download_episode_path", info.downloadPath);
            values.put("timestaps", info.timestamp);
            context.getContentResolver().insert(DownloadDetailProvider.contentUri, values);
        }
    }

    /**
     * Inserts the row before creating the folder. Null entries are skipped, and the result of
     * mkdirs is not checked.
     */
    private static void createEpisodeDirs(Context context, List<DownloadEpisodeInfo> episodelist) {
        int size = episodelist.size();
        for (int i = 0; i < size; i++) {
            DownloadEpisodeInfo ddi = episodelist.get(i);
            if (ddi != null) {
                if (!episodeExists(context, ddi.episodeId, ddi.downloadStatus)) {
                    insertEpisode(context, ddi);
                }
                File file = new File(buildEpisodeDir(ddi.episodeId, ddi.downloadStatus));
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        }
    }

    /**
     * Same as sendServiceCommand, but carries a whole list as a Serializable under
     * "detail_episode_info_list". startEpisodes (command 13) and pauseEpisodes (command 12) use
     * it.
     */
    public static void sendServiceCommandList(Context context, int type, ArrayList<DownloadEpisodeInfo> list) {
        Intent intent = new Intent("com.mangadaily.comic.download.services.IDownloadService");
        Bundle bundle = new Bundle(2);
        bundle.putInt("type", type);
        bundle.putSerializable("detail_episode_info_list", list);
        intent.putExtras(bundle);
        if (Build.VERSION.SDK_INT >= 21) {
            intent.setPackage(context.getPackageName());
        }
        context.startService(intent);
    }

    /**
     * Stores the picture count in the first matching in-memory episode's progress field and in the
     * episode_pictures_count column. The column is only updated when the row exists; a missing row
     * is not created.
     */
    public static synchronized void updatePictureCount(Context context, int id, int bid, int size) {
        int totalCount = downloadEpisodes.size();
        for (int i = 0; i < totalCount; i++) {
            DownloadEpisodeInfo info = downloadEpisodes.get(i);
            if (id == info.episodeId && bid == info.downloadStatus) {
                info.progress = size;
                break;
            }
        }
        if (episodeExists(context, id, bid)) {
            StringBuffer where = new StringBuffer().append("cartoon_id").append("=").append(id).append(" AND ").append("episode_id").append("=").append(bid);
            ContentValues values = new ContentValues(1);
            values.put("episode_pictures_count", size);
            context.getContentResolver().update(DownloadEpisodeProvider.contentUri, values, where.toString(), null);
        }
    }

    /**
     * Queues a recursive delete of the given path on the "download_delete" task queue. No table
     * rows or list entries are touched.
     */
    public static void deleteFilesAsync(Context context, String str) {
        TaskQueueRegistry.enqueue("download_delete", new DeleteFileTask(context, str));
    }

    /**
     * Returns true if any episode of comic id has a downloadType other than 2.
     */
    public static boolean hasActiveEpisode(int id) {
        for (int i = 0; i < downloadEpisodes.size(); i++) {
            DownloadEpisodeInfo value = downloadEpisodes.get(i);
            if (value.episodeId == id && value.downloadType != 2) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasDownloading() {
        for (int i = 0; i < downloadEpisodes.size(); i++) {
            DownloadEpisodeInfo value = downloadEpisodes.get(i);
            if (value.downloadType == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets every episode at downloadType 1 back to 0 and persists each one, then sends command 9
     * with no episode attached. updateEpisodeRow only replaces list slots and never removes them,
     * so the backward index loop stays valid.
     */
    public static void resumePausedDownloads(Context context) {
        if (downloadEpisodes != null) {
            for (int i = downloadEpisodes.size() - 1; i >= 0; i--) {
                DownloadEpisodeInfo info = downloadEpisodes.get(i);
                if (info.downloadType == 1) {
                    info.downloadType = 0;
                    updateEpisodeRow(context, info);
                }
            }
            Intent startDownloadIntent = new Intent("com.mangadaily.comic.download.services.IDownloadService");
            startDownloadIntent.putExtra("type", 9);
            if (Build.VERSION.SDK_INT >= 21) {
                startDownloadIntent.setPackage(context.getPackageName());
            }
            context.startService(startDownloadIntent);
        }
    }

    /**
     * Sends command 4. The episode goes straight into the intent extras under the same key that
     * sendServiceCommand uses.
     */
    public static void pauseEpisode(Context context, DownloadEpisodeInfo episode) {
        Intent intent = new Intent("com.mangadaily.comic.download.services.IDownloadService");
        intent.putExtra("type", 4);
        intent.putExtra("detail_episode_info", episode);
        if (Build.VERSION.SDK_INT >= 21) {
            intent.setPackage(context.getPackageName());
        }
        context.startService(intent);
    }

    /**
     * Fetches the comic's detail through ComicApi. Scanning episodes from last to first, it sets
     * progressIndex to -1 on the first one whose episodesId equals info.downloadStatus. A null
     * result, detail or episode array skips the search.
     */
    public static void markEpisodeRemoved(Context context, DownloadEpisodeInfo info) {
        ComicDetailResult result = ComicApi.getComicDetailSync(info.episodeId);
        if (result != null && result.detail != null && result.detail.episodes != null) {
            ComicDetailEpisodesResult.ComicEpisode[] episodes = result.detail.episodes;
            for (int i = episodes.length - 1; i >= 0; i--) {
                ComicDetailEpisodesResult.ComicEpisode episode = episodes[i];
                if (episode != null && info.downloadStatus == episode.episodesId) {
                    episode.progressIndex = -1;
                    break;
                }
            }

        }
    }

    /**
     * A null cursor counts as "no row", which makes saveDetailRecord go ahead with its insert.
     */
    private static boolean detailExists(Context context, int id) {
        StringBuffer where = new StringBuffer().append("cartoon_id").append("=").append(id);
        Cursor c = context.getContentResolver().query(DownloadDetailProvider.contentUri, DETAIL_PROJECTION, where.toString(), null, null);
        if (c != null) {
            boolean exists = (c.getCount() > 0);
            c.close();
            return exists;
        }
        return false;
    }

    private static boolean episodeExists(Context context, int id, int bid) {
        StringBuffer where = new StringBuffer().append("cartoon_id").append("=").append(id).append(" AND ").append("episode_id").append("=").append(bid);
        Cursor c = context.getContentResolver().query(DownloadEpisodeProvider.contentUri, EPISODE_PROJECTION, where.toString(), null, null);
        if (c != null) {
            boolean exists = c.getCount() > 0;
            c.close();
            return exists;
        }
        return false;
    }

    /**
     * total_episode_size is not written here; it is filled in later by updateEpisodeRow.
     */
    private static void insertEpisode(Context context, DownloadEpisodeInfo info) {
        ContentValues values = new ContentValues();
        values.put("cartoon_id", info.episodeId);
        values.put("download_status", info.downloadType);
        values.put("download_progress", info.downloadedBytes);
        values.put("episode_id", info.downloadStatus);
        values.put("episode_index", info.sortIndex);
        values.put("episode_pictures_count", info.progress);
        values.put("title", info.title);
        values.put("image_url", info.filePath);
        values.put("download_file_path", info.url);
        values.put("download_percent_progress", info.downloadedBytes);
        values.put("is_like", info.flags);
        context.getContentResolver().insert(DownloadEpisodeProvider.contentUri, values);
    }

    private static synchronized int deleteDetailRows(Context context, int id) {
        StringBuffer where = new StringBuffer().append("cartoon_id").append("=").append(id);
        return context.getContentResolver().delete(DownloadDetailProvider.contentUri, where.toString(), null);
    }

    /**
     * status is matched against the episode_id column. Returns the number of rows deleted and
     * leaves the in-memory list unchanged.
     */
    public static synchronized int deleteEpisode(Context context, int detailId, int status) {
        StringBuffer where = new StringBuffer();
        where.append("cartoon_id").append("=").append(detailId).append(" AND ").append("episode_id").append("=").append(status);
        return context.getContentResolver().delete(DownloadEpisodeProvider.contentUri, where.toString(), null);
    }

    /**
     * Removes the entry through List.remove(Object) and deletes its row. If no other episode of
     * the same comic remains in the list, it also drops the comic's detail. Picture rows and files
     * are left alone.
     */
    public static synchronized void removeEpisode(Context context, DownloadEpisodeInfo info) {
        synchronized (LOCK) {
            downloadEpisodes.remove(info);
            deleteEpisode(context, info.episodeId, info.downloadStatus);
            boolean needRemoveDetail = true;
            for (int i = 0; i < downloadEpisodes.size(); i++) {
                if (downloadEpisodes.get(i).episodeId == info.episodeId) {
                    needRemoveDetail = false;
                    break;
                }
            }
            if (needRemoveDetail) {
                DownloadStorage.removeDetail(context, info.episodeId);
            }
        }
    }

    /**
     * Removes the last matching detail from the list, deletes its rows and broadcasts it. Only
     * that one match is handled before the loop stops.
     */
    public static synchronized void removeDetail(Context context, int id) {
        for (int i = downloadDetails.size() - 1; i >= 0; i--) {
            DownloadDetailInfo detailInfo = downloadDetails.get(i);
            if (detailInfo.id == id) {
                downloadDetails.remove(detailInfo);
                deleteDetailRows(context, id);
                broadcastDetailDeleted(context, detailInfo);
                break;
            }
        }
    }

    private static synchronized void broadcastDetailDeleted(Context context, DownloadDetailInfo info) {
        Intent deleteIntent = new Intent("download_delete_detail_broadcast");
        deleteIntent.putExtra("download_detail_info", info);
        context.sendBroadcast(deleteIntent);
    }

    public static String buildFilePath(String detailPath, String path) {
        StringBuffer buf = new StringBuffer().append(detailPath);
        int pathIndex = path.indexOf('/', 8);
        if (pathIndex >= 0) {
            path = path.substring(pathIndex + 1);
        }
        buf.append(FileNameUtils.toFileName(path));
        return buf.toString();
    }

    /**
     * Same mapping as buildFilePath plus ".tmp". getDownloadStatus looks for that suffix when
     * deciding whether a folder is only partly done.
     */
    public static String buildTempFilePath(String detailPath, String path) {
        StringBuffer buf = new StringBuffer().append(detailPath);
        int pathIndex = path.indexOf('/', 8);
        if (pathIndex >= 0) {
            path = path.substring(pathIndex + 1);
        }
        buf.append(FileNameUtils.toFileName(path)).append(".tmp");
        return buf.toString();
    }

    /**
     * Adds one picture row with download_status 1, unless a row with the same episode id and image
     * url already exists. The check and the insert both run under LOCK.
     */
    public static synchronized void savePicture(Context context, ApiComicPicturesResult.ApiPictureResult picture, DownloadEpisodeInfo episode) {
        synchronized (LOCK) {
            if (!pictureExists(context, episode.downloadStatus, picture.imageUrl)) {
                ContentValues values = new ContentValues(6);
                values.put("episode_id", episode.downloadStatus);
                values.put("download_status", 1);
                values.put("download_file_path", buildFilePath(episode.url, picture.imageUrl));
                values.put("download_picture_height", picture.height);
                values.put("download_picture_width", picture.width);
                values.put("download_picture_size", picture.size);
                values.put("image_url", picture.imageUrl);
                values.put("episode_index", episode.sortIndex);
                values.put("cartoon_id", episode.episodeId);
                context.getContentResolver().insert(DownloadPictureProvider.CONTENT_URI, values);
            }
        }
    }

    private static synchronized boolean pictureExists(Context context, int episodeId, String path) {
        StringBuffer where = new StringBuffer(6);
        where.append("episode_id");
        where.append("=").append(episodeId).append(" AND ");
        where.append("image_url");
        where.append("=").append(quoteValue(path));
        Cursor cursor = context.getContentResolver().query(DownloadPictureProvider.CONTENT_URI, PICTURE_ID_PROJECTION, where.toString(), null, null);
        if (cursor != null) {
            boolean exists = cursor.getCount() > 0;
            cursor.close();
            return exists;
        }
        return false;
    }

    // Wraps the value in single quotes for use as an SQL literal, escaping embedded quotes
    private static String quoteValue(String value) {
        // For example, the value it's becomes 'it''s'.
        StringBuffer buffer = new StringBuffer(3);
        return buffer.append("'").append(value == null ? null : value.replace("'", "''")).append("'").toString();
    }

    /**
     * bid is compared against episode_index, not episode_id. Rows pass through ReadingProgress as
     * a carrier: height goes to totalPages, width to currentPage, size to pageCount. Returns null
     * on a null cursor and an empty picture array when no rows match.
     */
    public static synchronized ApiComicPicturesResult queryPictures(Context context, int id, int bid) {
        StringBuffer where = new StringBuffer(3);
        where.append("episode_index");
        where.append("=").append(bid).append(" AND ").append("cartoon_id").append("=").append(id);
        Cursor cursor = context.getContentResolver().query(DownloadPictureProvider.CONTENT_URI, null, where.toString(), null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int count = cursor.getCount();
            List<ReadingProgress> progressList = new ArrayList<ReadingProgress>(count);
            for (int i = 0; i < count; i++) {
                ReadingProgress progress = new ReadingProgress();
                progress.id = cursor.getInt(cursor.getColumnIndexOrThrow("episode_id"));
                progress.state = cursor.getInt(cursor.getColumnIndexOrThrow("download_status"));
                progress.title = cursor.getString(cursor.getColumnIndexOrThrow("download_file_path"));
                progress.totalPages = cursor.getInt(cursor.getColumnIndexOrThrow("download_picture_height"));
                progress.currentPage = cursor.getInt(cursor.getColumnIndexOrThrow("download_picture_width"));
                progress.pageCount = cursor.getInt(cursor.getColumnIndexOrThrow("download_picture_size"));
                progress.lastPage = cursor.getInt(cursor.getColumnIndexOrThrow("episode_index"));
                progressList.add(progress);
                cursor.moveToNext();
            }
            cursor.close();
            return toPicturesResult(progressList);
        }
        return null;
    }

    /**
     * Maps the carrier back. The file path becomes imageUrl, and the stored download_status
     * becomes index.
     */
    private static ApiComicPicturesResult toPicturesResult(List<ReadingProgress> progressList) {
        ApiComicPicturesResult result = new ApiComicPicturesResult();
        result.pictures = new ApiComicPicturesResult.ApiPictureResult[progressList.size()];
        int total = progressList.size();
        for (int i = 0; i < total; i++) {
            result.pictures[i] = new ApiComicPicturesResult.ApiPictureResult();
            ReadingProgress progress = progressList.get(i);
            result.pictures[i].width = progress.currentPage;
            result.pictures[i].height = progress.totalPages;
            result.pictures[i].imageUrl = progress.title;
            result.pictures[i].index = progress.state;
            result.pictures[i].size = progress.pageCount;
        }
        return result;
    }

    /**
     * Writes into result.detail, so the caller must have set it; buildDetailResult does so before
     * calling.
     */
    private static ComicDetailResult fillDetailResult(ComicDetailResult result, DownloadDetailInfo detailInfo) {
        result.detail.id = detailInfo.id;
        result.detail.author = detailInfo.author;
        result.detail.episodesCount = detailInfo.episodeCount;
        result.detail.name = detailInfo.name;
        result.detail.imgUrl = detailInfo.imageUrl;
        result.detail.type = detailInfo.type;
        result.timestamp = detailInfo.timestamp;
        return result;
    }

    /**
     * First makes info the tracked list entry for its key, then writes four columns of the
     * matching row. If no row matches, the update changes nothing, but the list swap has already
     * happened.
     */
    public static synchronized void updateEpisodeRow(Context context, DownloadEpisodeInfo info) {
        synchronized (LOCK) {
            replaceEpisode(info);
            ContentValues values = new ContentValues(4);
            values.put("total_episode_size", info.totalEpisodeSize);
            values.put("download_status", info.downloadType);
            values.put("download_progress", info.downloadedBytes);
            values.put("download_percent_progress", info.speed);
            StringBuffer where = new StringBuffer(7);
            where.append("cartoon_id").append("=").append(info.episodeId)
                    .append(" AND ").append("episode_id").append("=").append(info.downloadStatus);
            context.getContentResolver().update(DownloadEpisodeProvider.contentUri, values, where.toString(), null);
        }
    }

    /**
     * Replaces only the first entry with the same (episodeId, downloadStatus). If there is no
     * match, nothing is added.
     */
    private static void replaceEpisode(DownloadEpisodeInfo info) {
        synchronized (LOCK) {
            for (int i = 0; i < downloadEpisodes.size(); i++) {
                DownloadEpisodeInfo episode = downloadEpisodes.get(i);
                if (episode.episodeId == info.episodeId && episode.downloadStatus == info.downloadStatus) {
                    downloadEpisodes.set(i, info);
                    break;
                }
            }
        }
    }

    /**
     * Returns one [downloadType, totalEpisodeSize] pair per episode of comic id, in list order.
     */
    public static ArrayList<long[]> getEpisodeSizes(int id) {
        synchronized (LOCK) {
            ArrayList<long[]> sizes = new ArrayList<long[]>();
            int totalCount = downloadEpisodes.size();
            for (int i = 0; i < totalCount; i++) {
                DownloadEpisodeInfo info = downloadEpisodes.get(i);
                if (info != null && id == info.episodeId) {
                    sizes.add(new long[]{info.downloadType, info.totalEpisodeSize});
                }
            }
            return sizes;
        }
    }

    /**
     * The array is as long as the whole list, and slots for other comics stay null. It is sorted
     * with a DownloadEpisodeInfo as the Comparator, and the last slot's sortIndex is returned, or
     * 0 if that slot is null or the list is empty.
     */
    public static int getLastEpisodeIndex(int detailId) {
        DownloadEpisodeInfo[] infos = new DownloadEpisodeInfo[downloadEpisodes.size()];
        for (int i = 0; i < downloadEpisodes.size(); i++) {
            DownloadEpisodeInfo info = downloadEpisodes.get(i);
            if (detailId == info.episodeId) {
                infos[i] = info;
            }
        }
        Arrays.sort(infos, new DownloadEpisodeInfo());
        int index = 0;
        if (infos.length > 0 && infos[infos.length - 1] != null) {
            index = infos[infos.length - 1].sortIndex;
        }
        return index;
    }

    /**
     * Returns the live list, not a copy, so callers see and can change the stored state.
     */
    public static ArrayList<DownloadDetailInfo> getDetailList() {
        return downloadDetails;
    }

    /**
     * Sets status on every picture row of the episode except rows already at 2.
     */
    public static synchronized void updateStatusByEpisode(Context context, int status, int episodeId) {
        synchronized (LOCK) {
            StringBuffer where = new StringBuffer();
            where.append("episode_id").append("=").append(episodeId).append(" AND ")
                    .append("download_status")
                    .append("<>").append(2);
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues(1);
            values.put("download_status", status);
            resolver.update(DownloadPictureProvider.CONTENT_URI, values, where.toString(), null);
        }
    }

    /**
     * Marks one picture of an episode, found by episode id and image url, with the given status.
     */
    public static synchronized void updatePictureStatus(Context context, int status, int episodeId, String imageUrl) {
        synchronized (LOCK) {
            ContentValues values = new ContentValues(1);
            values.put("download_status", status);
            context.getContentResolver().update(DownloadPictureProvider.CONTENT_URI, values, "episode_id=? AND image_url=?",
                    new String[]{String.valueOf(episodeId), imageUrl});
        }
    }

    /**
     * episodeId is compared with the downloadStatus field, following the key layout described in
     * loadEpisodes.
     */
    public static DownloadEpisodeInfo findEpisode(int id, int episodeId) {
        int totalCount = downloadEpisodes.size();
        for (int i = 0; i < totalCount; i++) {
            DownloadEpisodeInfo info = downloadEpisodes.get(i);
            if (info != null && id == info.episodeId && episodeId == info.downloadStatus) {
                return info;
            }
        }
        return null;
    }

    /**
     * Matches on sortIndex instead of the episode id and returns an episode only when its
     * downloadType is 2.
     */
    public static DownloadEpisodeInfo findCompletedEpisode(int id, int episodeIndex) {
        int totalCount = downloadEpisodes.size();
        for (int i = 0; i < totalCount; i++) {
            DownloadEpisodeInfo info = downloadEpisodes.get(i);
            if (info != null && id == info.episodeId && episodeIndex == info.sortIndex) {
                if (info.downloadType == 2) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan that returns the first detail with this id, or null.
     */
    private static DownloadDetailInfo getDetailById(int detailId) {
        int totalCount = downloadDetails.size();
        for (int i = 0; i < totalCount; i++) {
            if (detailId == downloadDetails.get(i).id) {
                return downloadDetails.get(i);
            }
        }
        return null;
    }

    /**
     * Linear scan that returns the first detail with this id, or null.
     */
    public static DownloadDetailInfo findDetailById(int detailId) {
        int totalCount = downloadDetails.size();
        for (int i = 0; i < totalCount; i++) {
            if (detailId == downloadDetails.get(i).id) {
                return downloadDetails.get(i);
            }
        }
        return null;
    }

    private static String buildDetailDir(int detailId) {
        StringBuffer buffer = new StringBuffer(3);
        // The root is concatenated with no separator added, so it must end with one; "/sdcard/dl/"
        // and 12 give "/sdcard/dl/12/".
        return buffer.append(UserPrefs.getDownloadPath()).append(detailId).append("/").toString();
    }

    private static String buildEpisodeDir(int detailId, int episodeId) {
        StringBuffer buffer = new StringBuffer(5);
        return buffer.append(UserPrefs.getDownloadPath()).append(detailId).append("/").append(episodeId).append("/").toString();
    }

    /**
     * If no detail matches, the result keeps an empty ComicDetail. The episode array stays null
     * when the comic has no stored episodes.
     */
    public static ComicDetailResult buildDetailResult(int detailId) {
        ComicDetailResult detailResult = new ComicDetailResult();
        detailResult.detail = new ComicDetailResult.ComicDetail();

        for (int i = downloadDetails.size() - 1; i >= 0; i--) {
            DownloadDetailInfo detail = downloadDetails.get(i);
            if (detail.id == detailId) {
                detailResult = fillDetailResult(detailResult, detail);
                break;
            }
        }

        List<ComicDetailEpisodesResult.ComicEpisode> episodes = new ArrayList<ComicDetailEpisodesResult.ComicEpisode>();
        // The whole list is sorted first and then filtered by comic, so episodes come out in
        // comparator order.
        ArrayList<DownloadEpisodeInfo> sorted = sortEpisodes(downloadEpisodes);
        int total = sorted.size();
        for (int i = 0; i < total; i++) {
            DownloadEpisodeInfo info = sorted.get(i);
            if (info.episodeId == detailId) {
                episodes.add(toComicEpisode(info));
            }
        }

        if (!episodes.isEmpty()) {
            detailResult.detail.episodes = new ComicDetailEpisodesResult.ComicEpisode[episodes.size()];
            episodes.toArray(detailResult.detail.episodes);
        }

        return detailResult;
    }

    /**
     * downloadType is carried in progressIndex, and sortIndex fills both downloadIndex and index.
     */
    private static ComicDetailEpisodesResult.ComicEpisode toComicEpisode(DownloadEpisodeInfo info) {
        ComicDetailEpisodesResult.ComicEpisode episode = new ComicDetailEpisodesResult.ComicEpisode();
        episode.episodesId = info.downloadStatus;
        episode.title = info.title;
        episode.progressIndex = info.downloadType;
        episode.downloadIndex = info.sortIndex;
        episode.index = info.sortIndex;
        episode.likeStatus = info.flags == 1;
        return episode;
    }

    public static ArrayList<DownloadEpisodeInfo> getSortedEpisodes(int detailId) {
        ArrayList<DownloadEpisodeInfo> episodes = new ArrayList<DownloadEpisodeInfo>();
        int size = downloadEpisodes.size();
        for (int i = 0; i < size; i++) {
            DownloadEpisodeInfo info = downloadEpisodes.get(i);
            if (info != null) {
                if (detailId == info.episodeId) {
                    episodes.add(info);
                }
            }
        }
        return sortEpisodes(episodes);
    }

    /**
     * Copies into an array and sorts it with a fresh DownloadEpisodeInfo as the Comparator.
     * Returns a new list and leaves the input list as it was.
     */
    private static ArrayList<DownloadEpisodeInfo> sortEpisodes(ArrayList<DownloadEpisodeInfo> episodes) {
        DownloadEpisodeInfo dedi = new DownloadEpisodeInfo();
        DownloadEpisodeInfo[] array = new DownloadEpisodeInfo[episodes.size()];
        episodes.toArray(array);
        Arrays.sort(array, dedi);

        ArrayList<DownloadEpisodeInfo> sorted = new ArrayList<DownloadEpisodeInfo>(array.length);
        for (DownloadEpisodeInfo e : array) {
            sorted.add(e);
        }
        return sorted;
    }

    /**
     * Deletes picture rows by comic and episode_index, using bound arguments rather than
     * concatenated SQL.
     */
    public static synchronized void deletePictures(Context context, int id, int episodeIndex) {
        context.getContentResolver().delete(DownloadPictureProvider.CONTENT_URI, "cartoon_id=? AND episode_index=?",
                new String[]{String.valueOf(id), String.valueOf(episodeIndex)});
    }

    // Re-queues up to 100 episodes that are in status 5
    public static synchronized void startQueuedEpisodes(Context context, int id) {
        int count = 0;
        for (DownloadEpisodeInfo info : downloadEpisodes) {
            if (5 != info.downloadType) {
                continue;
            }
            // count goes up before each send, so the loop stops right after the hundredth command.
            count++;
            sendServiceCommand(context, 7, info);
            if (count == 100) {
                break;
            }
        }
    }

    /**
     * Deletes children before their parent because File.delete does not remove a non-empty
     * directory. Each delete result is ignored.
     */
    private static void deleteRecursive(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                int length = files.length;
                for (int i = 0; i < length; i++) {
                    deleteRecursive(files[i]);
                }
            }
            file.delete();
        }
    }

    public static long getFileSizeByPath(String path) {
        return getFileSize(new File(path));
    }

    /**
     * Sums file lengths recursively and also adds length() for each directory itself. For a folder
     * holding files of 100 and 250 bytes, the result is 350 plus the folder entry's own length.
     */
    public static long getFileSize(File file) {
        long size = 0;
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                int length = files.length;
                for (int i = 0; i < length; i++) {
                    size += getFileSize(files[i]);
                }
            }
            size += file.length();
        }
        return size;
    }

    // Returns 0 when all pictures are complete, 1 when only partly downloaded, 2 otherwise
    private static int getDownloadStatus(String url, int pictureCount) {
        // 默认状态，文件夹不存在
        int downloadStatus = 2;
        File dir = new File(url);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                int length = files.length;
                if (length == 0) {
                    downloadStatus = 2;
                } else if (length < pictureCount) {
                    // 部分文件存在，暂停状态
                    downloadStatus = 1;
                } else if (length == pictureCount) {
                    for (File file : files) {
                        String name = file.getPath();
                        // The test is on the full path, so ".tmp" anywhere in it counts, including
                        // in a parent folder name.
                        if (name.contains(".tmp")) {
                            downloadStatus = 1;
                            break;
                        } else {
                            downloadStatus = 0;
                        }
                    }
                }
            }
        }
        return downloadStatus;
    }

    public static void startEpisodes(Context context, ArrayList<DownloadEpisodeInfo> list) {
        sendServiceCommandList(context, 13, list);
    }

    /**
     * Sums download_picture_size over the episode's picture rows at status 2. Only episode_id is
     * matched, and the result is 0 when no rows match or the cursor is null.
     */
    public static synchronized long getDownloadedPictureSize(Context context, DownloadEpisodeInfo episode) {
        StringBuffer where = new StringBuffer(2);
        where.append("episode_id").append("=").append(episode.downloadStatus).append(" AND ")
                .append("download_status").append("=").append(2);
        Cursor cursor = context.getContentResolver().query(DownloadPictureProvider.CONTENT_URI, PICTURE_SIZE_PROJECTION, where.toString(), null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int count = cursor.getCount();
            long size = 0;
            for (int i = 0; i < count; i++) {
                size += cursor.getLong(cursor.getColumnIndexOrThrow("download_picture_size"));
                cursor.moveToNext();
            }
            cursor.close();
            return size;
        }
        return 0;
    }

    /**
     * Task for the "download_delete" queue that recursively deletes the path it was built with.
     */
    public static class DeleteFileTask extends BaseTask {
        private String path;

        public DeleteFileTask(Context context, String url) {
            super(context);
            this.path = url;
        }

        @Override
        protected void runTask() {
            deleteRecursive(new File(path));
        }
    }

    public static void pauseEpisodes(Context context, ArrayList<DownloadEpisodeInfo> selectedEpisodes) {
        sendServiceCommandList(context, 12, selectedEpisodes);
    }

    /**
     * Only sends command 5 with the list under "delete_all_download_list"; nothing is removed from
     * the lists or tables here.
     */
    public static synchronized void deleteDownloadList(Context context, ArrayList<DownloadDetailInfo> allList) {
        Intent intent = new Intent("com.mangadaily.comic.download.services.IDownloadService");
        intent.putExtra("type", 5);
        Bundle bundle = new Bundle(1);
        bundle.putSerializable("delete_all_download_list", allList);
        intent.putExtras(bundle);
        if (Build.VERSION.SDK_INT >= 21) {
            intent.setPackage(context.getPackageName());
        }
        context.startService(intent);
    }

    /**
     * The query already excludes rows at status 2, so every slot in the returned array is filled.
     * Each slot gets only the url, the status (stored in index) and the size. Returns null on a
     * null cursor.
     */
    public static synchronized ApiComicPicturesResult queryUnfinishedPictures(Context context, DownloadEpisodeInfo episode) {
        StringBuffer where = new StringBuffer(3);
        where.append("episode_id")
                .append("=").append(episode.downloadStatus).append(" AND ").append("download_status")
                .append("<>").append(2);
        Cursor cursor = context.getContentResolver().query(DownloadPictureProvider.CONTENT_URI, PICTURE_STATUS_PROJECTION, where.toString(), null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int count = cursor.getCount();
            ApiComicPicturesResult result = new ApiComicPicturesResult();
            ApiComicPicturesResult.ApiPictureResult[] pictures = new ApiComicPicturesResult.ApiPictureResult[count];
            for (int i = 0; i < count; i++) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow("download_status"));
                // Every row returned by the query passes this check, so no slot is left null.
                if (status != 2) {
                    pictures[i] = new ApiComicPicturesResult.ApiPictureResult();
                    pictures[i].imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("image_url"));
                    pictures[i].index = status;
                    pictures[i].size = cursor.getInt(cursor.getColumnIndexOrThrow("download_picture_size"));
                }
                cursor.moveToNext();
            }
            cursor.close();
            result.pictures = pictures;
            return result;
        }
        return null;
    }
}
