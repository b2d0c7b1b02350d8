// Stand-in for the Facebook SDK's GraphRequest (com.facebook:facebook-core). Written from the app's calls only.
// There is no Graph server: /me answers the profile a test has set for the signed-in account, or null;
// /me/friends answers null. Answers are posted on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback objectCallback,
            GraphJSONArrayCallback arrayCallback) {
        this.accessToken = accessToken;
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    /**
     * The parameters are ignored, so a "fields" parameter does not shape the answer: the profile
     * set for the account comes back whole, while the Graph API returns only the fields asked for.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This response holds nothing, so a null object comes with no error to read; the
                // SDK's response would carry a FacebookRequestError.
                GraphResponse response = new GraphResponse();
                if (objectCallback != null) {
                    boolean signedIn = accessToken != null && accessToken == AccessToken.getSignedInAccount();
                    objectCallback.onCompleted(signedIn ? AccessToken.signedInProfile : null, response);
                }
                if (arrayCallback != null) {
                    arrayCallback.onCompleted(null, response);
                }
            }
        });
    }
}
