/*
 * Schedules episode downloads on its own thread: requests become EpisodeDownloadTask objects in a
 * concurrent queue, and run moves them into activeTasks and onto TaskExecutor, with at most five
 * running at once. Each task reports through a listener built in createTask, and the scheduler
 * turns those callbacks into downloadType values saved with DownloadStorage.updateEpisodeRow and
 * announced by broadcast. Episodes are matched by the pair episodeId and downloadStatus, the pair
 * DownloadStorage.findEpisode takes. Bulk removal and cancellation pause the queue, do their work
 * on a background BaseTask, then resume it.
 */
package com.sysato.comic.download.service;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.mangadaily.comic.R;
import com.sysato.comic.download.storage.DownloadStorage;
import com.sysato.comic.download.storage.StorageUtils;
import com.sysato.comic.logics.NotificationHelper;
import com.sysato.comic.models.DownloadEpisodeInfo;
import com.bravovio.executor.BaseTask;
import com.bravovio.executor.TaskExecutor;
import com.bravovio.executor.TaskQueueRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadScheduler extends Thread {
    public static final String CLASS_NAME = DownloadScheduler.class.getCanonicalName();
    /**
     * Tasks handed to TaskExecutor; onTaskDone, onTaskFailed, discardTask and resetTask remove
     * them. Its size caps dispatch at five and counts toward the limit in getTotalCount.
     */
    private List<EpisodeDownloadTask> activeTasks;
    private Context context;
    /**
     * Lets run skip the startQueuedEpisodes call on its first dispatch; cleared after the first
     * pass that finds a queued task.
     */
    private Boolean firstRun = Boolean.valueOf(true);
    /**
     * Loop condition for run; set by startScheduler and cleared by stopScheduler.
     */
    private Boolean running = Boolean.valueOf(false);
    private DownloadQueue taskQueue;

    /**
     * Wraps the pending queue with a pause flag checked on entry to takeTask, so bulk operations
     * can edit the queue while new takes return null.
     */
    private class DownloadQueue {
        private boolean paused = false;
        private ConcurrentLinkedQueue<EpisodeDownloadTask> queue = new ConcurrentLinkedQueue();

        public DownloadQueue() {
        }

        /**
         * Only bounds-checks i and then returns the head whatever i is; cancelAll relies on that
         * to remove the head on each pass.
         */
        public EpisodeDownloadTask peekTask(int i) {
            if (i >= size()) {
                return null;
            }
            return (EpisodeDownloadTask) this.queue.peek();
        }

        public void pause() {
            this.paused = true;
        }

        public void enqueue(EpisodeDownloadTask task) {
            this.queue.offer(task);
        }

        public void resume() {
            this.paused = false;
        }

        public boolean removeFromQueue(EpisodeDownloadTask task) {
            return this.queue.remove(task);
        }

        /**
         * The pause flag is read once on entry, so a call already waiting below keeps waiting; a
         * null return makes run loop again without dispatching.
         */
        public EpisodeDownloadTask takeTask() {
            if (this.paused) {
                return null;
            }
            // Blocks until fewer than five downloads are active and a task is queued
            while (true) {
                // The limit is checked before polling, so a task is never taken off the queue
                // while it cannot start.
                if (DownloadScheduler.this.activeTasks.size() < 5) {
                    EpisodeDownloadTask task = (EpisodeDownloadTask) this.queue.poll();
                    if (task != null) {
                        return task;
                    }
                }
                try {
                    // Waits a second between checks; an interrupt is only printed and the wait
                    // goes on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public int size() {
            return this.queue.size();
        }
    }

    public DownloadScheduler(Context context) {
        this.context = context;
        this.taskQueue = new DownloadQueue();
        this.activeTasks = new ArrayList();
    }

    /**
     * Routes each task callback to one scheduler method: pause to discardTask, which deletes the
     * episode; error to onTaskFailed; complete to onTaskDone; cancel to markTaskWaiting; start to
     * onTaskPaused, which records downloadType 1; progress to saveProgress.
     */
    private EpisodeDownloadTask createTask(DownloadEpisodeInfo downloadEpisodeInfo) {
        return new EpisodeDownloadTask(this.context, downloadEpisodeInfo, new DownloadListener() {
            @Override
            public void onPause(EpisodeDownloadTask task) {
                DownloadScheduler.this.discardTask(task);
            }

            @Override
            public void onError(EpisodeDownloadTask task, Throwable e) {
                DownloadScheduler.this.onTaskFailed(task);
            }

            @Override
            public void onComplete(EpisodeDownloadTask task) {
                DownloadScheduler.this.onTaskDone(task);
            }

            @Override
            public void onCancel(EpisodeDownloadTask task) {
                DownloadScheduler.this.markTaskWaiting(task);
            }

            @Override
            public void onStart(EpisodeDownloadTask task) {
                DownloadScheduler.this.onTaskPaused(task);
            }

            @Override
            public void onProgress(EpisodeDownloadTask task) {
                DownloadScheduler.this.saveProgress(task);
            }
        });
    }

    /**
     * Thread.start may be called once per thread, so the scheduler is started here only when the
     * thread is not alive.
     */
    private void enqueueTask(EpisodeDownloadTask episodeDownloadTask) {
        this.taskQueue.enqueue(episodeDownloadTask);
        if (!isAlive()) {
            startScheduler();
        }
    }

    /**
     * Setting running before start makes the loop condition in run true at its first check.
     */
    public void startScheduler() {
        this.running = Boolean.valueOf(true);
        start();
    }

    /**
     * Calls the task's onCancelled, drops it from activeTasks and returns its episode to
     * downloadType 0 with a broadcast; the task built below serves only as a carrier and is never
     * queued or executed.
     */
    public synchronized void resetTask(EpisodeDownloadTask task) {
        if (task != null) {
            task.onCancelled();
            this.activeTasks.remove(task);
            DownloadEpisodeInfo resetInfo = task.getEpisodeInfo();
            if (resetInfo != null) {
                // A fresh task marks the episode as waiting again
                markTaskWaiting(createTask(resetInfo));
            }
        }
    }

    /**
     * At 100 or more queued plus active tasks, the episode gets downloadType 5 and is not queued;
     * with no mounted external storage only a toast appears. Otherwise it gets downloadType 6 and
     * joins the queue.
     */
    public void addTask(DownloadEpisodeInfo task) {
        if (getTotalCount() >= 100) {
            markEpisodePaused(task);
        } else if (!StorageUtils.isExternalStorageMounted()) {
            Toast.makeText(this.context, R.string.no_sdcard_found, Toast.LENGTH_SHORT).show();
        } else {
            task.downloadType = 6;
            enqueueTask(createTask(task));
            // Example: with nothing queued or active, the first added task makes the total 1 and
            // asks DownloadStorage to start one queued episode.
            if (getTotalCount() == 1) {
                DownloadStorage.startQueuedEpisodes(this.context, 1);
            }
        }
    }

    /**
     * Runs on a background BaseTask and reloads each entry from storage first, so addTask sees the
     * stored row rather than the caller's copy.
     */
    public void addTasks(final List<DownloadEpisodeInfo> tasks) {

        TaskQueueRegistry.enqueueDefault(new BaseTask() {
            @Override
            protected void runTask() {
                for (DownloadEpisodeInfo task : tasks) {
                    DownloadEpisodeInfo episode = DownloadStorage.findEpisode(task.episodeId, task.downloadStatus);
                    DownloadScheduler.this.addTask(episode);
                }
            }
        });
    }

    /**
     * Clearing running ends the run loop at its next check; cancelAll then empties the queue and
     * resets the active tasks.
     */
    public void stopScheduler() {
        this.running = Boolean.valueOf(false);
        cancelAll();
    }

    /**
     * Copies the task's byte count and its getProgress value into the info's downloadedBytes and
     * speed fields in memory only; nothing is written to storage here.
     */
    public synchronized void saveProgress(EpisodeDownloadTask task) {
        DownloadEpisodeInfo episodeInfo = task.getEpisodeInfo();
        episodeInfo.downloadedBytes = task.getDownloadedBytes();
        episodeInfo.speed = task.getProgress();
    }

    /**
     * Looks in three places in order, returning at the first match: an active task is only told to
     * cancelDownload; a queued task is dequeued and its episode deleted; otherwise the stored
     * episode, if found, is deleted.
     */
    public synchronized void removeTask(DownloadEpisodeInfo episodeInfo) {
        int i;
        for (i = this.activeTasks.size() - 1; i >= 0; i--) {
            EpisodeDownloadTask episodeDownloadTask = (EpisodeDownloadTask) this.activeTasks.get(i);
            DownloadEpisodeInfo activeDownloadEpisodeInfo = episodeDownloadTask.getEpisodeInfo();
            if (activeDownloadEpisodeInfo != null && activeDownloadEpisodeInfo.episodeId == episodeInfo.episodeId && activeDownloadEpisodeInfo.downloadStatus == episodeInfo.downloadStatus) {
                episodeDownloadTask.cancelDownload();
                return;
            }
        }
        for (EpisodeDownloadTask episodeDownloadTask2 : this.taskQueue.queue) {
            DownloadEpisodeInfo episodeInfo2 = episodeDownloadTask2.getEpisodeInfo();
            if (episodeInfo2 != null && episodeInfo2.episodeId == episodeInfo.episodeId && episodeInfo2.downloadStatus == episodeInfo.downloadStatus) {
                this.taskQueue.removeFromQueue(episodeDownloadTask2);
                deleteEpisode(episodeDownloadTask2.getEpisodeInfo());
                return;
            }
        }
        DownloadEpisodeInfo episode = DownloadStorage.findEpisode(episodeInfo.episodeId, episodeInfo.downloadStatus);
        if (episode != null) {
            deleteEpisode(episode);
        }
    }

    /**
     * Pausing first stops new takeTask calls from dispatching entries this batch is about to
     * remove; the queue resumes when the background loop ends.
     */
    public synchronized void removeTasks(final List<DownloadEpisodeInfo> tasks) {
        this.taskQueue.pause();
        TaskQueueRegistry.enqueueDefault(new BaseTask() {
            protected void runTask() {
                for (int i = 0; i < tasks.size(); i++) {
                    DownloadScheduler.this.removeTask((DownloadEpisodeInfo) tasks.get(i));
                }
                DownloadScheduler.this.taskQueue.resume();
            }
        });
    }

    /**
     * Reached from the start callback: sets downloadType 1, saves the row and broadcasts the
     * episode's identifiers, sortIndex and new status.
     */
    public synchronized void onTaskPaused(EpisodeDownloadTask task) {
        DownloadEpisodeInfo episodeInfo = task.getEpisodeInfo();
        if (episodeInfo != null) {
            episodeInfo.downloadType = 1;
            DownloadStorage.updateEpisodeRow(this.context, episodeInfo);
            Intent intent = new Intent("download_update_comic_broadcast");
            // episodeId travels under download_detail_info and downloadStatus under
            // download_episode_id; the other status broadcasts in this class use the same keys.
            intent.putExtra("download_detail_info", episodeInfo.episodeId);
            intent.putExtra("download_episode_id", episodeInfo.downloadStatus);
            intent.putExtra("download_episode_index", episodeInfo.sortIndex);
            intent.putExtra("download_episode_status", episodeInfo.downloadType);
            this.context.sendBroadcast(intent);
        }
    }

    /**
     * Deletes the episode's files under its url asynchronously, removes and marks its stored row,
     * deletes its pictures, then broadcasts the whole info object.
     */
    public synchronized void deleteEpisode(DownloadEpisodeInfo detailEpisodeInfo) {
        DownloadStorage.deleteFilesAsync(this.context, detailEpisodeInfo.url);
        DownloadStorage.removeEpisode(this.context, detailEpisodeInfo);
        DownloadStorage.markEpisodeRemoved(this.context, detailEpisodeInfo);
        DownloadStorage.deletePictures(this.context, detailEpisodeInfo.episodeId, detailEpisodeInfo.sortIndex);
        Intent intent = new Intent("download_delete_comic_broadcast");
        intent.putExtra("detail_episode_info", detailEpisodeInfo);
        this.context.sendBroadcast(intent);
    }

    /**
     * Null or empty lists are ignored. Each entry goes through cancelEpisode, so episodes end at
     * downloadType 0 and no files are deleted by this method.
     */
    public synchronized void deleteEpisodes(final List<DownloadEpisodeInfo> episodes) {
        if (episodes != null) {
            if (episodes.size() != 0) {
                this.taskQueue.pause();
                TaskQueueRegistry.enqueueDefault(new BaseTask() {
                    protected void runTask() {
                        for (int i = 0; i < episodes.size(); i++) {
                            DownloadScheduler.this.cancelEpisode((DownloadEpisodeInfo) episodes.get(i));
                        }
                        DownloadScheduler.this.taskQueue.resume();
                    }
                });
            }
        }
    }

    public boolean isRunning() {
        return this.running.booleanValue();
    }

    /**
     * First drains the queue without status updates, then resets active tasks from the end, so the
     * removal inside resetTask does not shift indices still to be visited.
     */
    public synchronized void cancelAll() {
        for (int i = this.taskQueue.size() - 1; i >= 0; i--) {
            EpisodeDownloadTask episodeDownloadTask = this.taskQueue.peekTask(i);
            this.taskQueue.removeFromQueue(episodeDownloadTask);
        }
        for (int i = this.activeTasks.size() - 1; i >= 0; i--) {
            EpisodeDownloadTask episodeDownloadTask = (EpisodeDownloadTask) this.activeTasks.get(i);
            if (episodeDownloadTask != null) {
                resetTask(episodeDownloadTask);
            }
        }
    }

    /**
     * Reached from the pause callback: drops the task and deletes its episode, reloaded from
     * storage so deleteEpisode works on the stored row.
     */
    public synchronized void discardTask(EpisodeDownloadTask task) {
        if (this.activeTasks.contains(task)) {
            this.activeTasks.remove(task);
        }
        DownloadEpisodeInfo info = task.getEpisodeInfo();
        if (info != null) {
            info = DownloadStorage.findEpisode(info.episodeId, info.downloadStatus);
            if (info != null) {
                deleteEpisode(info);
            }
        }
    }

    /**
     * Every path ends at downloadType 0: an active match is reset, a queued match is dequeued and
     * marked waiting, and an unmatched episode is marked waiting directly.
     */
    public synchronized void cancelEpisode(DownloadEpisodeInfo episodeInfo) {
        int i;
        for (i = 0; i < this.activeTasks.size(); i++) {
            EpisodeDownloadTask task = (EpisodeDownloadTask) this.activeTasks.get(i);
            if (task != null && task.getEpisodeInfo().episodeId == episodeInfo.episodeId && task.getEpisodeInfo().downloadStatus == episodeInfo.downloadStatus) {
                resetTask(task);
                return;
            }
        }
        for (EpisodeDownloadTask task2 : this.taskQueue.queue) {
            if (task2 != null && task2.getEpisodeInfo().episodeId == episodeInfo.episodeId && task2.getEpisodeInfo().downloadStatus == episodeInfo.downloadStatus) {
                this.taskQueue.removeFromQueue(task2);
                markTaskWaiting(task2);
                return;
            }
        }
        markEpisodeWaiting(episodeInfo);
    }

    /**
     * Example: 3 queued and 5 active give 8; addTask stops queuing once this reaches 100.
     */
    public int getTotalCount() {
        return getPendingCount() + getActiveCount();
    }

    public synchronized void markTaskWaiting(EpisodeDownloadTask episodeDownloadTask) {
        DownloadEpisodeInfo episodeInfo = episodeDownloadTask.getEpisodeInfo();
        if (episodeInfo != null) {
            markEpisodeWaiting(episodeInfo);
        }
    }

    /**
     * addTask uses this when its limit of 100 is reached, so the episode is saved with
     * downloadType 5 but never queued.
     */
    public synchronized void markEpisodePaused(DownloadEpisodeInfo episodeInfo) {
        if (episodeInfo != null) {
            episodeInfo.downloadType = 5;
            DownloadStorage.updateEpisodeRow(this.context, episodeInfo);
            Intent intent = new Intent("download_update_comic_broadcast");
            intent.putExtra("download_detail_info", episodeInfo.episodeId);
            intent.putExtra("download_episode_id", episodeInfo.downloadStatus);
            intent.putExtra("download_episode_index", episodeInfo.sortIndex);
            intent.putExtra("download_episode_status", episodeInfo.downloadType);
            this.context.sendBroadcast(intent);
        }
    }

    public int getPendingCount() {
        return this.taskQueue.size();
    }

    /**
     * Besides the episode row, updateStatusByEpisode stores 4 keyed by downloadStatus, then the
     * failure is broadcast.
     */
    public synchronized void onTaskFailed(EpisodeDownloadTask task) {
        if (this.activeTasks.contains(task)) {
            this.activeTasks.remove(task);
        }
        DownloadEpisodeInfo downloadEpisodeInfo = task.getEpisodeInfo();
        if (downloadEpisodeInfo != null) {
            downloadEpisodeInfo.downloadType = 4;
            DownloadStorage.updateEpisodeRow(this.context, downloadEpisodeInfo);
            DownloadStorage.updateStatusByEpisode(this.context, 4, downloadEpisodeInfo.downloadStatus);
            Intent intent = new Intent("download_update_comic_broadcast");
            intent.putExtra("download_detail_info", downloadEpisodeInfo.episodeId);
            intent.putExtra("download_episode_id", downloadEpisodeInfo.downloadStatus);
            intent.putExtra("download_episode_index", downloadEpisodeInfo.sortIndex);
            intent.putExtra("download_episode_status", downloadEpisodeInfo.downloadType);
            this.context.sendBroadcast(intent);
        }
    }

    public synchronized void markEpisodeWaiting(DownloadEpisodeInfo episodeInfo) {
        if (episodeInfo != null) {
            episodeInfo.downloadType = 0;
            DownloadStorage.updateEpisodeRow(this.context, episodeInfo);
            Intent intent = new Intent("download_update_comic_broadcast");
            intent.putExtra("download_detail_info", episodeInfo.episodeId);
            intent.putExtra("download_episode_id", episodeInfo.downloadStatus);
            intent.putExtra("download_episode_index", episodeInfo.sortIndex);
            intent.putExtra("download_episode_status", episodeInfo.downloadType);
            this.context.sendBroadcast(intent);
        }
    }

    public int getActiveCount() {
        return this.activeTasks.size();
    }

    public synchronized void onTaskDone(EpisodeDownloadTask task) {
        if (this.activeTasks.contains(task)) {
            this.activeTasks.remove(task);
        }
        DownloadEpisodeInfo downloadEpisodeInfo = task.getEpisodeInfo();
        if (downloadEpisodeInfo != null) {
            downloadEpisodeInfo.downloadType = 2;
            DownloadStorage.updateEpisodeRow(this.context, downloadEpisodeInfo);
            Intent intent = new Intent("download_update_comic_broadcast");
            intent.putExtra("download_detail_info", downloadEpisodeInfo.episodeId);
            intent.putExtra("download_episode_id", downloadEpisodeInfo.downloadStatus);
            intent.putExtra("download_episode_index", downloadEpisodeInfo.sortIndex);
            intent.putExtra("download_episode_status", downloadEpisodeInfo.downloadType);
            this.context.sendBroadcast(intent);
            // Depends only on activeTasks being empty, so the notification can show while other
            // tasks still wait in the queue.
            if (this.activeTasks.isEmpty()) {
                NotificationHelper.showCommonNotification(this.context, this.context.getString(R.string.app_name), this.context.getString(R.string.all_download_completed), this.context.getString(R.string.download_finish_notification));
            }
        }
    }

    @Override
    public void run() {
        super.run();
        // Takes at most one task per pass, and only while the queue is non-empty.
        while (this.running.booleanValue()) {
            if (this.taskQueue.size() > 0) {
                EpisodeDownloadTask task = this.taskQueue.takeTask();
                if (task != null) {
                    synchronized (this) {
                        // Added under the lock before executeTask, so the task is already listed
                        // when its callbacks remove it and it counts at once toward the five-task
                        // cap.
                        this.activeTasks.add(task);
                    }
                    TaskExecutor.executeTask(task, new Void[0]);
                    // After the first dispatch, each dispatch that leaves five or fewer queued
                    // asks DownloadStorage to start one queued episode; for example, six queued
                    // become five and trigger the call.
                    if (!this.firstRun.booleanValue() && this.taskQueue.size() <= 5) {
                        DownloadStorage.startQueuedEpisodes(this.context, 1);
                    }
                }
                this.firstRun = Boolean.valueOf(false);
            }
        }
    }
}
