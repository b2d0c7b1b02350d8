/*
 * Signs in with Google through a GoogleApiClient bound to a FragmentActivity, and keeps the
 * resulting account data as cached AuthInfo. login builds the sign-in options, asking for an ID
 * token only when the manifest meta-data supplies a client id, stores the listener, and starts the
 * sign-in activity with RC_SIGN_IN. The host must forward onActivityResult. That step reads the
 * account, saves it, notifies the stored listener and then tears down the client on both the
 * success and failure paths. Login state is only whether cached AuthInfo exists, and sharing does
 * nothing.
 */
package com.bravovio.thirdparty.vendors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.bravovio.thirdparty.AuthInfo;
import com.bravovio.thirdparty.ShareContent;
import com.bravovio.thirdparty.ThirdPartyListener;
import com.bravovio.thirdparty.ThirdPartyVendor;
import com.bravovio.thirdparty.annotations.ThirdPartyFactory;
import com.bravovio.thirdparty.google.GoogleResourceIds;

public class ThirdPartyGoogle extends ThirdPartyVendor implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Only results carrying this request code are handled in onActivityResult.
     */
    private static final int RC_SIGN_IN = 2303;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Holds the caller's listener between login and the forwarded activity result; each login call
     * replaces it.
     */
    private ThirdPartyListener mListener;
    private AuthInfo mUserInfo;

    private ThirdPartyGoogle(Activity activity, int type) {
        super(type);
        mUserInfo = load(activity);
    }

    @ThirdPartyFactory
    public static ThirdPartyVendor create(Activity activity, int type) {
        return new ThirdPartyGoogle(activity, type);
    }

    @Override
    protected int getIcon(Context context) {
        return 0;
    }

    @Override
    protected String getName(Context context) {
        return context.getString(GoogleResourceIds.GoogleStringIds.thirdparty_name_google);
    }

    @Override
    public boolean isLogin() {
        // True whenever cached info is present, whether it was loaded at construction or set by a
        // sign-in; the Google session itself is not checked.
        return mUserInfo != null;
    }

    @Override
    public void login(Activity activity, ThirdPartyListener listener) {
        // enableAutoManage needs a FragmentActivity; any other activity gets error 0 immediately.
        if (activity instanceof FragmentActivity) {
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile();
            String clientId = getClientId(activity);
            // Without the manifest client id no ID token is requested, so the token saved later
            // may be null.
            if (clientId != null) {
                builder = builder.requestIdToken(clientId);
            }
            GoogleSignInOptions gso = builder.build();

            // Build a GoogleApiClient with access to the Google Sign-In API and the
            // options specified by gso.
            mGoogleApiClient = new GoogleApiClient.Builder(activity)
                    .enableAutoManage((FragmentActivity) activity /* FragmentActivity */, this /* OnConnectionFailedListener */)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            mListener = listener;
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            activity.startActivityForResult(signInIntent, RC_SIGN_IN);
        } else if (listener != null) {
            listener.onError(mType, 0, null);
        }
    }

    @Override
    public void logout(Context context) {
        // Only the in-memory and stored user info are dropped; no Google API call is made here.
        mUserInfo = null;
        clear(context);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so several vendors can share one activity's result
        // callback.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // Only a successful result with a non-null account is saved and reported as success;
            // every other case falls through to error 0.
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                if (acct != null) {
                    mUserInfo = new AuthInfo();
                    mUserInfo.token = acct.getIdToken();
                    mUserInfo.uid = acct.getId();
                    mUserInfo.name = acct.getDisplayName();
                    Uri uri = acct.getPhotoUrl();
                    if (uri != null) {
                        mUserInfo.profileUrl = uri.toString();
                    }
                    mUserInfo.email = acct.getEmail();
                    save(activity, mUserInfo);
                    if (mListener != null) {
                        mListener.onSuccess(mType, mUserInfo);
                    }
                    if (mGoogleApiClient != null) {
                        // The activity is cast back to FragmentActivity, which holds because login
                        // only builds the client for one.
                        mGoogleApiClient.stopAutoManage((FragmentActivity) activity);
                        mGoogleApiClient.disconnect();
                    }
                    mGoogleApiClient = null;
                    return;
                }
            }

            // The failure path tears the client down the same way as the success path, so the next
            // login builds a new client.
            if (mListener != null) {
                mListener.onError(mType, 0, null);
            }
            if (mGoogleApiClient != null) {
                mGoogleApiClient.stopAutoManage((FragmentActivity) activity);
                mGoogleApiClient.disconnect();
            }
            mGoogleApiClient = null;
        }
    }

    @Override
    public void share(Activity activity, ShareContent content, ThirdPartyListener callback) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A connection failure is reported as error 0, and the client reference is dropped.
        if (mListener != null) {
            mListener.onError(mType, 0, null);
        }
        mGoogleApiClient = null;
    }

    /**
     * Returns the google.oauth.client_id meta-data value, or null when the context is null, the
     * package is not found, there is no meta-data, or the key is absent.
     */
    private static String getClientId(Context context) {
        try {
            if (context != null) {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = appInfo.metaData;
                if (bundle != null) {
                    return bundle.getString("google.oauth.client_id");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Nothing to do
        }

        return null;
    }

}
