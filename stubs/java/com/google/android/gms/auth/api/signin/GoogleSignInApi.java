// Stand-in for Google sign-in (com.google.android.gms:play-services-auth). Written from the app's calls only.
// The sign-in intent names the SDK's sign-in screen, which this build does not have; whatever result comes
// back for it is not successful, like a user who cancels, unless a test's own call has set an account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    private static GoogleSignInAccount signedInAccount;

    /**
     * For a test's own call: the Google account the user signs in with. With none (the default)
     * sign-in is not successful.
     */
    public static void setSignedInAccount(GoogleSignInAccount account) {
        signedInAccount = account;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .setPackage(client.getContext().getPackageName());
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        // data is ignored. The SDK reads the account or the failure from the intent that its
        // sign-in screen returns.
        return new GoogleSignInResult(signedInAccount);
    }
}
