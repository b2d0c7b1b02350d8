// Stand-in for the Facebook SDK's AccessToken (com.facebook:facebook-core), which the build cannot have.
// Written from the app's calls only. No one is signed in unless a test's own call says so.
package com.facebook;

import java.util.Date;

import org.json.JSONObject;

public final class AccessToken {
    private static AccessToken current;
    private static AccessToken signedInAccount;
    static JSONObject signedInProfile;

    private final String token;
    private final Date expires;

    /**
     * For a test's own call: the token of the account it signs in with.
     */
    public AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * The token is only kept in this static field, so it is lost when the process ends; the SDK
     * also caches it to disk and tells its trackers of the change.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }

    /**
     * For a test's own call: the Facebook account on the device, and the /me profile the Graph
     * answers for it (null profile: the /me request fails). With no account (the default) the user
     * cancels sign-in and share; with one, sign-in succeeds and shares are posted.
     */
    public static void setSignedInAccount(AccessToken account, JSONObject profile) {
        signedInAccount = account;
        signedInProfile = profile;
    }

    /**
     * The account a test has set, or null. Read by the login and share stand-ins.
     */
    public static AccessToken getSignedInAccount() {
        return signedInAccount;
    }
}
