// Stand-in for the Facebook SDK's LoginResult (com.facebook:facebook-login). Written from the app's calls only.
package com.facebook.login;

/**
 * This result carries no access token; the SDK's result gives the token and the granted
 * permissions.
 */
public class LoginResult {
    LoginResult() {
    }
}
