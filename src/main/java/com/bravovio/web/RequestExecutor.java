/*
 * The asynchronous execute runs the synchronous one on a shared thread pool, stamps a
 * RequestResult with the request code and params, and posts an ApiResponse to the main looper. The
 * synchronous execute calls fetch, which opens the URL from getUriStr, writes the body for a POST,
 * and reads the answer as UTF-8 text only for 2xx codes; fastjson then parses that text. A network
 * failure, a bad HTTP status or a parse failure is each logged and returned as null.
 */
package com.bravovio.web;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs HttpRequests with HttpURLConnection and parses the JSON answer into the given class with fastjson.
 *
 * Public methods (stable, for the app's own API classes):
 * - execute(request, cls): synchronous; returns the parsed object, or null when the request or the parse failed.
 * - execute(request, cls, callback, requestType, params): asynchronous on a background executor; the callback
 *   (may be null) gets, on the main thread, an ApiResponse with requestType, data (parsed object or null) and
 *   params. A parsed RequestResult also gets requestType and extras = params.
 * - execute(request, cls, callback): the same with requestType 0 and no params.
 * A POST body is sent as a form.
 */
public class RequestExecutor {
    private static final String TAG = "RequestExecutor";
    /**
     * The 15000 ms limit applies separately to connecting and to each read wait.
     */
    private static final int TIMEOUT = 15000;

    /**
     * A cached pool creates threads as needed and reuses idle ones, so many requests can run at
     * once with no queue limit.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(HttpRequest request, Class<?> cls, ResponseCallback callback) {
        execute(request, cls, callback, 0, null);
    }

    public static void execute(final HttpRequest request, final Class<?> cls, final ResponseCallback callback,
                               final int requestType, final Bundle params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object data = execute(request, cls);
                // The stamp happens on the worker thread before the post, so the callback already
                // sees requestType and extras set.
                if (data instanceof RequestResult) {
                    ((RequestResult) data).requestType = requestType;
                    ((RequestResult) data).extras = params;
                }
                final ApiResponse response = new ApiResponse(requestType, data, params);
                if (callback != null) {
                    // A Handler on the main looper moves the callback to the UI thread whatever
                    // thread called execute; with a null callback the request still runs.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(response);
                        }
                    });
                }
            }
        });
    }

    public static Object execute(HttpRequest request, Class<?> cls) {
        String body = fetch(request);
        if (body == null) {
            return null;
        }
        try {
            return JSON.parseObject(body, cls);
        } catch (Exception e) {
            // Any exception from parsing, such as malformed JSON or a type mismatch, gives null
            // just like a failed request.
            Log.w(TAG, "parse failed: " + request.getUriStr(), e);
            return null;
        }
    }

    private static String fetch(HttpRequest request) {
        HttpURLConnection connection = null;
        try {
            // getUriStr is evaluated here, so token and device_id are the values current when the
            // request runs, not when it was built.
            connection = (HttpURLConnection) new URL(request.getUriStr()).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (request.post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The body is written as given, so it must already be form-encoded text such as
                // BodyEncoder produces; a POST with no body sends an empty form.
                String body = request.body == null ? "" : request.body;
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // Any status outside 200..299, for example 304 or 500, gives null without reading the
            // error stream.
            if (code < 200 || code >= 300) {
                Log.w(TAG, "HTTP " + code + ": " + request.getUriStr());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            Log.w(TAG, "request failed: " + request.getUriStr(), e);
            return null;
        } finally {
            // disconnect runs on success and failure alike; the connection is null only when
            // building the URL or openConnection failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
