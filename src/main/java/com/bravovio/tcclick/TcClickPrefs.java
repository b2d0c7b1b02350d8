/*
 * Stores three values in the private shared-preferences file tcclick.preferences: the last upload
 * time, the UDID and the referrer. Each getter and setter opens the file by name on every call, so
 * no state is held in this class. Setters use apply(), which updates the in-memory value at once
 * and writes it to disk asynchronously.
 */
package com.bravovio.tcclick;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class TcClickPrefs {

    private static final String KEY_LAST_UPLOAD_TIME = "last_upload_time";
    private static final String KEY_UDID = "UDID";
    private static final String KEY_REFERRER = "pref_referrer";
    private static final String PREFS_NAME = "tcclick.preferences";


    /**
     * 获取上次提交时间.
     * @param context  上下文
     * @return        上次提交时间
     */
    static long getLastUploadTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns -1 when no upload time has been recorded yet.
        long t = prefs.getLong(KEY_LAST_UPLOAD_TIME, -1);
        return t;
    }

    /**
     * 设置上次提交时间.
     * @param context    上下文
     * @param time      上次提交时间
     */
    static void setLastUploadTime(Context context, long time)	{
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putLong(KEY_LAST_UPLOAD_TIME, time);
        // apply() does not report failure, so a caller cannot tell whether the write reached disk.
        editor.apply();
    }

    /**
     * 设置UDID.
     */
    static void setUdid(Context context, String udid) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(KEY_UDID, udid);
        editor.apply();
    }

    /**
     * 获取UDID.
     * @param context  上下文
     * @return        Device ID
     */
    static String getUdid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no UDID has been saved.
        String value = prefs.getString(KEY_UDID, "");
        return value;
    }

    /**
     * 设置referrer到本地去.
     */
    static void setReferrer(Context context, String referrer)	{
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(KEY_REFERRER, referrer );
        editor.apply();
    }

    /**
     * 读取本地存储的referrer.
     * @param context 上下文
     * @return        获取到的Referrer值
     */
    static String getReferrer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no referrer has been saved.
        String ref = prefs.getString(KEY_REFERRER, "");
        return ref;
    }

}
