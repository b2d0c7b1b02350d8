/*
 * Callbacks an EpisodeDownloadTask uses to report its start, progress, completion, cancel, pause
 * or failure, each passing the task itself as the sender.
 */
package com.sysato.comic.download.service;

public interface DownloadListener {

    public void onProgress(EpisodeDownloadTask sender);

    public void onError(EpisodeDownloadTask sender, Throwable error);

    public void onStart(EpisodeDownloadTask sender);

    public void onComplete(EpisodeDownloadTask sender);

    public void onCancel(EpisodeDownloadTask sender);

    public void onPause(EpisodeDownloadTask sender);
}
