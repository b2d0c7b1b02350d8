// Stand-in for the Facebook SDK's FacebookSdkNotInitializedException (com.facebook:facebook-core).
// Written from the app's calls only; the stand-ins never throw it.
package com.facebook;

public class FacebookSdkNotInitializedException extends FacebookException {
}
