/*
 * Launch screen that settles permissions, starts app-wide initialization and then hands off to
 * HomeActivity. Write storage is requested first (code 1111), then phone state (code 1112). The
 * grant and denial callbacks lead on to startAppInit, directly or after the next request; a
 * permanently denied write permission first shows a settings dialog once. startAppInit reads the
 * push extras, starts background work and shows a splash ad view. mainHandler runs
 * jumpHomeRunnable after 2 seconds unless an ad arrives, in which case dismissing or clicking the
 * ad triggers the jump, and Back is ignored throughout.
 */
package com.sysato.comic.apps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.mangadaily.comic.R;
import com.sysato.comic.config.ServerConfigLoader;
import com.sysato.comic.constants.PermissionConstants;
import com.sysato.comic.layouts.dialog.CustomDialogFragment;
import com.sysato.comic.layouts.dialog.MessageDialogView;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.PicturesCacheUtils;
import com.sysato.comic.logics.UpdateAlarmHelper;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.easypermissions.EasyPermissions;
import com.sysato.comic.tracker.TrackReporter;
import com.sysato.comic.tracker.TrackedActivity;
import com.bravovio.AppConfig;
import com.bravovio.ad.AdCallback;
import com.bravovio.ad.AdInitializer;
import com.bravovio.ad.AdRegistry;
import com.bravovio.ad.SplashAdView;
import com.bravovio.thirdparty.ThirdPartyManager;
import com.bravovio.util.DeviceIdUtils;

import java.util.List;

public class WelcomeActivity extends TrackedActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Main-looper handler that holds the pending jump to home. The timeout and the ad callbacks
     * all post through it, so removeCallbacks can cancel an earlier post.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Both values are read in startAppInit and forwarded to the next activity, and an ad click can
     * replace pushUrl.
     */
    private String pushUrl;
    private int favoriteNotifyTag;

    /**
     * Runs on its own thread started from startAppInit, so nothing here touches views.
     */
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppConfig.initEnabled) {
                ThirdPartyManager.loadVendors(WelcomeActivity.this);
                UpdateAlarmHelper.startUpdateService(WelcomeActivity.this);

                long cleanTime = UserPrefs.getCleanTime(WelcomeActivity.this);
                // A stored clean time of -1 means first launch, so only the current time is
                // recorded. Otherwise the disk caches are cleared once more than 24 * 3600_000 * 7
                // = 604,800,000 ms have passed, which still fits in an int, and the time is reset.
                if (-1L == cleanTime) {
                    UserPrefs.setCleanTime(WelcomeActivity.this, System.currentTimeMillis());
                } else {
                    // clear the disk image cache once a week
                    if ((System.currentTimeMillis() - cleanTime) > (24 * 3600_000 * 7)) {
                        ImagePipeline imagePipeline = Fresco.getImagePipeline();
                        imagePipeline.clearDiskCaches();
                        UserPrefs.setCleanTime(WelcomeActivity.this, System.currentTimeMillis());
                    }
                    // Runs on every launch after the first, whatever the weekly check decided.
                    PicturesCacheUtils.clearCache();
                }

                ComicApi.refreshPosterList(null);
                ComicApi.refreshNewList((org.greenrobot.eventbus.EventBus) null);
            }
        }
    };

    /**
     * Removes any other queued copy of itself before starting home, so a timeout and an ad
     * callback posted close together start HomeActivity only once.
     */
    private Runnable jumpHomeRunnable = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(this);
            startTargetActivity(HomeActivity.class);
        }
    };

    /**
     * Forwards the push extras and detaches the ad listener so later ad callbacks can't post
     * another jump. It then finishes with the fade transition.
     */
    private void startTargetActivity(Class clazz) {
        Intent intent = new Intent();
        intent.setClass(this, clazz);
        intent.putExtra("push_message_url", pushUrl);
        intent.putExtra("favorite_comic_notify_tag", favoriteNotifyTag);
        startActivity(intent);

        detachAdListener();

        overridePendingTransition(R.anim.home_fade_in, R.anim.anim_launch_activity_out);
        finish();
    }

    private SplashAdView adView;

    /**
     * Opens system settings with request code 0. onActivityResult restarts init when that request
     * returns with result 0, which is RESULT_CANCELED.
     */
    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismissDialog("permission_write_dont_ask_dialog_tag");
            Intent settings = new Intent(Settings.ACTION_SETTINGS);
            startActivityForResult(settings, 0);
        }
    };

    /**
     * Declining the trip to settings goes on with startup without the write permission.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismissDialog("permission_write_dont_ask_dialog_tag");

            startAppInit();
        }
    };

    /**
     * Any earlier dialog under the same tag is removed in the same transaction, so only one is
     * shown. commitAllowingStateLoss lets the commit run even after state has been saved, where a
     * plain commit would throw.
     */
    private void showPermissionDialog(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            ft.remove(fragment);
        }

        MessageDialogView messageView = new MessageDialogView(this);
        messageView.setMessage(R.string.provide_write_storage_permission_fail_toast_text);
        messageView.setConfirmText(R.string.settings);
        messageView.setConfirmClickListener(settingsClickListener);
        messageView.setCancelClickListener(cancelClickListener);

        CustomDialogFragment dialog = CustomDialogFragment.newInstance();
        dialog.setContentView(messageView);
        dialog.setFullWidth(true);
        ft.add(dialog, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * Commits only when a dialog with this tag exists.
     */
    private void dismissDialog(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Once the phone don't-ask-again flag is set, the permission is not requested from here and
     * the device id is read straight away. Otherwise a missing permission starts request 1112 and
     * returns false, leaving startup to the permission callbacks. A permission already held sets
     * the flag.
     */
    private boolean ensurePhonePermission() {
        boolean granted = true;
        if (!UserPrefs.isPhoneDontAskAgain(getApplicationContext())) {
            if (!EasyPermissions.hasPermissions(WelcomeActivity.this, PermissionConstants.PERMISSIONS_PHONE)) {
                EasyPermissions.requestPermissions(WelcomeActivity.this, getString(R.string.permission_prompt_phone_status),
                        1112, PermissionConstants.PERMISSIONS_PHONE);
                granted = false;
            } else {
                UserPrefs.setPhoneDontAskAgain(getApplicationContext(), true);
            }
        }

        if (granted) {
            String imei = DeviceIdUtils.getInstance(getApplicationContext()).getDeviceId();
            AppConfig.setDeviceId(imei);
        }

        return granted;
    }

    /**
     * Unlike ensurePhonePermission, ignores the don't-ask-again flag and does not read the device
     * id. Returns false while a 1112 request is pending.
     */
    private boolean requestPhonePermissionIfNeeded() {
        boolean granted = true;
        if (!EasyPermissions.hasPermissions(WelcomeActivity.this, PermissionConstants.PERMISSIONS_PHONE)) {
            EasyPermissions.requestPermissions(WelcomeActivity.this, getString(R.string.permission_prompt_phone_status),
                    1112, PermissionConstants.PERMISSIONS_PHONE);
            granted = false;
        }

        return granted;
    }

    /**
     * Runs once the permission flow is settled. Favorites are synced from the cloud only for a
     * logged-in session, and heavy setup goes to initRunnable on a new thread. The content view
     * becomes a splash ad view that stays hidden until an ad arrives.
     */
    private void startAppInit() {
        TrackReporter.reportActivate(getApplicationContext(), false);

        Intent intent = getIntent();
        if (null != intent) {
            pushUrl = intent.getStringExtra("push_message_url");
            favoriteNotifyTag = intent.getIntExtra("favorite_comic_notify_tag", -1);
        }

        if (UserSession.isLoggedIn()) {
            FavoriteManager.startCloudSync((Context) this, (FavoriteManager.FavoriteSyncListener) null);
        }

        Thread thread = new Thread(initRunnable);
        thread.start();

        AdInitializer.init(getApplicationContext(), new String[]{"YOUR_AD_APP_KEY"});
        ServerConfigLoader.loadServerSettings();

        adView = new SplashAdView(WelcomeActivity.this);
        adView.setPosition("welcome");
        adView.setVisibility(View.GONE);
        setContentView(adView);
        // An arriving ad cancels the 2-second timeout and fades the view in over 500 ms; after
        // that only onOpenUri or onDismiss moves on. A failed ad changes nothing, so the timeout
        // still fires.
        adView.setListener(new AdCallback() {
            @Override
            public void onReceiveAd(int actionType) {
                mainHandler.removeCallbacks(jumpHomeRunnable);

                adView.setVisibility(View.VISIBLE);
                FadeHelper fadeHelper = new FadeHelper();
                fadeHelper.fadeIn(adView, 500);
            }

            @Override
            public void onFailedToReceiveAd(int resId, int code) {
            }

            @Override
            public void onOpenUri(String uri) {
                // A non-empty ad link replaces pushUrl before the jump, so the next activity gets
                // the ad's URI instead of the intent's.
                if (!TextUtils.isEmpty(uri)) {
                    pushUrl = uri;
                    mainHandler.removeCallbacks(jumpHomeRunnable);
                    mainHandler.post(jumpHomeRunnable);
                }
            }

            @Override
            public void onDismiss(int resId) {
                mainHandler.removeCallbacks(jumpHomeRunnable);
                mainHandler.post(jumpHomeRunnable);
            }

            @Override
            public void onPresentScreen(int resId) {
            }

            @Override
            public void onLeaveApplication(int resId) {
            }
        });

        // Fallback jump used when no ad arrives within 2000 ms.
        mainHandler.postDelayed(jumpHomeRunnable, 2000L);
    }

    /**
     * Starts at once only when both permissions are already settled; otherwise a permission
     * callback calls startAppInit later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (checkWritePermission()) {
            startAppInit();
        }
    }

    /**
     * With write storage held it moves on to the phone check. Without it, request 1111 is started
     * and false is returned.
     */
    protected boolean checkWritePermission() {
        boolean granted = true;
        if (EasyPermissions.hasPermissions(WelcomeActivity.this, PermissionConstants.PERMISSIONS_WRITE_STORAGE)) {
            granted = ensurePhonePermission();
        } else {
            EasyPermissions.requestPermissions(WelcomeActivity.this, getString(R.string.permission_prompt_write),
                    1111, PermissionConstants.PERMISSIONS_WRITE_STORAGE);
            granted = false;
        }

        return granted;
    }

    /**
     * A 1111 grant moves on to the phone permission. A 1112 grant records the flag, stores the
     * device id and starts init.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        switch (requestCode) {
            case 1111:
                if (requestPhonePermissionIfNeeded()) {
                    startAppInit();
                }
                break;

            case 1112:
                UserPrefs.setPhoneDontAskAgain(getApplicationContext(), true);
                String imei = DeviceIdUtils.getInstance(getApplicationContext()).getDeviceId();
                AppConfig.setDeviceId(imei);
                startAppInit();
                break;
        }
    }

    /**
     * Preference values stored under each permission name decide whether write was finally
     * refused. A stored 2 with permanent denial clears requestAgain, while a stored 2 without it,
     * or a stored 1, is reset to 0. Order counts: for one permission with 2 and permanent denial
     * followed by another with 1, the later 1 sets requestAgain back to true. Other values change
     * nothing.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        switch (requestCode) {
            case 1111:
                boolean requestAgain = true;
                for (String per : list) {
                    if (UserPrefs.getIntPreference(getApplicationContext(), per) == 2) {
                        boolean permanentlyDenied = EasyPermissions.permissionPermanentlyDenied(WelcomeActivity.this, per);
                        if (!permanentlyDenied) {
                            UserPrefs.setIntPreference(getApplicationContext(), per, 0);
                        } else {
                            requestAgain = false;
                            continue;
                        }
                    } else if (UserPrefs.getIntPreference(getApplicationContext(), per) == 1) {
                        UserPrefs.setIntPreference(getApplicationContext(), per, 0);
                        requestAgain = true;
                    }
                }

                // The settings dialog appears at most once, guarded by the write don't-ask-again
                // flag. In every other case startup continues with the phone check.
                if (!requestAgain) {
                    if (EasyPermissions.somePermissionPermanentlyDenied(WelcomeActivity.this, list)
                            && !UserPrefs.isWriteDontAskAgain(this)) {
                        UserPrefs.setWriteDontAskAgain(this, true);
                        showPermissionDialog("permission_write_dont_ask_dialog_tag");
                    } else {
                        if (ensurePhonePermission()) {
                            startAppInit();
                        }
                    }
                } else {
                    if (ensurePhonePermission()) {
                        startAppInit();
                    }
                }

                break;

            // A phone denial is handled like a grant: the flag is set so the permission isn't
            // asked for again, the device id is read anyway, and init starts.
            case 1112:
                UserPrefs.setPhoneDontAskAgain(getApplicationContext(), true);
                String imei = DeviceIdUtils.getInstance(getApplicationContext()).getDeviceId();
                AppConfig.setDeviceId(imei);
                startAppInit();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaching keeps later ad callbacks from reaching the destroyed activity.
        detachAdListener();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into the onPermissionsGranted and
        // onPermissionsDenied calls above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void detachAdListener() {
        if (adView != null) {
            adView.setListener(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        AdRegistry.onActivityPause(this, null, 4);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the trip to settings from settingsClickListener: request 0 with result 0 starts
        // init, and anything else goes to the superclass.
        if (requestCode == 0 && resultCode == 0) {
            startAppInit();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The empty body ignores Back, so the splash can only be left through the jump to home.
     */
    @Override
    public void onBackPressed() {
    }
}
