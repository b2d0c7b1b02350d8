// Stand-in for Fabric (io.fabric.sdk.android:fabric). Written from the app's calls only.
// It starts no kit and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
