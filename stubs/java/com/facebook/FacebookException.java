// Stand-in for the Facebook SDK's FacebookException (com.facebook:facebook-core). Written from the app's calls only.
package com.facebook;

public class FacebookException extends RuntimeException {
}
