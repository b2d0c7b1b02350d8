// Stand-in for the Play Billing Library 1.x (com.android.billingclient:billing). Written from the app's calls only.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    /**
     * The client here never calls this, even after endConnection.
     */
    void onBillingServiceDisconnected();
}
