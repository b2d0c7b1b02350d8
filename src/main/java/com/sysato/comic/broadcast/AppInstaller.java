/*
 * Opens an app link in a store app or, failing that, downloads the package file in the background
 * and hands it to the system package installer. openOrInstall tries a market URI first and falls
 * back to downloadAndInstall, which enqueues a DownloadTask on a named task queue. The task
 * resumes a partial file with an HTTP Range request when one exists, streams the body into app
 * storage while posting progress notifications, then starts the installer activity. needsUpdate
 * stands apart from the download path and only compares an installed version code with a given
 * one.
 */
package com.sysato.comic.broadcast;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.mangadaily.comic.R;
import com.sysato.comic.logics.NotificationHelper;
import com.bravovio.AppConfig;
import com.bravovio.executor.BaseTask;
import com.bravovio.executor.TaskQueueRegistry;
import com.bravovio.web.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppInstaller {


    /**
     * Only URLs starting with "market" are tried as a VIEW intent. If no activity handles it, the
     * exception is swallowed and control falls through, so the same URL goes to the downloader.
     * NEW_TASK is set because context need not be an Activity.
     */
    public static void openOrInstall(Context context, String url, String icon, String appName) {
        if (url.startsWith("market")) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException anfe) {
            }
        }

        downloadAndInstall(context, url, icon, appName);
    }

    /**
     * Returns true when the package is not installed or its installed versionCode is strictly
     * lower. For example, installed 12 with new 13 gives true, while new 12 gives false.
     */
    public static boolean needsUpdate(Context context, String packageName, int newVersionCode) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo == null)
                return true;

            return (newVersionCode > packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // not installed yet
            return true;
        }
    }

    /**
     * 安装消息
     */
    private static void downloadAndInstall(Context context, String update_url, String iconurl, String appName) {
        // Every download goes to the queue named "intall_update", spelled as it stands, so the
        // work runs off the caller's thread.
        TaskQueueRegistry.enqueue("intall_update", new DownloadTask(context, update_url, iconurl, appName));
    }

    /**
     * Returns true both when no file existed and when the delete succeeded. It returns false only
     * if an existing file could not be removed.
     */
    private static boolean deleteFile(String name) {
        File file = new File(name);
        return (!file.exists() || file.delete());
    }

    /**
     * A value that is not an absolute http or https URL is treated as a path under the fixed API
     * base, and the result then passes through HttpRequest.resolveUrl. Both timeouts are 15
     * seconds, and the caller must call connect itself.
     */
    private static HttpURLConnection openConnection3(String apiMethod) throws IOException {
        String url = apiMethod.startsWith("http://") || apiMethod.startsWith("https://") ? apiMethod : "http://api.en.comicapp.example/api/" + apiMethod;
        HttpURLConnection conn = (HttpURLConnection) new URL(HttpRequest.resolveUrl(url)).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setDoInput(true);

        return conn;
    }

    /**
     * Runs one download on a task queue. title and message hold the constructor's iconurl and
     * appName arguments and become the progress notification's text.
     */
    private static class DownloadTask extends BaseTask {
        private String url;
        private String title;
        private String message;
        private Context context3;
        private int errorCode;

        public DownloadTask(Context context, String update_url, String iconurl, String appName) {
            super(context);
            this.context3 = context;
            this.url = update_url;
            this.errorCode = -1;
            this.title = iconurl;
            this.message = appName;
        }

        @Override
        public void runTask() {
            if (url == null)
                return;

            String defaultDir;
            if (AppConfig.useCustomDir) {
                defaultDir = AppConfig.customDir;
            } else {
                defaultDir = context3.getFilesDir().getAbsolutePath();
            }
            // This is set before any network work, so the finally block cancels notification id
            // 1002 whenever the try is left: on finishing, on an early return or on an
            // IOException.
            errorCode = 1002;

            try {
                String urladdress = url;
                String dirname = defaultDir;
                String filename = url.substring(url.lastIndexOf('/') + 1);
                File folder = new File(dirname);

                // mkdir creates only the last directory level. If the folder neither exists nor
                // can be made, the task ends without downloading.
                if (folder.exists() || folder.mkdir()) {
                    String destfile = new File(folder, filename).getAbsolutePath();
                    HttpURLConnection conn = null;

                    // resume a partial download when the server supports ranges
                    long startPos = 0;
                    File saveFile = new File(destfile);
                    if (saveFile.exists()) {
                        startPos = saveFile.length();
                        // A non-empty existing file triggers a ranged request from its current
                        // length. Any status other than 206 Partial Content means the range was
                        // not honoured, so the file is deleted and the download restarts from
                        // zero.
                        if (startPos > 0) {
                            conn = openConnection3(urladdress);
                            conn.setRequestProperty("Range", "bytes=" + startPos + "-");
                            conn.connect();

                            if (conn.getResponseCode() != 206) {
                                conn.disconnect();
                                conn = null;
                                deleteFile(destfile);
                                startPos = 0;
                            }
                        }
                    }

                    // This is reached for a fresh download or after a failed resume. Any status
                    // but 200 ends the task with nothing written.
                    if (conn == null) {
                        conn = openConnection3(urladdress);
                        conn.connect();

                        if (conn.getResponseCode() != 200) {
                            conn.disconnect();
                            return;
                        }
                    }

                    InputStream inStream;
                    FileOutputStream outStream;
                    // The Content-Length of a 206 reply counts only the remaining bytes, so
                    // startPos is added to get the full size. For example, 4,000 bytes on disk
                    // plus 6,000 remaining gives 10,000.
                    long fullLength = startPos + conn.getContentLength();
                    long newLength = startPos;

                    inStream = conn.getInputStream();
                    // Append mode is used only when resuming, so a fresh download overwrites any
                    // old file of the same name.
                    outStream = new FileOutputStream(destfile, startPos > 0);
                    byte[] buffer = new byte[8192];
                    int length;

                    while (true) {
                        length = inStream.read(buffer);
                        if (length > 0) {
                            outStream.write(buffer, 0, length);

                            newLength += length;
                            // This is a percentage of the full size; for example, 7,000 of 10,000
                            // bytes gives 70. A notification is posted after every read of up to 8
                            // KB.
                            int progress = (int) (newLength * 100 / fullLength);

                            NotificationHelper.showProgressNotification(
                                    context3, context3.getString(R.string.app_name), title,
                                    message, progress);
                        }

                        // read returns -1 only at the end of the stream, so a zero-length read
                        // simply loops.
                        if (length == -1) {
                            break;
                        }
                    }

                    // The folder is made executable and the file readable for all users so the
                    // installer, which runs as another app, can open the file through its file
                    // URI.
                    folder.setExecutable(true, false);
                    saveFile.setReadable(true, false);
                    Uri uri = Uri.fromFile(saveFile);

                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    i.setDataAndType(uri, "application/vnd.android.package-archive");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The intent is addressed to this one installer component rather than to any
                    // app that opens package archives.
                    i.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");//转到自动安装

                    context3.startActivity(i);
                    inStream.close();
                    outStream.close();
                }
            } catch (IOException e) {

            } finally {
                if (errorCode > 0)
                    NotificationHelper.cancelNotification(context3, errorCode);
            }
        }
    }
}
