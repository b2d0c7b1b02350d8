/*
 * Wraps a Play Billing client for one activity and forwards successful results to a
 * BillingListener. The constructor registers itself as the purchase-update listener and starts a
 * connection; once setup returns OK, it calls onReady and then queryPurchases. Every public
 * operation is wrapped in a Runnable and passed to runWhenConnected. That method runs the work at
 * once while connected is true, and otherwise reconnects and runs it only after setup succeeds.
 * Callbacks reach the listener only for OK responses with non-empty data, so error codes and empty
 * results are dropped silently.
 */
package com.sysato.comic.billing;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * True only between an OK setup and the next disconnect callback; runWhenConnected reads it to
     * decide whether to reconnect first.
     */
    private boolean connected;
    /**
     * Holds the code of the most recent setup attempt, whether OK or not, and is -1 until the
     * first one finishes.
     */
    private int lastResponseCode = -1;
    private BillingClient billingClient;
    private Activity activity;
    private BillingListener listener;

    /**
     * Each callback is invoked only on success, from the billing library's response listeners or
     * from queryPurchases.
     */
    public interface BillingListener {
        void onReady();

        void onConsumed(String purchaseToken, int responseCode);

        void onSkuDetails(List<SkuDetails> skuDetails);

        void onPurchasesLoaded(List<Purchase> purchases);
    }


    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;

        this.billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        this.listener = listener;

        startConnection(new Runnable() {
            @Override
            public void run() {
                if (BillingManager.this.listener != null) {
                    BillingManager.this.listener.onReady();
                }
                queryPurchases();
            }
        });
    }

    /**
     * The runnable runs only when setup reports OK; on any other code it is dropped, so work
     * queued through runWhenConnected is lost if the connection fails.
     */
    private void startConnection(final Runnable runnable) {
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }

            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    connected = true;
                    if (runnable != null) {
                        runnable.run();
                    }
                }

                lastResponseCode = responseCode;
            }
        });
    }

    /**
     * A disconnect clears connected, so the next call here reconnects before running its work.
     */
    private void runWhenConnected(Runnable runnable) {
        if (connected) {
            runnable.run();
            return;
        }

        startConnection(runnable);
    }

    public void queryPurchases() {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                List<Purchase> purchases = new ArrayList<>();
                // In-app purchases are always queried; subscriptions are queried only when the
                // client reports that feature as supported.
                Purchase.PurchasesResult resultInApp = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) == BillingClient.BillingResponse.OK) {
                    Purchase.PurchasesResult resultSubs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    // The subscription list is kept if it is non-null and non-empty, without its
                    // response code being checked, while in-app purchases also need an OK code.
                    if (resultSubs.getPurchasesList() != null && !resultSubs.getPurchasesList().isEmpty()) {
                        purchases.addAll(resultSubs.getPurchasesList());
                    }
                }

                if (resultInApp != null && resultInApp.getResponseCode() == BillingClient.BillingResponse.OK) {
                    List<Purchase> purchasesInApp = resultInApp.getPurchasesList();
                    if (purchasesInApp != null && !purchasesInApp.isEmpty()) {
                        purchases.addAll(purchasesInApp);
                    }
                }

                // Passes OK through the same handler as new purchases, so an empty combined list
                // is dropped there and the listener hears nothing.
                onPurchasesUpdated(BillingClient.BillingResponse.OK, purchases);
            }
        });
    }

    /**
     * Receives the results of launchPurchaseFlow from the billing library, as well as the combined
     * list from queryPurchases; non-OK codes, null and empty lists are ignored.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null && !purchases.isEmpty() && listener != null) {
            listener.onPurchasesLoaded(purchases);
        }
    }

    public void consumePurchase(final String purchaseToken) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String purchaseToken) {
                        if (responseCode == BillingClient.BillingResponse.OK && listener != null) {
                            listener.onConsumed(purchaseToken, responseCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * The result of the flow arrives later through onPurchasesUpdated, not from this call.
     */
    public void launchPurchaseFlow(final String sku, final String skuType) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSku(sku)
                        .setType(skuType)
                        .build();
                billingClient.launchBillingFlow(activity, flowParams);
            }
        });
    }

    public void querySkuDetails(final List<String> skuList) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                // Details are always requested as in-app products, so any SKU passed here is
                // looked up under that type.
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(skuList);
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null && !skuDetailsList.isEmpty() && listener != null) {
                            listener.onSkuDetails(skuDetailsList);
                        }
                    }
                });
            }
        });
    }

    /**
     * Only a ready client is ended and cleared; a client that is not ready is left in place.
     */
    public void endConnection() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }
}
