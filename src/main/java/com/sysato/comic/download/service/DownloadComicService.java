/*
 * Runs downloads as a started, unbound Android service that turns incoming intents into calls on
 * one lazily created DownloadScheduler thread. Each start command with the expected action reads
 * an integer "type" extra and, by that value, queues, cancels, removes or deletes episodes. Most
 * cases first reload the episode from DownloadStorage by its episodeId and downloadStatus pair.
 * The scheduler is started before the request is dispatched, so any accepted intent also makes
 * sure the worker loop is running. Stopping, by request type 9 or by onDestroy, stops the
 * scheduler and drops the reference, so the next command builds a fresh one.
 */
package com.sysato.comic.download.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sysato.comic.download.storage.DownloadStorage;
import com.sysato.comic.models.DownloadDetailInfo;
import com.sysato.comic.models.DownloadEpisodeInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadComicService extends Service {
    public static final String CLASS_NAME = DownloadComicService.class.getCanonicalName();
    /**
     * Holding null after a stop makes the next command create a new thread, since a Java Thread
     * can be started only once.
     */
    private DownloadScheduler scheduler;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so clients reach the service only through startService
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (scheduler != null) {
            scheduler.stopScheduler();
            scheduler = null;
        }
        // Killing its own process ends every component in the app process, not only this service,
        // right after the scheduler has been stopped.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (scheduler == null) {
            scheduler = new DownloadScheduler(this);
        }
        // Intents with another action are ignored, though the scheduler has already been created
        // above.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("com.mangadaily.comic.download.services.IDownloadService")) {
            // A missing type yields -1, which matches no case below, so only the scheduler start
            // happens.
            int requestType = intent.getIntExtra("type", -1);
            // Runs for every accepted request, including type 9, which then stops the thread it
            // may have just started.
            if (!scheduler.isRunning()) {
                scheduler.startScheduler();
            }
            switch (requestType) {
                // Types 2, 7 and 6 all queue the episode as stored, not the copy carried in the
                // intent.
                case 2:
                case 7:
                    DownloadEpisodeInfo episodeInfo = intent.getParcelableExtra("detail_episode_info");
                    if (episodeInfo != null) {
                        scheduler.addTask(DownloadStorage.findEpisode(episodeInfo.episodeId, episodeInfo.downloadStatus));
                        break;
                    }
                    break;
                // Type 3 returns the episode to downloadType 0 through cancelEpisode, whether it
                // is active, queued or neither.
                case 3:
                    DownloadEpisodeInfo episodeInfo2 = intent.getParcelableExtra("detail_episode_info");
                    if (episodeInfo2 != null) {
                        scheduler.cancelEpisode(DownloadStorage.findEpisode(episodeInfo2.episodeId, episodeInfo2.downloadStatus));
                        break;
                    }
                    break;
                // Unlike the other cases, the intent's own object is passed on; removeTask reloads
                // from storage only when no active or queued task matches.
                case 4:
                    DownloadEpisodeInfo removeInfo = intent.getParcelableExtra("detail_episode_info");
                    if (removeInfo != null) {
                        scheduler.removeTask(removeInfo);
                        break;
                    }
                    break;
                // Type 5 expands each DownloadDetailInfo into all of its stored episodes, so two
                // details with 3 and 4 episodes give removeTasks a list of 7.
                case 5:
                    List<DownloadDetailInfo> detailList = (List) intent.getExtras().getSerializable("delete_all_download_list");
                    if (detailList != null && !detailList.isEmpty()) {
                        List<DownloadEpisodeInfo> allEpisodes = new ArrayList();
                        for (int i = 0; i < detailList.size(); i++) {
                            DownloadDetailInfo info = (DownloadDetailInfo) detailList.get(i);
                            if (info != null) {
                                allEpisodes.addAll(DownloadStorage.getSortedEpisodes(info.id));
                            }
                        }
                        scheduler.removeTasks(allEpisodes);
                        break;
                    }
                    break;
                case 6:
                    DownloadEpisodeInfo downloadInfo = intent.getParcelableExtra("detail_episode_info");
                    if (downloadInfo != null) {
                        scheduler.addTask(DownloadStorage.findEpisode(downloadInfo.episodeId, downloadInfo.downloadStatus));
                        break;
                    }
                    break;
                case 9:
                    if (scheduler != null) {
                        scheduler.stopScheduler();
                        scheduler = null;
                    }
                    stopSelf();
                    break;
                // Type 12 hands the list to deleteEpisodes, which cancels each entry back to
                // waiting; an empty list returns the same START_STICKY early.
                case 12:
                    List<DownloadEpisodeInfo> currentList = (List) intent.getExtras().getSerializable("detail_episode_info_list");
                    if (currentList == null || currentList.isEmpty() || currentList.size() == 0) {
                        return Service.START_STICKY;
                    }
                    scheduler.deleteEpisodes(currentList);
                    break;
                // Type 13 queues a batch on a background task; each entry is reloaded from storage
                // before addTask applies its limit of 100.
                case 13:
                    List<DownloadEpisodeInfo> list = (List) intent.getExtras().getSerializable("detail_episode_info_list");
                    if (list == null || list.isEmpty() || list.size() == 0) {
                        return Service.START_STICKY;
                    }
                    scheduler.addTasks(list);
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which the action check above skips.
        return Service.START_STICKY;
    }
}
