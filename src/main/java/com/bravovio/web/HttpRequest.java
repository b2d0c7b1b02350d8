/*
 * A request is made by create or post and filled by the fluent setters. RequestExecutor then reads
 * it through the package-visible url, post and body fields and through getUriStr. Query parameters
 * live in an insertion-ordered map; getUriStr copies it, adds token and device_id last, and
 * appends everything URL-encoded to the resolved URL. pathOf serves both resolveUrl and
 * addSignQuery, so the signed path and the requested path come from the same parsing.
 */
package com.bravovio.web;

import com.bravovio.AppConfig;
import com.bravovio.util.SecurityUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request: a URL, its query parameters and, for POST, a body. Run it with RequestExecutor.
 *
 * Public methods (stable, for the app's own API classes):
 * - create(url): a GET request; post(url): a POST request. url is a full URL (e.g. an API base constant + path).
 * - addQuery(name, value), addSignQuery(), setBody(text): fluent, return this.
 * - getUriStr(): the full URL that is requested, server base applied, query appended. Every request
 *   also carries "token" = AppConfig.getToken() and "device_id" = AppConfig.getDeviceId() when they
 *   are set (and the caller gave no value of that name).
 * - resolveUrl(url): the server base applied to a URL. When the system property comic.server is set
 *   (e.g. http://127.0.0.1:8080), the URL's own scheme and host are replaced by it and the path and
 *   query kept; when it is not set, the URL is returned as written.
 */
public class HttpRequest {
    public static final String SERVER_PROPERTY = "comic.server";

    /**
     * These fields are package-visible so RequestExecutor can read them directly; the URL is kept
     * as given, and the server base is applied only in getUriStr.
     */
    final String url;
    final boolean post;
    private final Map<String, String> queries = new LinkedHashMap<>();
    String body;

    private HttpRequest(String url, boolean post) {
        this.url = url;
        this.post = post;
    }

    public static HttpRequest create(String url) {
        return new HttpRequest(url, false);
    }

    public static HttpRequest post(String url) {
        return new HttpRequest(url, true);
    }

    public HttpRequest addQuery(String name, Object value) {
        // String.valueOf turns null into the text "null"; a repeated name replaces the earlier
        // value but keeps its first position.
        queries.put(name, String.valueOf(value));
        return this;
    }

    /**
     * Adds the time "s" (ms) and "sign", SecurityUtils.sign of the URL's path with that time.
     */
    public HttpRequest addSignQuery() {
        long s = System.currentTimeMillis();
        queries.put("s", String.valueOf(s));
        // The signature covers only the path and query of the URL itself, not the parameters added
        // through addQuery, with the time stamp in milliseconds.
        queries.put("sign", SecurityUtils.sign(pathOf(url), s));
        return this;
    }

    public HttpRequest setBody(String body) {
        this.body = body;
        return this;
    }

    public String getUriStr() {
        if (url == null) return null;
        // getUriStr works on a copy, so repeated calls never add token or device_id to the request
        // itself and pick up the current AppConfig values each time.
        Map<String, String> all = new LinkedHashMap<>(queries);
        if (AppConfig.getToken() != null && !all.containsKey("token")) {
            all.put("token", AppConfig.getToken());
        }
        if (AppConfig.getDeviceId() != null && !all.containsKey("device_id")) {
            all.put("device_id", AppConfig.getDeviceId());
        }
        StringBuilder sb = new StringBuilder(resolveUrl(url));
        // When the URL already has a query, the first added parameter is joined with '&' instead
        // of '?'.
        boolean hasQuery = sb.indexOf("?") >= 0;
        for (Map.Entry<String, String> entry : all.entrySet()) {
            sb.append(hasQuery ? '&' : '?').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            hasQuery = true;
        }
        return sb.toString();
    }

    public static String resolveUrl(String url) {
        String base = System.getProperty(SERVER_PROPERTY);
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        // One trailing slash is trimmed, so joining with a path that starts with '/' gives no
        // double slash.
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + pathOf(url);
    }

    /**
     * The path and query of a URL ("/" when it has none); a URL without scheme is taken as a path.
     */
    private static String pathOf(String url) {
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url.startsWith("/") ? url : "/" + url;
        }
        int start = url.indexOf('/', scheme + 3);
        int query = url.indexOf('?', scheme + 3);
        // When there is no '/' after the host, or a '?' comes before it, the path is empty, so "/"
        // is put in front of the query, if there is one.
        if (start < 0 || (query >= 0 && query < start)) {
            return "/" + (query >= 0 ? url.substring(query) : "");
        }
        return url.substring(start);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
