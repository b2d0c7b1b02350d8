// Stand-in for the Facebook SDK's LoginManager (com.facebook:facebook-login). Written from the app's calls only.
// Sign-in answers like a device whose user cancels (onCancel), unless a test's own call has set an account
// (AccessToken.setSignedInAccount): then it succeeds and that account's token becomes the current one.
// The answer is posted on the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callback manager is ignored, and the answer is posted straight from
        // logInWithReadPermissions; the SDK delivers it only once the activity result reaches
        // CallbackManager.onActivityResult.
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                AccessToken account = AccessToken.getSignedInAccount();
                if (account == null) {
                    target.onCancel();
                } else {
                    AccessToken.setCurrentAccessToken(account);
                    target.onSuccess(new LoginResult());
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
