/*
 * Handles the Play Store install-referrer broadcast. It first hands the same intent to every other
 * receiver in this package registered for that action. It then stores the referrer via AppConfig
 * and reports activation with fromReferrer set to true.
 */
package com.sysato.comic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.sysato.comic.tracker.TrackReporter;
import com.bravovio.AppConfig;
import com.bravovio.util.PreferenceUtils;

import java.util.List;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {

            // Initialised here because reportActivate reads and writes PreferenceUtils later in
            // this method.
            PreferenceUtils.init(context);

            // Forward the referrer to the other receivers of this package that handle it.
            PackageManager manager = context.getPackageManager();
            List<ResolveInfo> infos = manager.queryBroadcastReceivers(new Intent("com.android.vending.INSTALL_REFERRER"), 0);
            String name = getClass().getName();
            for (ResolveInfo info : infos) {
                // Skips receivers of other packages and this class itself, which would otherwise
                // call back into this method.
                if (info.activityInfo.packageName.equals(context.getPackageName()) && !name.equals(info.activityInfo.name)) {
                    try {
                        // Each receiver is built reflectively through its no-arg constructor; any
                        // failure, from a missing class to an exception in its onReceive, is
                        // swallowed so the remaining receivers and the reporting below still run.
                        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance();
                        receiver.onReceive(context, intent);
                    } catch (Throwable e) {
                        // ignore
                    }
                }
            }

            Bundle bundle = intent.getExtras();
            // Stays empty when there are no extras, while a bundle without the key yields null
            // instead.
            String referrer = "";
            if (bundle != null) {
                referrer = bundle.getString("referrer");
            }
            AppConfig.saveReferrer(context, referrer);

            TrackReporter.reportActivate(context, true);
        }
    }
}
