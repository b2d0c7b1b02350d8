/*
 * Connects the app's generic third-party vendor contract to the Facebook SDK for login, profile
 * lookup, friend lists and link sharing. Construction initializes the SDK and a shared callback
 * manager, then restores cached user info, migrating it from legacy storage keys when needed.
 * Login either re-reads the profile at once when a token exists, or starts the SDK login flow
 * whose success callback also re-reads the profile, so callers get an AuthInfo rather than a raw
 * login result. The profile response fills mUserInfo and persists it before the listener is told.
 * Login and share results only arrive if the host activity forwards onActivityResult here.
 */
package com.bravovio.thirdparty.vendors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.FacebookSdkNotInitializedException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.bravovio.thirdparty.AuthInfo;
import com.bravovio.thirdparty.ShareContent;
import com.bravovio.thirdparty.ThirdPartyListener;
import com.bravovio.thirdparty.ThirdPartyVendor;
import com.bravovio.thirdparty.annotations.ThirdPartyFactory;
import com.bravovio.thirdparty.facebook.FacebookResourceIds;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implement of the Third Party interface .
 */
public class ThirdPartyFacebook extends ThirdPartyVendor {
    /**
     * The %s is filled with the Facebook user id in updateUserProfile, producing a 200x200 picture
     * URL for that id.
     */
    private static final String FACEBOOK_PROFILE_URL_FORMATE = "https://graph.facebook.com/%s/picture?width=200&height=200";

    /**
     * Shared by the login and share dialog callbacks; it can only deliver their results when
     * onActivityResult passes data into it.
     */
    private CallbackManager mCallbackManager;
    private boolean isInit;
    private AuthInfo mUserInfo;

    private ThirdPartyFacebook(Activity activity, int type) {
        super(type);
        // isInit turns true only after both the SDK initialization and the callback manager
        // creation have run, and onActivityResult checks it before forwarding.
        isInit = false;

        FacebookSdk.sdkInitialize(activity);
        mCallbackManager = CallbackManager.Factory.create();
        isInit = true;

        // If the current storage format holds nothing, the legacy keys are tried, and any data
        // found there is saved again in the current format so the fallback is needed only once.
        mUserInfo = load(activity);

        // old data compatibility
        if (mUserInfo == null) {
            mUserInfo = loadOldData(activity);
            if (mUserInfo != null) {
                save(activity, mUserInfo);
            }
        }

    }

    @ThirdPartyFactory
    public static ThirdPartyVendor create(Activity activity, int type) {
        // Each call builds a new instance, which runs the SDK initialization and storage load
        // again.
        return new ThirdPartyFacebook(activity, type);
    }

    @Override
    public void getFriendsList(Activity activity, final ThirdPartyListener listener) {
        // The friends arrive at GetFriendsListener, which turns them into a comma-separated id
        // string for the listener.
        GraphRequest request = GraphRequest.newMyFriendsRequest(
                AccessToken.getCurrentAccessToken(),
                new GetFriendsListener(listener));
        request.executeAsync();
    }

    @Override
    protected int getIcon(Context context) {
        return 0;
    }

    @Override
    protected String getName(Context context) {
        return context.getString(FacebookResourceIds.FacebookStringIds.thirdparty_name_facebook);
    }

    @Override
    public boolean isLogin() {
        // Login state comes from the SDK's current token, not from mUserInfo, so cached user info
        // can exist while this returns false.
        return AccessToken.getCurrentAccessToken() != null;
    }

    @Override
    public void login(Activity activity, final ThirdPartyListener listener) {
        // A null activity returns without calling the listener, so the caller gets no callback at
        // all.
        if (activity == null) {
            return;
        }

        // With a token already present no login UI is shown; only the profile is fetched again and
        // reported.
        if (isLogin()) {
            getUserProfile(activity, listener);
        } else {
            // A fresh callback is registered on each login before the flow starts; its results
            // come through mCallbackManager once onActivityResult forwards them.
            LoginManager.getInstance().registerCallback(mCallbackManager,
                    new FacebookLoginCallback(activity, listener));
            LoginManager.getInstance().logInWithReadPermissions(activity,
                    Arrays.asList("public_profile", "user_friends", "user_birthday"));
        }
    }

    @Override
    public void logout(Context context) {
        // Clears the SDK session, the in-memory user info and the stored user info, so both
        // isLogin and a later load see nothing.
        LoginManager.getInstance().logOut();
        mUserInfo = null;
        clear(context);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (isInit && mCallbackManager != null) {
            try {
                // The SDK's not-initialized exception is swallowed, so a result arriving in that
                // state is dropped with no listener call.
                mCallbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (FacebookSdkNotInitializedException e) {
                // Nothing to do
            }
        }
    }

    @Override
    public void share(final Activity activity, final ShareContent content, final ThirdPartyListener callback) {
        if (activity == null || content == null) {
            return;
        }

        // Without a token, login runs first and the share starts from its success callback; a
        // login failure reaches the caller as an error with a null message.
        if (AccessToken.getCurrentAccessToken() != null) {
            publishStory(activity, content.description, content.targetUrl, content.title, content.imageUrl, content.linkUrl, callback);
        } else {
            login(activity, new ThirdPartyListener() {

                @Override
                public void onSuccess(int type, Object obj) {
                    publishStory(activity, content.description, content.targetUrl, content.title, content.imageUrl, content.linkUrl, callback);
                }

                @Override
                public void onError(int type, int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onError(type, errorCode, null);
                    }
                }
            });

        }
    }

    private void publishStory(Activity activity, String title, String targetUrl, String description, String contentUrl, String imageUrl, final ThirdPartyListener listener) {
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentDescription(description);
        // Null URLs are skipped, so the built content simply lacks them.
        if (contentUrl != null) {
            builder.setContentUrl(Uri.parse(contentUrl));
        }
        if (imageUrl != null) {
            builder.setImageUrl(Uri.parse(imageUrl));
        }
        final ShareLinkContent content = builder.build();

        ShareDialog shareDialog = new ShareDialog(activity);

        // When the dialog cannot show this content nothing happens and the listener is never
        // called.
        if (shareDialog.canShow(content)) {
            shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {

                @Override
                public void onCancel() {
                    if (listener != null) {
                        // Cancelling the share is reported to the caller as an error with code -1,
                        // the same as an SDK failure.
                        listener.onError(mType, -1, null);
                    }
                }

                @Override
                public void onError(FacebookException error) {
                    if (listener != null) {
                        listener.onError(mType, -1, null);
                    }
                }

                @Override
                public void onSuccess(Sharer.Result result) {
                    if (listener != null) {
                        listener.onSuccess(mType, result);
                    }
                }

            });

            shareDialog.show(content);
        }
    }

    private void getUserProfile(Context context, final ThirdPartyListener listener) {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new UserProfileCallback(context, listener));
        Bundle parameters = new Bundle();
        // The fields parameter names exactly which profile fields the me request returns; any
        // field not named here is absent from the response and optString reads it as empty.
        parameters.putString("fields", "id,name,email,birthday,gender,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void updateUserProfile(Context context, JSONObject response) {
        // The existing AuthInfo is reused and overwritten in place, so a field the response lacks
        // becomes an empty string instead of keeping its old value.
        if (mUserInfo == null) {
            mUserInfo = new AuthInfo();
        }
        mUserInfo.uid = response.optString("id");
        mUserInfo.name = response.optString("name");
        mUserInfo.email = response.optString("email");
        mUserInfo.profileUrl = String.format(FACEBOOK_PROFILE_URL_FORMATE, mUserInfo.uid);
        mUserInfo.birthday = response.optString("birthday");
        mUserInfo.gender = response.optString("gender");
        mUserInfo.token = AccessToken.getCurrentAccessToken().getToken();
        // expireAt holds the token expiry as milliseconds since the epoch.
        mUserInfo.expireAt = AccessToken.getCurrentAccessToken().getExpires().getTime();

        save(context, mUserInfo);
    }

    /**
     * Notifies its listener at most once: the listener is set to null after the first success or
     * error.
     */
    private class UserProfileCallback implements GraphRequest.GraphJSONObjectCallback {
        private ThirdPartyListener mListener;
        private Context mContext;

        public UserProfileCallback(Context context, ThirdPartyListener listener) {
            mContext = context;
            mListener = listener;
        }

        @Override
        public void onCompleted(JSONObject response, GraphResponse graphResponse) {
            // A missing response, or a token that has gone since the request was sent, is reported
            // as error -1 without touching stored data.
            if (response == null || AccessToken.getCurrentAccessToken() == null) {
                if (mListener != null) {
                    mListener.onError(mType, -1, null);
                    mListener = null;
                }
            } else {
                updateUserProfile(mContext, response);
                if (mListener != null && mUserInfo != null) {
                    mListener.onSuccess(mType, mUserInfo);
                    mListener = null;
                }
            }
        }
    }

    private class FacebookLoginCallback implements FacebookCallback<LoginResult> {

        private ThirdPartyListener mListener;
        private Activity mActivity;

        public FacebookLoginCallback(Activity activity, ThirdPartyListener listener) {
            mListener = listener;
            mActivity = activity;
        }

        @Override
        public void onCancel() {
            if (mListener != null) {
                mListener.onError(mType, -1, null);
            }
            mListener = null;
        }

        @Override
        public void onError(FacebookException error) {
            if (mListener != null) {
                mListener.onError(mType, -1, null);
            }
            mListener = null;
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            // The listener moves on to the profile request, so on success the caller receives the
            // AuthInfo from UserProfileCallback rather than the LoginResult.
            getUserProfile(mActivity, mListener);
            mListener = null;
        }

    }

    private class GetFriendsListener implements GraphRequest.GraphJSONArrayCallback {
        private ThirdPartyListener mListener;

        private GetFriendsListener(ThirdPartyListener listener) {
            mListener = listener;
        }

        @Override
        public void onCompleted(JSONArray data, GraphResponse response) {
            if (data == null) {
                if (mListener != null) {
                    // Friend-list failures use error code 0, unlike the -1 used by login and
                    // share.
                    mListener.onError(mType, 0, null);
                }
                return;
            }

            int count = data.length();
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < count; i++) {
                JSONObject obj = data.optJSONObject(i);
                if (obj != null) {
                    // Each id gets a leading comma that is stripped later; for example, objects
                    // with ids 1 and 2 build ",1,2", sent as "1,2". Entries that are not JSON
                    // objects are skipped.
                    result.append(",").append(obj.optString("id"));
                }
            }

            // An empty array, or one with no object entries, is reported as error 0 rather than as
            // an empty success.
            if (result.length() > 0) {
                if (mListener != null) {
                    mListener.onSuccess(mType, result.substring(1));
                }
            } else {
                if (mListener != null) {
                    mListener.onError(mType, 0, null);
                }
            }
        }
    }

    /**
     * Legacy data counts only if its token is non-empty; email has no legacy key, so a migrated
     * AuthInfo keeps its default email.
     */
    private AuthInfo loadOldData(Context context) {
        String token = loadString(context, "facebook_access_token");
        AuthInfo userInfo = null;
        if (!TextUtils.isEmpty(token)) {
            userInfo = new AuthInfo();
            userInfo.token = token;
            userInfo.uid = loadString(context, "facebook_uid");
            userInfo.name = loadString(context, "facebook_nickname");
            userInfo.profileUrl = loadString(context, "facebook_profile_url");
            userInfo.expireAt = loadLong(context, "facebook_expire_at");
            userInfo.birthday = loadString(context, "facebook_birthday");
            userInfo.gender = loadString(context, "facebook_gender");
        }
        return userInfo;
    }

}
