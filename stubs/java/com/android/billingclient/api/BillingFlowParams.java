// Stand-in for the Play Billing Library 1.x (com.android.billingclient:billing). Written from the app's calls only.
package com.android.billingclient.api;

/**
 * Stores SKU and type with no getters, unlike the library's getSku and getSkuType.
 */
public class BillingFlowParams {
    private String sku;
    private String skuType;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
