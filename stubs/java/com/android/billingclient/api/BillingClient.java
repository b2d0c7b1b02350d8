// Stand-in for the Play Billing Library 1.x BillingClient (com.android.billingclient:billing), which the build
// cannot have. Written from the app's calls only. It answers like a Play store where nothing is paid: setup
// succeeds, there are no purchases and no SKU details, and every purchase flow ends with the user cancelling.
// Only a test's own call (setPurchases) may put owned purchases on the device; consuming one removes it.
// Asynchronous answers are posted on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /**
     * Owned purchases by SKU type; only setPurchases fills it.
     */
    private static final Map<String, List<Purchase>> ownedPurchases = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    /**
     * For a test's own call: the purchases of one SKU type the device owns (none clears them).
     */
    public static void setPurchases(String skuType, Purchase... purchases) {
        synchronized (ownedPurchases) {
            ownedPurchases.put(skuType, new ArrayList<>(Arrays.asList(purchases)));
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * This answers whether or not the connection is ready, and so does queryPurchases; the library
     * answers SERVICE_DISCONNECTED to both when the client is not ready, for example before
     * startConnection's callback or after endConnection.
     */
    public int isFeatureSupported(String feature) {
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponse.OK : BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (ownedPurchases) {
            List<Purchase> owned = ownedPurchases.get(skuType);
            return new Purchase.PurchasesResult(BillingResponse.OK,
                    owned == null ? new ArrayList<Purchase>() : new ArrayList<>(owned));
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, Collections.<SkuDetails>emptyList());
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchasesUpdatedListener != null) {
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        int responseCode = BillingResponse.ITEM_NOT_OWNED;
        synchronized (ownedPurchases) {
            for (List<Purchase> owned : ownedPurchases.values()) {
                for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
                    if (it.next().getPurchaseToken().equals(purchaseToken)) {
                        it.remove();
                        responseCode = BillingResponse.OK;
                    }
                }
            }
        }
        final int answer = responseCode;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(answer, purchaseToken);
            }
        });
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This builds even when no listener was set, and launchBillingFlow then answers no one;
         * the library's build throws IllegalArgumentException without a purchases-updated
         * listener.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
