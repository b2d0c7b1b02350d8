/*
 * Static helpers for UI code. They turn Unix seconds into date and relative-time text, launch
 * activities with a right-in, left-out slide, hide the keyboard, recycle bitmaps and check
 * strings. Both launch helpers that expect a result use request code 1000.
 */
package com.sysato.comic.broadcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.mangadaily.comic.R;
import com.sysato.comic.logics.UserPrefs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class UiUtil {

    /**
     * The input is seconds since the epoch, multiplied to milliseconds. Output uses the default
     * time zone, with an abbreviated English month, an unpadded day and a four-digit year.
     */
    public static String formatDate(long unixtime) {

        Date date = new Date(unixtime * 1000);
        SimpleDateFormat dataFormat = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
        return dataFormat.format(date);
    }

    /**
     * time is in seconds, and each unit is rounded down. Under one minute, including a time in the
     * future, gives the "just" string; after that come minutes under 60, hours under 24, days
     * under 30, 30-day months under 12, and then 360-day years. For example, 90,000 seconds is
     * 1,500 minutes, which is 25 hours, so the result is 1 day.
     */
    public static String formatTimeAgo(Context context, long time) {
        String strTime = null;
        String dateStr = "";
        int second = (int) (Calendar.getInstance().getTimeInMillis() / 1000 - time);

        int minute = second / 60;
        if (minute > 0) {
            if (minute < 60) {
                // minute
                dateStr = String.valueOf(minute);
                Resources res = context.getResources();
                dateStr = res.getString(R.string.time_minute, dateStr);
            } else {
                // hour
                int hours = minute / 60;
                if (hours < 24) {
                    dateStr = String.valueOf(hours);
                    Resources res = context.getResources();
                    dateStr = res.getString(R.string.time_hour, dateStr);
                } else {
                    // day
                    int day = hours / 24;
                    if (day < 30) {
                        dateStr = String.valueOf(day);
                        Resources res = context.getResources();
                        dateStr = res.getString(R.string.time_day, dateStr);
                    } else {
                        // month
                        int month = day / 30;
                        if (month < 12) {
                            dateStr = String.valueOf(month);
                            Resources res = context.getResources();
                            dateStr = res.getString(R.string.time_month, dateStr);
                        } else {
                            // year
                            int year = month / 12;
                            dateStr = String.valueOf(year);
                            Resources res = context.getResources();
                            dateStr = res.getString(R.string.time_year, dateStr);
                        }
                    }
                }
            }

            strTime = dateStr;
        } else {
            Resources res = context.getResources();
            dateStr = res.getString(R.string.time_just);
            strTime = dateStr;
        }
        return strTime;
    }

    /**
     * The caller must be an Activity because overridePendingTransition applies to it. It is called
     * right after startActivity so the slide replaces the default transition.
     */
    public static void openPage(Activity cxt, Class<?> class1) {
        Intent intent = new Intent();
        intent.setClass(cxt, class1);
        cxt.startActivity(intent);
        cxt.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Passes fromPage as the "login_from" extra and waits for a result under request code 1000,
     * the same code openPageForResult uses.
     */
    public static void openPageForLogin(Activity cxt, Class<?> class1, String fromPage) {
        Intent intent = new Intent();
        intent.setClass(cxt, class1);
        intent.putExtra("login_from", fromPage);
        cxt.startActivityForResult(intent, 1000);
        cxt.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Stores retry_count through UserPrefs.setDockBarHeight; no toast is shown here.
     */
    public static void showToast(Context context, int retry_count) {
        UserPrefs.setDockBarHeight(context, retry_count);
    }

    /**
     * "input_method" is the input method service name. The keyboard is hidden for the window that
     * the given view's token belongs to.
     */
    public static void hideKeyboard(Context context, View view) {
        ((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Null and already recycled bitmaps are skipped, so repeated calls do nothing further.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }

    public static boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("^[a-z0-9]+([._\\\\-]*[a-z0-9])*@([a-z0-9]+[-a-z0-9]*[a-z0-9]+.){1,63}[a-z0-9]+$");
        return pattern.matcher(email).matches();
    }

    /**
     * Like formatDate, but gives the unpadded day followed by the full English month name, with no
     * year.
     */
    public static String formatMonthDay(long time) {
        Date date = new Date(time * 1000);
        SimpleDateFormat dataFormat = new SimpleDateFormat("d MMMM", Locale.ENGLISH);
        return dataFormat.format(date);
    }


    /**
     * Same as openPage, but waits for a result under request code 1000.
     */
    public static void openPageForResult(Activity cxt, Class<?> class1) {
        Intent intent = new Intent();
        intent.setClass(cxt, class1);
        cxt.startActivityForResult(intent, 1000);
        cxt.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Null and empty strings count as blank. Only the space character is treated as blank, so a
     * tab or newline makes this return false.
     */
    public static boolean isBlank(String str) {
        if (!TextUtils.isEmpty(str)) {
            int strLen = str.length();
            char[] bc = str.toCharArray();
            for (int i = 0; i < strLen; i++) {
                if (bc[i] != ' ')
                    return false;
            }
            return true;
        }
        return true;
    }
}
