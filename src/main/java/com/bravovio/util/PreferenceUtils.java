/*
 * Thin wrappers read and write typed values in the default SharedPreferences of a context. Writes
 * use apply, so the new value is visible in memory at once and saved to disk in the background.
 * The overloads without a Context pass the static appContext to the Context forms, so init (or
 * AppUtils.init) must run before them; until then appContext is null.
 */
package com.bravovio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's one preferences helper, over the default SharedPreferences. The forms without a Context
 * use the context given to init().
 */
public class PreferenceUtils {
    /**
     * Set only by init; keeping the application context means no Activity is held by this static
     * field.
     */
    private static Context appContext;

    public static void init(Context context) {
        // Uses the given context itself when it has no application context.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static SharedPreferences prefs(Context context) {
        // Every call looks up the same default preferences, so all keys written through this
        // helper share one namespace.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply returns without waiting for the disk write; a reader in the same process sees the
        // new value at once.
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        // Reading a key that was stored as another type throws ClassCastException from
        // SharedPreferences.
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Forms without a Context exist only for String, long and boolean; int always needs a Context.
     */
    public static String getString(String key, String defValue) {
        return getString(appContext, key, defValue);
    }

    public static void putString(String key, String value) {
        putString(appContext, key, value);
    }

    public static long getLong(String key, long defValue) {
        return getLong(appContext, key, defValue);
    }

    public static void putLong(String key, long value) {
        putLong(appContext, key, value);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getBoolean(appContext, key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        putBoolean(appContext, key, value);
    }
}
