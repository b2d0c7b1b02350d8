// Stand-in for the Facebook SDK's AppEventsLogger (com.facebook:facebook-core). Written from the app's calls only.
// It logs nothing.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static void activateApp(Application application) {
    }
}
