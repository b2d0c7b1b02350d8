// Stand-in for Google sign-in (com.google.android.gms:play-services-base). Written from the app's calls only.
package com.google.android.gms.common;

public final class ConnectionResult {
}
