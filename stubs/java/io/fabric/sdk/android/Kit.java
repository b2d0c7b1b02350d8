// Stand-in for Fabric's Kit (io.fabric.sdk.android:fabric). Written from the app's calls only.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
