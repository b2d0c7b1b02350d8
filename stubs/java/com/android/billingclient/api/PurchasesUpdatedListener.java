// Stand-in for the Play Billing Library 1.x (com.android.billingclient:billing). Written from the app's calls only.
package com.android.billingclient.api;

import android.support.annotation.Nullable;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases);
}
