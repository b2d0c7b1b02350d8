/*
 * Gathers app-wide helpers, mostly thin getters and setters over PreferenceUtils for user
 * identity, tokens, download location, permission flags and timestamps, each pair sharing one key
 * string. The rest are UI helpers (keyboard, status bar height, SSL prompt, image fade-in) and
 * numeric helpers that split counts or lists into ranges. resetAppData, saveUserProfile and logout
 * bring session changes together by calling UserSession, other managers and CacheManager in a
 * fixed order.
 */
package com.sysato.comic.logics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.mangadaily.comic.R;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.UserProfileResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.AppConfig;
import com.bravovio.thirdparty.ThirdPartyManager;
import com.bravovio.util.PreferenceUtils;
import com.bravovio.webview.QxWebView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

//获取软件信息
public class UserPrefs {

    /**
     * Copies the "level" extra of each broadcast it receives into batteryLevel, or 0 when the
     * extra is missing; the value stays 0 until a broadcast arrives.
     */
    private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            batteryLevel = intent.getIntExtra("level", 0);
        }
    };
    private static int batteryLevel = 0;

    public static int getStatusBarHeight(Activity act) {
        Rect frame = new Rect();
        act.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the window's visible frame is the space the status bar takes above it.
        return frame.top;
    }

    public static int getIntPreference(Context cxt, String key) {
        return PreferenceUtils.getInt(cxt, key, 0);
    }

    public static void setIntPreference(Context cxt, String key, int value) {
        PreferenceUtils.putInt(cxt, key, value);
    }

    /**
     * Creates the directory when missing, ignoring whether mkdirs succeeds, and returns the path
     * with a trailing slash either way.
     */
    public static String getAppStorageDir() {
        final String path = Environment.getExternalStorageDirectory()
                .getPath() + "/sysato/comic/";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return path;
    }

    /**
     * Builds descending labels, each spanning rangeSize+1 numbers: size 25 with rangeSize 9 gives
     * "25~16", "15~6", "5~1". The lower bound is clamped to 1, and a size of 0 or less gives an
     * empty list.
     */
    public static List<String> buildPageRanges(int size, int rangeSize) {
        List<String> ranges = new ArrayList<String>();

        while (size > 0) {
            ranges.add(new StringBuffer().append(size).append("~")
                    .append(Math.max(1, size - rangeSize)).toString());
            size -= rangeSize + 1;
        }

        return ranges;
    }

    // splits the list into consecutive sublists of at most chunkSize items
    public static <T> List<List<T>> splitList(List<T> list, int chunkSize) {
        List<List<T>> chunks = new ArrayList<List<T>>();

        final int size = list.size();
        for (int start = 0; start < size; start += chunkSize) {
            // Copies each subList view into its own ArrayList, so the chunks do not depend on the
            // source list. chunkSize must be at least 1, since start only advances by chunkSize;
            // five items with chunkSize 2 give [a,b], [c,d], [e].
            chunks.add(new ArrayList<T>(list.subList(start, Math.min(size, start + chunkSize))));
        }

        return chunks;
    }

    public static List<String> buildPageRangesAscending(int size, int rangeSize) {
        List<String> ranges = new ArrayList<String>();

        // Same spans in ascending order: size 25 with rangeSize 9 gives "1~10", "11~20", "21~25",
        // with the upper bound clamped to size.
        for (int start = 0; start < size; start += rangeSize + 1) {
            ranges.add(new StringBuffer().append(start + 1).append("~")
                    .append(Math.min(size, start + rangeSize + 1)).toString());
        }

        return ranges;
    }

    /**
     * 判断字符是否是有效的xml字符.
     *
     * @param in 判断参数
     * @return 是否是有效字符
     */
    public static boolean isValidXmlChar(char in) {
        // Accepts tab, line feed, carriage return, 0x20–0xD7FF and 0xE000–0xFFFD; other control
        // characters, the surrogate range 0xD800–0xDFFF, 0xFFFE and 0xFFFF are rejected.
        return in == 0x9 || in == 0xA || in == 0xD || in >= 0x20 && in <= 0xD7FF ||
                in >= 0xE000 && in <= 0xFFFD || in >= 0x10000 && in <= 0x10FFFF;
    }

    public static boolean isSensitivePromptEnabled(Context cxt) {
        // Defaults to true when never set; shares its key with setSensitivePromptEnabled.
        return PreferenceUtils.getBoolean("comic_sensitive_prompt", true);
    }

    public static boolean hideKeyboard(Context cxt, View view) {
        InputMethodManager inst = (InputMethodManager) cxt.getSystemService(Context.INPUT_METHOD_SERVICE);
        return inst.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static long getCleanTime(Context cxt) {
        // Returns -1 when no clean time was ever stored.
        return PreferenceUtils.getLong(cxt, "clean_time", -1L);
    }

    public static boolean showKeyboard(Context cxt, View view) {
        InputMethodManager inst = (InputMethodManager) cxt.getSystemService(Context.INPUT_METHOD_SERVICE);
        return inst.showSoftInput(view, 0);
    }

    public static void setBalance(Context cxt, int balance) {
        PreferenceUtils.putInt(cxt, "balance", balance);
    }

    public static void setUserId(Context cxt, int userId) {
        PreferenceUtils.putInt(cxt, "user_id", userId);
    }

    /**
     * 获取当前的 UTC 时间, 以 s 为单位
     *
     * @return 时间戳
     */
    public static long currentUtcSeconds() {
        // set up UTC time
        String strTimeUTC = null;
        // Formats the current instant in UTC and parses it back with a " GMT" suffix. The
        // seconds-only pattern drops milliseconds, so 12:00:00.750 UTC yields the epoch second of
        // 12:00:00.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC")); // utc+0

        strTimeUTC = formatter.format(new Date());

        Date dateUTC = new Date(strTimeUTC + " GMT");

        return dateUTC.getTime() / 1000;
    }

    public static void setNickname(Context cxt, String nickname) {
        PreferenceUtils.putString(cxt, "nickname", nickname);
    }

    public static void setUserToken(Context cxt, String token) {
        // Updates the in-memory token in AppConfig as well as the stored copy, so both stay in
        // step.
        AppConfig.setToken(token);
        PreferenceUtils.putString(cxt, "user_token", token);
    }

    public static String getUserToken(Context cxt) {
        return PreferenceUtils.getString(cxt, "user_token", null);
    }

    public static String getNickname(Context cxt) {
        return PreferenceUtils.getString(cxt, "nickname", null);
    }

    public static void setUserAge(Context cxt, String age) {
        PreferenceUtils.putString(cxt, "user_age", age);
    }

    public static String getUserAge(Context cxt) {
        return PreferenceUtils.getString(cxt, "user_age", null);
    }

    public static void setUserEmail(Context cxt, String email) {
        PreferenceUtils.putString(cxt, "user_email", email);
    }

    public static String getUserEmail(Context cxt) {
        return PreferenceUtils.getString(cxt, "user_email", null);
    }

    public static void setFacebookId(Context cxt, String id) {
        PreferenceUtils.putString(cxt, "facebook_id", id);
    }

    public static void setGoogleId(Context cxt, String id) {
        PreferenceUtils.putString(cxt, "google_id", id);
    }

    public static String getFacebookId(Context cxt) {
        return PreferenceUtils.getString(cxt, "facebook_id", null);
    }

    public static String getGoogleId(Context cxt) {
        return PreferenceUtils.getString(cxt, "google_id", null);
    }

    public static void setUserGender(Context cxt, int gender) {
        PreferenceUtils.putInt(cxt, "user_gender", gender);
    }

    public static int getUserGender(Context cxt) {
        // -1 means no gender has been stored.
        return PreferenceUtils.getInt(cxt, "user_gender", -1);
    }

    public static String getUserInfoJson(Context cxt) {
        return buildUserJson(cxt).toString();
    }

    public static void setImageUrl(Context cxt, String url) {
        PreferenceUtils.putString(cxt, "image_url", url);
    }

    public static String getImageUrl(Context cxt) {
        return PreferenceUtils.getString(cxt, "image_url", null);
    }

    public static long getSyncFavoriteTimestamp(Context cxt) {
        return PreferenceUtils.getLong(cxt, "sync_favorite_timestamp", 0L);
    }

    public static void setSyncFavoriteTimestamp(Context cxt, long timestamp) {
        PreferenceUtils.putLong(cxt, "sync_favorite_timestamp", timestamp);
    }

    public static void setSensitivePromptEnabled(Context cxt, boolean enabled) {
        PreferenceUtils.putBoolean("comic_sensitive_prompt", enabled);
    }

    public static int getUserId(Context cxt) {
        // -1 means no user id has been stored.
        return PreferenceUtils.getInt(cxt, "user_id", -1);
    }

    public static int getBalance(Context cxt) {
        return PreferenceUtils.getInt(cxt, "balance", 0);
    }

    public static void setFcmToken(Context cxt, String token) {
        PreferenceUtils.putString(cxt, "fcm_token", token);
    }


    public static String getFcmToken(Context cxt) {
        return PreferenceUtils.getString(cxt, "fcm_token", null);
    }

    public static int getDockBarHeight(Context cxt) {
        return PreferenceUtils.getInt(cxt, "dock_bar_height", 0);
    }

    public static void setDockBarHeight(Context cxt, int height) {
        PreferenceUtils.putInt(cxt, "dock_bar_height", height);
    }

    public static int getCategoryContentId(Context cxt) {
        return PreferenceUtils.getInt(cxt, "category_content_id", 0);
    }

    public static void setCategoryContentId(Context cxt, int contentId) {
        PreferenceUtils.putInt(cxt, "category_content_id", contentId);
    }

    public static int getCategorySubId(Context cxt) {
        return PreferenceUtils.getInt(cxt, "category_sub_id", 0);
    }

    public static void setCategorySubId(Context cxt, int subId) {
        PreferenceUtils.putInt(cxt, "category_sub_id", subId);
    }


    public static String getDownloadPath() {
        // A saved path wins; with none stored, the internal default is used.
        String dp = PreferenceUtils.getString("download_path", null);
        if (dp == null) {
            dp = getDefaultDownloadPath();
        }

        return dp;
    }

    public static boolean isDownloadPathDefault() {
        // Any path under INTERNAL_ROOT counts as default, not only the exact default folder.
        return getDownloadPath().startsWith(AppConfig.INTERNAL_ROOT);
    }

    public static String getDefaultDownloadPath() {
        return AppConfig.INTERNAL_ROOT + "manga/download/";
    }

    public static String getExternalDownloadPath() {
        // Returns null when there is no external root, which chooseDownloadDir reports to the
        // user.
        return AppConfig.EXTERNAL_ROOT == null ? null : AppConfig.EXTERNAL_ROOT + "manga/download/";
    }

    /**
     * With org.json, putting a null value removes the key, so nickname or image_url is left out of
     * the output when not stored.
     */
    private static JSONObject buildUserJson(Context cxt) {
        JSONObject result = new JSONObject();

        try {
            result.put("id", getUserId(cxt));
            result.put("nickname", getNickname(cxt));
            result.put("image_url", getImageUrl(cxt));
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Starts a favorite sync, logs out of every third-party account, resets the web view, zeroes
     * the tiding timestamp and max id, re-registers the push token and drops cached episode lists.
     */
    public static void resetAppData(Context cxt) {
        FavoriteManager.startFavoriteSync(cxt);

        ThirdPartyManager.logoutAll(cxt);
        QxWebView.reset();
        setTidingTimestamp(cxt, 0L);
        setTidingMaxId(cxt,0);

        ComicApi.registerPushToken();
        CacheManager.clearEpisodeCache();
    }

    public static void setTidingTimestamp(Context cxt, long timestamp) {
        PreferenceUtils.putLong(cxt, "tiding_timestamp", timestamp);
    }

    public static void setTidingMaxId(Context cxt, int maxId) {
        PreferenceUtils.putInt(cxt, "tiding_max_id", maxId);
    }

    /**
     * loc 0 picks the internal default and loc 1 the external path; any other value, or a missing
     * external root, saves nothing and returns null. A path is saved only when it already exists
     * as a directory or mkdirs creates it, yet it is returned even when that fails.
     */
    public static String chooseDownloadDir(Context app, int loc) {
        String newDirStr = null;
        switch (loc) {
            case 0:
                newDirStr = getDefaultDownloadPath();
                break;
            case 1:
                newDirStr = getExternalDownloadPath();
                if (newDirStr == null) {
                    Toast.makeText(app, R.string.no_external_sdcard, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
        }

        if (newDirStr != null) {
            File newDir = new File(newDirStr);

            if ((newDir.exists() && newDir.isDirectory()) || newDir.mkdirs()) {
                setDownloadPath(app, newDirStr);
                Toast.makeText(app, R.string.set_dir_succ, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(app, R.string.set_dir_fail, Toast.LENGTH_SHORT).show();
            }
        }

        return newDirStr;
    }

    public static void setDownloadPath(Context cxt, String path) {
        PreferenceUtils.putString(cxt, "download_path", path);
    }

    public static void setFirstRun(Context cxt, boolean firstRun) {
        PreferenceUtils.putBoolean(cxt, "first_run", firstRun);
    }

    public static void setCleanTime(Context cxt, long time) {
        PreferenceUtils.putLong(cxt, "clean_time", time);
    }

    public static void showSslErrorDialog(final WebView view, Context cxt, final SslErrorHandler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
        builder.setTitle(R.string.ssl_confirm_msg);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Continues loading despite the certificate error.
                handler.proceed();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Refuses the load, then steps back in history when there is somewhere to go.
                handler.cancel();
                if (view.canGoBack()) {
                    view.goBack();
                }
            }
        });
        builder.show();
    }

    public static void saveUserProfile(Context cxt, UserProfileResult.UserProfileData data) {
        UserSession us = UserSession.getInstance();
        // Updates the session first, then drops detail entries cached under the previous profile.
        us.updateFromProfile(cxt, data);

        CacheManager.clearDetailCaches();
    }

    public static void setCategoryListScrollTop(Context context, String key, int value) {
        PreferenceUtils.putInt(context, key, value);
    }

    public static long getUserCenterTimestamp(Context context, int userId) {
        // The key has the user id appended, so each user keeps a separate timestamp, with 0 when
        // none is stored.
        return PreferenceUtils.getLong(context, "usre_center_" + userId, 0L);
    }

    public static void showImageWithAnimation(Context context, ImageView imageView, ArrayList<String> imageUrls, String imageUrl) {
        // Fades in only the first time a URL is shown. The URL is added to the caller's list,
        // which grows with each new URL.
        if (!imageUrls.contains(imageUrl)) {
            Animation alpha = AnimationUtils.loadAnimation(context, R.anim.image_display_alpha);
            imageView.startAnimation(alpha);
            imageUrls.add(imageUrl);
        }
    }

    public static void clearRecordSubscriptionTag(Context context) {
        PreferenceUtils.putString(context, "record_subscription_tag", null);
    }

    public static void setPhoneDontAskAgain(Context context, boolean dontAskAgain) {
        PreferenceUtils.putBoolean(context, "permission_phone_dont_ask_again", dontAskAgain);
    }

    public static boolean isPhoneDontAskAgain(Context context) {
        return PreferenceUtils.getBoolean(context, "permission_phone_dont_ask_again", false);
    }

    public static void setWriteDontAskAgain(Context context, boolean dontAskAgain) {
        PreferenceUtils.putBoolean(context, "permission_write_dont_ask_again", dontAskAgain);
    }

    public static boolean isWriteDontAskAgain(Context context) {
        return PreferenceUtils.getBoolean(context, "permission_write_dont_ask_again", false);
    }

    public static void logout(Context context) {
        UserSession us = UserSession.getInstance();
        // Clears the session before dropping cached details, the same order saveUserProfile uses.
        us.clear(context);
        CacheManager.clearDetailCaches();
    }
}
