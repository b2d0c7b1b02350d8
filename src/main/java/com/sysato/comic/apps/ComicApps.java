/*
 * Application subclass that sets up process-wide services once, at process start. onCreate calls
 * BaseApplication.initialize, restores the saved user session and passes its token to AppConfig,
 * then starts push, download storage, utilities, the Fresco image cache, deep-link routing,
 * push-token registration and Facebook app-event logging, and sets isInitialized last. Config
 * changes send a network-change broadcast. initForActivity is a static helper used from an
 * activity to wind the app down.
 */
package com.sysato.comic.apps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.sysato.comic.download.storage.DownloadStorage;
import com.sysato.comic.logics.DeepLinkRouter;
import com.sysato.comic.logics.PicturesCacheUtils;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.UserSession;
import com.bravovio.AppConfig;
import com.bravovio.BaseApplication;
import com.bravovio.pushmessage.PushService;
import com.bravovio.route.RouteManager;
import com.bravovio.tcclick.ClickTracker;
import com.bravovio.util.AppUtils;

public class ComicApps extends BaseApplication {
    /**
     * Static, so shared across the process; set only at the very end of onCreate.
     */
    public static boolean isInitialized = false;
    public static boolean isAppForeground = false;

    public static final String canonicalName = ComicApps.class.getCanonicalName();

    /**
     * Resumes paused downloads, reports app exit to the click tracker, then finishes the given
     * activity and those below it in its task with the same affinity.
     */
    public static void initForActivity(Activity activity) {
        DownloadStorage.resumePausedDownloads(activity);
        ClickTracker.getInstance(getAppContext()).onAppExit();
        android.support.v4.app.ActivityCompat.finishAffinity(activity);
    }

    private void sendNetworkChangeBroadcast(Context context) {
        Intent intent = new Intent("action_notify_network_change");
        context.sendBroadcast(intent);
    }

    @Override
    protected void onConfigChanged(boolean isPortrait, boolean isNightMode, String fontSize) {
        super.onConfigChanged(isPortrait, isNightMode, fontSize);
        // Every network change (BaseApplication), and every orientation, night-mode or font-size
        // change, sends the "action_notify_network_change" broadcast.
        sendNetworkChangeBroadcast(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here because attachBaseContext runs before onCreate, so classes in secondary
        // dex files can load during startup.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public Context getApplicationContext() {
        // Returns the application object itself instead of delegating to the base context.
        return this;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate() {
        // BaseApplication.initialize is called here in place of super.onCreate, which is why
        // MissingSuperCall is suppressed.
        super.initialize(null, "comic");
        ClickTracker.getInstance(this).onAppStart();
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());
        UserSession session = UserSession.getInstance();
        session.loadFromPrefs(this);
        // A logged-out session with an empty token leaves AppConfig unchanged.
        if (!TextUtils.isEmpty(session.token)) {
            AppConfig.setToken(session.token);
        }
        PushService.startIfNeeded(this, false);
        DownloadStorage.init(this);
        AppUtils.init((Context) this);
        PicturesCacheUtils.initFresco(this);
        RouteManager.register(new DeepLinkRouter());
        ComicApi.registerPushToken();
        AppEventsLogger.activateApp(this);
        // Becomes true only if every preceding call returned without throwing.
        isInitialized = true;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
