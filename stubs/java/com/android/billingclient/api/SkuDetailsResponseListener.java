// Stand-in for the Play Billing Library 1.x (com.android.billingclient:billing). Written from the app's calls only.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
