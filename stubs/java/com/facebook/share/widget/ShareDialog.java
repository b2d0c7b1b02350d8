// Stand-in for the Facebook SDK's ShareDialog (com.facebook:facebook-share). Written from the app's calls only.
// A share answers like a device whose user cancels (onCancel), unless a test's own call has set a
// Facebook account (AccessToken.setSignedInAccount): then the user posts it (onSuccess).
// The answer is posted on the main looper.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    /**
     * This is always true here, while the SDK answers from whether a native or web share dialog
     * can show this content.
     */
    public boolean canShow(ShareLinkContent content) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        final FacebookCallback<Sharer.Result> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (AccessToken.getSignedInAccount() == null) {
                    target.onCancel();
                } else {
                    target.onSuccess(new Sharer.Result());
                }
            }
        });
    }
}
