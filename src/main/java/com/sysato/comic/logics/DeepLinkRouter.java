/*
 * Turns incoming URIs into screen launches. handleAction decodes the URI once, sends the custom
 * scheme through routeHost by host name, and opens plain http and https links in the in-app web
 * view. Most hosts start an activity with FLAG_ACTIVITY_NEW_TASK so the launch also works from a
 * non-Activity Context. The cartoon host instead turns path segments into a Bundle, and
 * DetailLoadTask fetches the comic detail on a private pool. It tells the ActionListener when the
 * load starts and finishes and echoes the bundle values back. The boolean result tells the caller
 * whether the URI was recognised.
 */
package com.sysato.comic.logics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sysato.comic.activity.CommentDetailActivity;
import com.sysato.comic.apps.BookCaseActivity;
import com.sysato.comic.apps.CategoryActivity;
import com.sysato.comic.apps.HomeActivity;
import com.sysato.comic.apps.LoginActivity;
import com.sysato.comic.apps.PersonActivity;
import com.sysato.comic.apps.SearchActivity;
import com.sysato.comic.apps.SystemMessageActivity;
import com.sysato.comic.apps.WebViewActivity;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.ComicDetailResult;
import com.bravovio.action.ActionHandler;
import com.bravovio.action.ActionListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DeepLinkRouter implements ActionHandler {

    /**
     * Only the exact lowercase "true" gives true; "True", "1" and null all give false.
     */
    private static boolean parseFlag(String s) {
        return "true".equals(s);
    }

    /**
     * One pool shared by every detail load. Under ThreadPoolExecutor rules a single core thread
     * runs tasks and up to 10 more wait in the queue. Extra threads, up to 128, are created only
     * once the queue is full, and beyond that the executor rejects the task. Idle extra threads
     * end after one second.
     */
    private static class TaskExecutor {
        private static final int CORE_POOL_SIZE = 1;
        private static final int KEEP_ALIVE_SECONDS = 1;
        private static final int MAX_POOL_SIZE = 128;

        private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

        private static final BlockingQueue<Runnable> WORK_QUEUE = new LinkedBlockingQueue<Runnable>(10);

        private static final ThreadFactory THREAD_FACTORY = new ActionThreadFactory();
        private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
                KEEP_ALIVE_SECONDS, KEEP_ALIVE_UNIT, WORK_QUEUE, THREAD_FACTORY);

        private static class ActionThreadFactory implements ThreadFactory {
            /**
             * The counter starts at 1, so threads are named "ActionTask #1", "ActionTask #2", and
             * so on.
             */
            private final AtomicInteger threadCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "ActionTask #" + this.threadCount.getAndIncrement());
            }
        }

        @SuppressLint({"NewApi"})
        private static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeAsync(AsyncTask<Params, Progress, Result> task, Params... params) {
            return task.executeOnExecutor(EXECUTOR, params);
        }
    }

    /**
     * Writes into the caller's bundle when one is given, so that bundle is changed, or else into a
     * new one. The keys are the ones DetailLoadTask's constructor reads back. No fresh_flag is
     * written, so the task sees false unless the passed bundle already held one.
     */
    private static Bundle buildEpisodeBundle(Bundle bundle, int detail_id, int episode_id, int episode_index, boolean next) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putInt("detail_id", detail_id);
        bundle.putInt("episode_id", episode_id);
        bundle.putInt("episode_index", episode_index);
        bundle.putBoolean("read_flag", next);
        return bundle;
    }

    /**
     * Same pattern without episode_index, so the task keeps its default of -1 for the index.
     */
    private static Bundle buildFreshBundle(Bundle bundle, int detail_id, int episode_id, boolean next, boolean fresh) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putInt("detail_id", detail_id);
        bundle.putInt("episode_id", episode_id);
        bundle.putBoolean("read_flag", next);
        bundle.putBoolean("fresh_flag", fresh);
        return bundle;
    }

    /**
     * detail_id travels twice: once as the AsyncTask parameter used for the fetch, and once inside
     * the bundle that is echoed back to the listener.
     */
    private static void executeDetailTask(int detail_id, Bundle bundle, ActionListener listener) {
        TaskExecutor.executeAsync(new DetailLoadTask(bundle, listener), Integer.valueOf(detail_id));
    }

    /**
     * routeHost passes type 1 for the favorite host and 2 for the history host; neither passes a
     * title or tag.
     */
    private static void startBookCaseActivity(Context context, int type, String title, String tag) {
        Intent intent = new Intent();
        intent.setClass(context, BookCaseActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("intent_extra_first_param", title);
        intent.putExtra("intent_extra_second_param", tag);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void openExternalUrl(Context context, Uri uri) {
        String url = uri.toString();
        // Keeps everything after the first "webview" plus one more character, the slash. For
        // example, a decoded URI ending in "webview/TARGET" yields "TARGET", which is then handed
        // to the system as an ACTION_VIEW intent.
        url = url.substring(url.indexOf("webview") + "webview".length() + 1);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void handleStoreRedirect(Context mContext, Uri uri, String s, int localSales) {
    }

    private static void startActivityWithParams(Context context, Class cl, String title, String tag) {
        Intent intent = new Intent();
        intent.setClass(context, cl);
        intent.putExtra("intent_extra_first_param", title);
        intent.putExtra("intent_extra_second_param", tag);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void openWebView(Context context, String url) {
        Intent intent = new Intent();
        intent.setClass(context, WebViewActivity.class);
        intent.putExtra("web_view_url", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * split comes from the path split on "/", so split[0] is the empty string before the leading
     * slash and split[1] is the detail id. The segment count picks the form. For example,
     * "/42/7/3/true" splits into five parts and gives detail 42, episode 7, index 3 and read flag
     * true. "/42/7/true" gives episode 7 with the read flag set. "/42/true" sets only the fresh
     * flag, and "/42" loads with every default.
     */
    private static void handleCartoonPath(String[] split, Bundle bundle, ActionListener listener) {
        // An empty path or a bare "/" has no id segment, so nothing is loaded and the listener is
        // never called.
        if (split.length < 2) {
            return;
        }
        try {
            int detail_id = Integer.parseInt(split[1]);
            if (split.length > 4) {
                executeDetailTask(detail_id, buildEpisodeBundle(bundle, detail_id, Integer.parseInt(split[2]), Integer.parseInt(split[3]), parseFlag(split[4])), listener);
            } else if (split.length > 3) {
                boolean read_flag = parseFlag(split[3]);
                executeDetailTask(detail_id, buildFreshBundle(bundle, detail_id, Integer.parseInt(split[2]), read_flag, false), listener);
            } else if (split.length > 2) {
                boolean fresh_flag = parseFlag(split[2]);
                executeDetailTask(detail_id, buildFreshBundle(bundle, detail_id, -1, false, fresh_flag), listener);
                return;
            } else {
                executeDetailTask(detail_id, buildFreshBundle(bundle, detail_id, -1, false, false), listener);
            }
        } catch (NumberFormatException e) {
            return;
        }
    }

    /**
     * Segment 1 is read up front as title and reused by several hosts. Only unknown hosts return
     * false. A known host that finds too few segments still returns true without starting
     * anything.
     */
    private boolean routeHost(Context mContext, String host, Uri uri, ActionListener listener, Bundle bundle) {
        boolean handled = true;
        String[] split = uri.getPath().split("/");
        String url;
        String title = null;
        String tag = null;
        if (split.length > 1) {
            title = split[1];
        }

        switch (host) {
            case "favorite":
                startBookCaseActivity(mContext, 1, null, null);
                break;
            case "history":
                startBookCaseActivity(mContext, 2, null, null);
                break;
            case "category":
                if (split.length > 2) {
                    tag = split[2];
                }
                // Category passes segment 2 as the first extra and segment 1 as the second; "/a/b"
                // gives first "b" and second "a".
                startActivityWithParams(mContext, CategoryActivity.class, tag, title);
                break;
            case "search":
                if (split.length > 2) {
                    tag = split[2];
                    // Search starts only when at least two path segments exist, with the same
                    // order of extras as category.
                    startActivityWithParams(mContext, SearchActivity.class, tag, title);
                }
                break;
            case "cartoon":
                handleCartoonPath(split, bundle, listener);
                break;
            case "home":
                startActivityWithParams(mContext, HomeActivity.class, null, null);
                break;
            case "mymanga":
                startActivityWithParams(mContext, PersonActivity.class, null, null);
                break;
            case "login":
                startActivityWithParams(mContext, LoginActivity.class, null, null);
                break;
            case "purchase":
                handleStoreRedirect(mContext, uri, host, 9);
                break;
            case "gp":
                handleStoreRedirect(mContext, uri, host, 3);
                break;
            case "likeComment":
                if (split.length > 2) {
                    title = split[2];
                    // Only the second path segment is passed on, as the first extra.
                    startActivityWithParams(mContext, CommentDetailActivity.class, title, null);
                }
                break;
            case "likeForum":
            case "replyForum":
                if (split.length > 2) {
                    // Only the single path segment after the host is used as the URL, so any
                    // further "/" in it is lost to the split.
                    url = split[2];
                    openWebView(mContext, url);
                }
                break;
            case "open":
                // Works on the whole decoded URI string rather than on path segments, so slashes,
                // query and fragment after "open/" stay in the URL that is loaded.
                url = uri.toString();
                url = url.substring(url.indexOf("open") + "open".length() + 1);

                openWebView(mContext, url);
                break;
            case "message":
                startActivityWithParams(mContext, SystemMessageActivity.class, null, null);
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public boolean handleAction(Context context, Uri uri, ActionListener listener, Bundle bundle) {
        Context mContext = context;
        if (uri == null) {
            return false;
        }

        // Decoding the whole string and re-parsing turns a percent-encoded nested URL into plain
        // text, so the substring handlers see a readable URL. A decoded '?' or '#' in it then
        // becomes part of the outer URI's query or fragment.
        uri = Uri.parse(Uri.decode(uri.toString()));
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Scheme and host are compared exactly and case-sensitively.
        if ("com.dailymanga".equals(scheme)) {
            if ("webview".equals(host)) {
                openExternalUrl(mContext, uri);
                return true;
            }

            return routeHost(mContext, host, uri, listener, bundle);
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            // Web links stay inside WebViewActivity, unlike the webview host, which hands off
            // through ACTION_VIEW.
            openWebView(mContext, uri.toString());
            return true;
        } else {
            return false;
        }
    }

    /**
     * The field defaults, -1 and false, are what the listener receives whenever the bundle lacked
     * a key or was null.
     */
    private static class DetailLoadTask extends AsyncTask<Integer, Void, ComicDetailResult> {
        private boolean fresh_flag = false;
        private boolean read_flag = false;
        private int episode_id = -1;
        private int episode_index = -1;
        private int detail_id = -1;
        private ActionListener listener;

        /**
         * detail_id here comes from the bundle, not from the execute parameter. Both are the same
         * value only because executeDetailTask writes it into both.
         */
        private DetailLoadTask(Bundle bundle, ActionListener listener) {
            this.listener = listener;
            if (bundle != null) {
                this.detail_id = bundle.getInt("detail_id", -1);
                this.read_flag = bundle.getBoolean("read_flag", false);
                this.episode_id = bundle.getInt("episode_id", -1);
                this.episode_index = bundle.getInt("episode_index", -1);
                this.fresh_flag = bundle.getBoolean("fresh_flag", false);
            }
        }

        @Override
        protected ComicDetailResult doInBackground(Integer... params) {
            return loadDetail(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.listener != null) {
                Bundle bundle = new Bundle(1);
                bundle.putInt("detail_id", this.detail_id);
                this.listener.onActionStart(null, bundle);
            }
        }

        @Override
        protected void onPostExecute(ComicDetailResult data) {
            notifyResult(data);
        }

        /**
         * The API returns a plain Object; anything other than a ComicDetailResult becomes null. A
         * successful result is stamped with the fetch time in seconds.
         */
        protected ComicDetailResult loadDetail(Integer... params) {
            int detail_id = params[0];
            Object data = ComicApi.fetchComicDetail(detail_id);
            if (data instanceof ComicDetailResult) {
                ComicDetailResult detail = (ComicDetailResult) data;
                detail.timestamp = System.currentTimeMillis() / 1000L;
                return detail;
            }

            return null;
        }

        /**
         * Called from onPostExecute on the main thread. Success needs both the result and its
         * detail; the listener then gets subscribe_type from detail.type plus the echoed flags and
         * ids. Every other outcome calls onActionFinish with a null bundle, which is how the
         * listener can tell a failure. The 4 passed to Bundle is only an initial capacity, so six
         * keys still fit.
         */
        protected void notifyResult(ComicDetailResult data) {
            super.onPostExecute(data);
            if (this.listener != null) {
                if (data != null && data.detail != null) {
                    Bundle bundle = new Bundle(4);
                    bundle.putInt("detail_id", this.detail_id);
                    bundle.putInt("subscribe_type", data.detail.type);
                    bundle.putBoolean("read_flag", this.read_flag);
                    bundle.putInt("episode_id", this.episode_id);
                    bundle.putInt("episode_index", this.episode_index);
                    bundle.putBoolean("fresh_flag", this.fresh_flag);
                    this.listener.onActionFinish(null, bundle);
                    return;
                }
                this.listener.onActionFinish(null, null);
            }
        }
    }
}
