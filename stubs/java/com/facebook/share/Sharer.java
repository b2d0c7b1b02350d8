// Stand-in for the Facebook SDK's Sharer (com.facebook:facebook-share). Written from the app's calls only.
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
