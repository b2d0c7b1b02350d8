/*
 * Base Application that fills AppConfig and the preferences once at start, and turns both
 * configuration changes and connectivity broadcasts into one onConfigChanged hook. initialize()
 * must run before anything calls getAppContext() or reads the preferences. It also registers the
 * network receiver, so connectivity changes are seen only after it has run.
 */
package com.bravovio;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;

import com.bravovio.util.NetworkUtils;
import com.bravovio.util.PreferenceUtils;

import java.io.File;

/**
 * Base of the app's Application. Subclasses call initialize() from onCreate; configuration changes
 * and network changes (which also keep AppConfig.networkAvailable) reach onConfigChanged.
 */
public class BaseApplication extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Sets up the library for this app: the app context, the preferences, AppConfig's package name
     * and storage roots. config is not used; appName names the app.
     */
    protected void initialize(Object config, String appName) {
        // getAppContext() returns null until this line has run; CachePaths, for one, depends on
        // it.
        appContext = this;
        PreferenceUtils.init(this);
        AppConfig.packageName = getPackageName();
        AppConfig.INTERNAL_ROOT = getFilesDir().getAbsolutePath() + "/";
        File external = getExternalFilesDir(null);
        // getExternalFilesDir returns null when no shared storage is available, and EXTERNAL_ROOT
        // then stays null rather than holding "null/".
        AppConfig.EXTERNAL_ROOT = external == null ? null : external.getAbsolutePath() + "/";
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // networkAvailable is updated before the hook runs, so onConfigChanged already sees
            // the new state. The current configuration is passed because the broadcast carries
            // none.
            AppConfig.networkAvailable = NetworkUtils.isConnected(context);
            notifyConfigChanged(getResources().getConfiguration());
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        notifyConfigChanged(newConfig);
    }

    private void notifyConfigChanged(Configuration newConfig) {
        // Anything but landscape counts as portrait, including an undefined orientation. The font
        // scale is passed as text, e.g. 1.15f becomes "1.15".
        onConfigChanged(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE,
                (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES,
                String.valueOf(newConfig.fontScale));
    }

    /**
     * Called on every configuration or network change with the orientation, night mode and font scale.
     */
    protected void onConfigChanged(boolean isPortrait, boolean isNightMode, String fontSize) {
    }
}
