/*
 * Process-wide settings held in static fields that the rest of the library reads and writes
 * directly. BaseApplication.initialize fills the package name and the storage roots, and the
 * sign-in code sets the token and device id. Only the install referrer goes to the preferences, so
 * every other value returns to its default in each new process.
 */
package com.bravovio;

import android.content.Context;

import com.bravovio.util.PreferenceUtils;

/**
 * App-wide settings and state shared by the library and the app.
 */
public class AppConfig {
    /** Whether the device has a network connection. */
    public static boolean networkAvailable = true;
    /** Whether screens refresh themselves when the network comes back. */
    public static boolean refreshOnReconnect = true;
    /** Whether the start-up loads the third-party vendors. */
    public static boolean initEnabled = true;
    /** Whether downloads may use the network; false stops them. */
    public static boolean networkAllowed = true;
    /** Whether unfinished downloads are taken up again when the app starts. */
    public static boolean autoResumeDownloads = false;
    public static boolean resumeDownloadsOnStart = false;
    /** Whether downloaded files (APKs) go to customDir instead of the app's files dir. */
    public static boolean useCustomDir = false;
    public static String customDir;
    /** The app's package name, set by BaseApplication. */
    public static String packageName;
    /** The app's internal and external storage roots, each ending in '/' (EXTERNAL_ROOT null without one). */
    public static String INTERNAL_ROOT;
    /**
     * A file name is appended directly, e.g. INTERNAL_ROOT + "a.apk" gives a path inside the app's
     * files dir.
     */
    public static String EXTERNAL_ROOT;

    private static String token;
    private static String deviceId;

    /** The signed-in user's token (null when signed out); HttpRequest sends it with every request. */
    public static String getToken() {
        return token;
    }

    /**
     * Null marks the user as signed out (see getToken). The token is kept in memory only, so it
     * must be set again in each new process.
     */
    public static void setToken(String token) {
        AppConfig.token = token;
    }

    /** The device id; HttpRequest sends it with every request. */
    public static String getDeviceId() {
        return deviceId;
    }

    public static void setDeviceId(String deviceId) {
        AppConfig.deviceId = deviceId;
    }

    /**
     * Keeps the install referrer in the preferences ("install_referrer"); DeviceInfo sends it.
     */
    public static void saveReferrer(Context context, String referrer) {
        PreferenceUtils.putString(context, "install_referrer", referrer);
    }
}
