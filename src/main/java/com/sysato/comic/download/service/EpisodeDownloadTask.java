/*
 * Downloads the pictures of one comic episode on an AsyncTask worker thread, with one HTTP request
 * per picture, writing each to a temp file that is renamed to its final path once the page is
 * complete. doInBackground gets the picture list and byte total from DownloadStorage and ComicApi,
 * then loops over the pages through download, prepareAndDownload and copyStream. It retries a page
 * after I/O failures and saves the episode and picture rows after each finished page. The methods
 * share the fields connection, downloadedBytes, bytesInAttempt and error and the two cancel flags,
 * and progress flows from copyStream through publishProgress to onProgressChanged and the
 * listener. onPostExecute maps the returned value and the stored error to onError, onCancel or
 * onComplete.
 */
package com.sysato.comic.download.service;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;

import com.sysato.comic.download.error.DownloadCancelledException;
import com.sysato.comic.download.error.DownloadFailedException;
import com.sysato.comic.download.error.DownloadStorageException;
import com.sysato.comic.download.storage.DownloadStorage;
import com.sysato.comic.download.storage.StorageUtils;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.ApiComicPicturesResult;
import com.sysato.comic.models.DownloadEpisodeInfo;
import com.bravovio.AppConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * A episode downloader ASync task.
 */
public class EpisodeDownloadTask extends AsyncTask<Void, Integer, Long> {

    private static final String TAG = EpisodeDownloadTask.class
            .getCanonicalName();

    /**
     * The open request for the current page: openConnection2 builds it, prepareAndDownload stores
     * it, and disconnect sets it back to null after each copy and after each page in doDownload.
     */
    private HttpURLConnection connection;

    /**
     * Set by cancelDownload and onCancelled; copyStream checks it before every read, and
     * doDownload stops its page loop once it is set.
     */
    private boolean cancelled = false;
    /**
     * Set only by cancelDownload. When true, retryable failures end the page loop instead of
     * retrying, and together with cancelled it makes doDownload report onPause.
     */
    private boolean aborted = false;

    private Context context;
    private DownloadListener listener;

    private DownloadEpisodeInfo episodeInfo;
    /**
     * Bytes written by the current copy attempt, kept so that a failed attempt can be taken back
     * out of downloadedBytes.
     */
    private int bytesInAttempt;
    private ApiComicPicturesResult picturesResult;
    /**
     * Sum of the picture sizes for the episode; downloadedBytes is the running count toward it and
     * feeds the progress value.
     */
    private long totalBytes;
    private long downloadedBytes;
    /**
     * Length the server reported for the current page.
     */
    private long contentLength;
    private float progress;

    /**
     * Failure of the last attempt, cleared before each attempt; onDownloadResult reports onError
     * whenever it is non-null.
     */
    private Throwable error = null;
    private String url;
    private File finalFile;
    private File tempFile;
    /**
     * Index into picturesResult.pictures; it advances only after a page is handled, so a retry
     * repeats the same page.
     */
    private int pageIndex = 0;

    public EpisodeDownloadTask(Context context,
                               DownloadEpisodeInfo episodeInfo, DownloadListener listener) {
        this.context = context;
        this.episodeInfo = episodeInfo;
        this.listener = listener;
    }

    /**
     * Copies the response body into the temp file in 8192-byte chunks and returns the bytes
     * copied, or -1 when either stream is null. A set cancelled flag ends the copy quietly and
     * returns the count so far. Each chunk is added to both bytesInAttempt and downloadedBytes and
     * then published as progress. On failure the connection is dropped and all streams are closed
     * before the exception is passed on.
     */
    private int copyStream(InputStream inputStream, RandomAccessFile outputStream)
            throws NetworkErrorException, IOException {
        if (inputStream == null || outputStream == null) {
            return -1;
        }
        BufferedInputStream in = null;
        try {
            byte[] bufBytes = new byte[8192];
            int bytesCopied = 0;
            int bytesRead = -1;
            in = new BufferedInputStream(inputStream, 8192);
            while (true) {
                if (cancelled) {
                    break;
                }

                try {
                    if ((bytesRead = in.read(bufBytes, 0, bufBytes.length)) == -1) {
                        break;
                    }
                } catch (java.net.SocketTimeoutException e) {
                    // A read that stalls past the 10 second read timeout lands here, and
                    // doDownload treats it as retryable.
                    throw new SocketTimeoutException("copy socket timeout");
                }

                outputStream.write(bufBytes, 0, bytesRead);

                bytesCopied += bytesRead;
                bytesInAttempt = bytesCopied;
                downloadedBytes += bytesRead;

                publishProgress((int) downloadedBytes, (int) totalBytes);

                // The flag is checked after the chunk has been written and counted, so the chunk
                // just written stays in downloadedBytes.
                if (!AppConfig.networkAllowed) {
                    throw new NetworkErrorException("Network Blocked.");
                }
            }
            // Normal end or cancel: the connection is released before the file and the streams are
            // closed.
            disconnect();
            outputStream.close();
            in.close();
            inputStream.close();
            return bytesCopied;
        } catch (IOException e) {
            disconnect();
            closeStreams(inputStream, outputStream, in);
            throw e;
        } catch (NetworkErrorException e) {
            disconnect();
            closeStreams(inputStream, outputStream, in);
            throw e;
        } catch (ArrayIndexOutOfBoundsException e) {
            disconnect();
            closeStreams(inputStream, outputStream, in);
            throw e;
        }
    }

    /**
     * Builds a connection to url with fixed headers and timeouts but does not connect it; any
     * previous connection is disconnected first. Identity encoding keeps the body uncompressed, so
     * the reported content length equals the bytes written to disk. The timeouts are 15 seconds to
     * connect and 10 seconds per read.
     */
    private HttpURLConnection openConnection2(String url) throws IOException {
        if (connection != null) {
            connection.disconnect();
        }
        HttpURLConnection conn2 = (HttpURLConnection) new URL(url)
                .openConnection();
        conn2.setRequestProperty("Connection", "keep-alive");
        conn2.setRequestProperty("User-Agent",
                "stagefright/1.2 (Linux;Android 4.2.2)");
        conn2.setRequestProperty("Accept-Encoding", "identity");
        conn2.setRequestProperty("Accept", "*/*");
        conn2.setRequestProperty("x-GETzip", "supported");
        conn2.setRequestProperty("Referer", url);
        conn2.setRequestProperty("Cache-Control", "no-cache");
        conn2.setConnectTimeout(15 * 1000);
        conn2.setReadTimeout(10 * 1000);

        return conn2;
    }

    /**
     * Closes whichever of the three streams are non-null, the file first.
     */
    private void closeStreams(InputStream in, RandomAccessFile out,
                              BufferedInputStream buf) throws IOException {
        if (out != null) {
            out.close();
        }
        if (in != null) {
            in.close();
        }
        if (buf != null) {
            buf.close();
        }
    }

    private void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private long download() throws NetworkErrorException,
            DownloadFailedException, DownloadStorageException, DownloadCancelledException,
            IOException {
        long bytesCopied = 0;
        bytesCopied = prepareAndDownload();
        return bytesCopied;
    }

    /**
     * Connects before checking for an existing file so that contentLength is known even when the
     * page is skipped; doDownload adds it to downloadedBytes in that case. An existing final file
     * raises DownloadFailedException after the temp file is deleted. A length above
     * StorageUtils.getAvailableBytes raises DownloadStorageException before any file is opened.
     */
    private long prepareAndDownload() throws NetworkErrorException,
            DownloadFailedException, DownloadStorageException, IOException {
        if (!AppConfig.networkAllowed) {
            throw new NetworkErrorException("Network Blocked.");
        }
        this.connection = openConnection2(this.url);
        connection.connect();
        // getContentLength gives -1 when the server sends no length, and that value passes the
        // space check below.
        this.contentLength = connection.getContentLength();
        if (finalFile.exists()) {
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
            throw new DownloadFailedException("file is exist, url = " + url);
        }
        long availableBytes = StorageUtils.getAvailableBytes();
        if (contentLength > availableBytes) {
            throw new DownloadStorageException("Sdcard No Memory.");
        }
        // Mode rw creates the temp file if needed and writes from offset 0; doDownload has already
        // deleted any earlier temp file for this page.
        RandomAccessWriter writer = new RandomAccessWriter(tempFile, "rw");
        return copyStream(connection.getInputStream(), writer);
    }

    private final class RandomAccessWriter extends RandomAccessFile {

        public RandomAccessWriter(File file, String mode)
                throws FileNotFoundException {
            super(file, mode);
        }

        @Override
        public void write(byte[] buffer, int byteOffset, int byteCount)
                throws IOException {
            super.write(buffer, byteOffset, byteCount);
        }
    }

    private void deleteTempFile() {
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
    }

    public final long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * Resuming reuses episodeInfo.totalEpisodeSize as the cached episode byte total and takes
     * downloadedBytes from storage. A total of 0 refetches the list only to sum sizes. A fresh
     * start also saves every picture row. Example: sizes 120000 and 80000 give totalBytes 200000.
     */
    protected Long doDownload(Void... params) {
        // In the resume branch the loop runs over the stored unfinished pictures. A stored total
        // of 0 replaces picturesResult with the full list from the API, so the loop then walks
        // every picture, and pictures already on disk take the existing-file path.
        picturesResult = DownloadStorage.queryUnfinishedPictures(context,
                episodeInfo);
        if (picturesResult != null && picturesResult.pictures != null
                && picturesResult.pictures.length > 0) {
            totalBytes = episodeInfo.totalEpisodeSize;
            downloadedBytes = DownloadStorage.getDownloadedPictureSize(context,
                    episodeInfo);
            if (totalBytes == 0) {
                picturesResult = ComicApi
                        .getEpisodePictures(episodeInfo.downloadStatus);
                // The list is used only when status is exactly "success" and pictures is non-null;
                // otherwise the task ends with -1 and a NetworkErrorException, which onPostExecute
                // reports through onError.
                if (picturesResult != null && "success".equals(picturesResult.status)
                        && picturesResult.pictures != null) {
                    DownloadStorage.updatePictureCount(context,
                            episodeInfo.episodeId, episodeInfo.downloadStatus,
                            picturesResult.pictures.length);
                    for (ApiComicPicturesResult.ApiPictureResult item : picturesResult.pictures) {
                        totalBytes += item.size;
                    }
                } else {
                    error = new NetworkErrorException(
                            "Getting Episode Url Return NULL.");
                    return -1L;
                }
            }
        } else {
            picturesResult = ComicApi
                    .getEpisodePictures(episodeInfo.downloadStatus);
            if (picturesResult != null && "success".equals(picturesResult.status)
                    && picturesResult.pictures != null) {
                DownloadStorage.updatePictureCount(context,
                        episodeInfo.episodeId, episodeInfo.downloadStatus,
                        picturesResult.pictures.length);
                for (ApiComicPicturesResult.ApiPictureResult item : picturesResult.pictures) {
                    DownloadStorage.savePicture(context, item, episodeInfo);
                    totalBytes += item.size;
                }
            } else {
                error = new NetworkErrorException(
                        "Getting Episode Url Return NULL.");
                return -1L;
            }
        }

        // Saved back so that the episode rows written after each page carry the total.
        episodeInfo.totalEpisodeSize = totalBytes;

        long result = 0L;
        int tries = 0;
        while (pageIndex < picturesResult.pictures.length) {
            ApiComicPicturesResult.ApiPictureResult item = picturesResult.pictures[pageIndex];
            // The count is checked at the top of each pass, so a page gets three attempts. After
            // failures on attempts one, two and three, tries is 3 and the next pass ends the task
            // with -1.
            if (tries >= 3) {
                error = new NetworkErrorException("Out Of Try Time.");
                return -1L;
            }
            // Every pass, retries included, rebuilds the paths and deletes any leftover temp file,
            // so a retry writes into an empty file.
            url = item.imageUrl;
            String tempPath = DownloadStorage.buildTempFilePath(
                    episodeInfo.url, item.imageUrl);
            tempFile = new File(tempPath);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            tempFile = new File(tempPath);

            String filePath = DownloadStorage.buildFilePath(episodeInfo.url,
                    item.imageUrl);
            finalFile = new File(filePath);
            try {
                // Cleared per attempt so that a failure followed by a successful retry does not
                // reach onDownloadResult.
                error = null;
                result = download();
            } catch (NetworkErrorException e) {
                error = e;
                break;
            } catch (SocketTimeoutException e) {
                if (aborted) {
                    break;
                }
                error = e;
                tries++;
                downloadedBytes -= bytesInAttempt;
                bytesInAttempt = 0;
                continue;
            } catch (IOException e) {
                if (aborted) {
                    break;
                }
                error = e;
                tries++;
                downloadedBytes -= bytesInAttempt;
                bytesInAttempt = 0;
                continue;
            } catch (com.sysato.comic.download.error.DownloadCancelledException e) {
                if (aborted) {
                    break;
                }
                error = e;
                tries++;
                downloadedBytes -= bytesInAttempt;
                bytesInAttempt = 0;
                continue;
            } catch (DownloadStorageException e) {
                error = e;
                break;
            } catch (ArrayIndexOutOfBoundsException e) {
                error = e;
                break;
            } catch (DownloadFailedException e) {
                error = null;
                result = 0L;
                downloadedBytes += this.contentLength;
                if (downloadedBytes >= totalBytes) {
                    downloadedBytes = totalBytes;
                }

                publishProgress((int) downloadedBytes, (int) totalBytes);
            }

            disconnect();

            // A cancel leaves pageIndex and the temp file as they are; onDownloadResult deletes
            // the temp file when it reports onCancel.
            if (isCancelRequested()) {
                break;
            }

            pageIndex++;
            tries = 0;
            if (isCancelRequested() || error != null) {
                continue;
            }

            // Progress is saved before the rename. downloadType becomes 1 while downloadedBytes is
            // below the total and 2 once it reaches the total, with the stored count clamped to
            // the total. Example: 150000 of 200000 gives 1.
            episodeInfo.downloadedBytes = downloadedBytes;
            if (downloadedBytes < totalBytes) {
                episodeInfo.downloadType = 1;
            } else {
                episodeInfo.downloadedBytes = totalBytes;
                episodeInfo.downloadType = 2;
            }

            episodeInfo.totalEpisodeSize = totalBytes;
            DownloadStorage.updateEpisodeRow(context, episodeInfo);
            // The temp file gets its final name only after the episode row is saved, and then the
            // picture row, found by its image url, is given status 2.
            tempFile.renameTo(finalFile);
            DownloadStorage.updatePictureStatus(context, 2, episodeInfo.downloadStatus, item.imageUrl);
            bytesInAttempt = 0;
        }

        // Both flags are set together only by cancelDownload, so this reports a pause; the call
        // runs on the worker thread.
        if (aborted && cancelled) {
            if (listener != null) {
                listener.onPause(this);
            }
        }

        // result is the byte count of the last page copied, 0 when that page already existed, and
        // 0 when the list is empty.
        return result;
    }

    /**
     * Runs on the main thread with the worker's return value. A result of -1 or any stored error
     * takes precedence over a cancel, so a cancelled run that also failed reports onError. The
     * temp file is deleted in the error and cancel branches, and in the error branch only when a
     * listener exists.
     */
    protected void onDownloadResult(Long result) {
        if (result == -1 || error != null) {
            if (listener != null) {
                deleteTempFile();
                listener.onError(this, error);
            }
        } else if (cancelled && listener != null) {
            deleteTempFile();
            listener.onCancel(this);
        } else if (listener != null) {
            listener.onComplete(this);
        }
    }

    /**
     * Turns the published pair into a percentage: 50000 of 200000 gives 25.0. A max of 0, or fewer
     * than two values, leaves progress unchanged and skips the listener.
     */
    protected void onProgressChanged(Integer... progress) {
        if (progress.length > 1) {
            int current = progress[0];
            int max = progress[1];

            if (max > 0) {
                this.progress = (float) ((current / (max * 1.0)) * 100);
                if (listener != null) {
                    listener.onProgress(this);
                }
            }
        }
    }

    public final float getProgress() {
        return progress;
    }

    public DownloadEpisodeInfo getEpisodeInfo() {
        return episodeInfo;
    }

    public boolean isCancelRequested() {
        return cancelled;
    }

    @Override
    protected Long doInBackground(Void... params) {
        return doDownload(params);
    }

    /**
     * Calls the base onCancelled hook directly and not AsyncTask.cancel, so the task keeps running
     * to onPostExecute. The first call sets aborted and cancelled, which lets copyStream stop at
     * its next read and doDownload report onPause. A later call with a listener reports onPause at
     * once.
     */
    public void cancelDownload() {
        super.onCancelled();
        if (cancelled && listener != null) {
            listener.onPause(this);
        } else {
            aborted = true;
            cancelled = true;
        }
    }

    /**
     * AsyncTask calls this on the main thread after cancel, in place of onPostExecute; it marks
     * the task cancelled and reports onCancel.
     */
    @Override
    public void onCancelled() {
        super.onCancelled();

        cancelled = true;

        if (cancelled && listener != null) {
            listener.onCancel(this);
        }
    }

    @Override
    protected void onPostExecute(Long result) {
        onDownloadResult(result);
    }

    /**
     * Reports onStart on the main thread before doInBackground begins.
     */
    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onStart(this);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        onProgressChanged(progress);
    }
}
