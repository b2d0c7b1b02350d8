/*
 * Gathers device, screen, locale and app-version facts into one JSON text through ParamBuilder,
 * read fresh on each call.
 */
package com.bravovio.ad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.bravovio.util.ParamBuilder;
import com.bravovio.util.PreferenceUtils;

import java.util.Locale;

/**
 * The device facts sent with ad and tracking reports.
 */
public class DeviceInfo {
    /**
     * A JSON object text: platform, OS version, brand, model, screen size and density, locale,
     * package name, app version and the install referrer that AppConfig.saveReferrer kept.
     */
    public static String getDeviceInfo(Context context) {
        // Screen size is in pixels for the current orientation, so width and height swap when the
        // device turns; density is the scale factor, e.g. 2.75.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        String versionName = null;
        int versionCode = 0;
        try {
            // If the app's own package can't be found, versionName stays null and versionCode
            // stays 0, and the rest is still built.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The referrer is read from the preference key that AppConfig.saveReferrer writes, so it
        // is null until that has run.
        return ParamBuilder.create()
                .put("platform", "android")
                .put("os_version", Build.VERSION.RELEASE)
                .put("sdk_int", Build.VERSION.SDK_INT)
                .put("brand", Build.BRAND)
                .put("model", Build.MODEL)
                .put("screen_width", metrics.widthPixels)
                .put("screen_height", metrics.heightPixels)
                .put("density", metrics.density)
                .put("locale", Locale.getDefault().toString())
                .put("package_name", context.getPackageName())
                .put("version_name", versionName)
                .put("version_code", versionCode)
                .put("referrer", PreferenceUtils.getString(context, "install_referrer", null))
                .build();
    }
}
