// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics). Written from the app's calls only.
// It reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
}
