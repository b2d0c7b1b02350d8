// Stand-in for the Facebook SDK's FacebookSdk (com.facebook:facebook-core). Written from the app's calls only.
// There is nothing to initialise.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
