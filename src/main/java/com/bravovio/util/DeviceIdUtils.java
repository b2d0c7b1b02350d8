/*
 * A lazily created singleton over the application context returns the system ANDROID_ID. Only when
 * that is empty does it fall back to a UUID stored under "device_id" in PreferenceUtils, so the
 * fallback stays the same across calls and restarts.
 */
package com.bravovio.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The device's id: Settings.Secure.ANDROID_ID, or, where there is none, a random id made once and
 * kept in the preferences.
 */
public class DeviceIdUtils {
    private static DeviceIdUtils instance;
    private final Context context;

    private DeviceIdUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized DeviceIdUtils getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceIdUtils(context);
        }
        return instance;
    }

    public String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = PreferenceUtils.getString(context, "device_id", null);
            // Only a missing value makes a new UUID; a stored empty string is returned as it is.
            if (id == null) {
                id = UUID.randomUUID().toString();
                PreferenceUtils.putString(context, "device_id", id);
            }
        }
        return id;
    }
}
