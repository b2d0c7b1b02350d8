// Stand-in for the Play Billing Library 1.x (com.android.billingclient:billing). Written from the app's calls only.
// The stand-in client never answers any; the app's obfuscated a()/b() are getSku()/getPrice().
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        parsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getPrice() {
        return parsedJson.optString("price");
    }
}
