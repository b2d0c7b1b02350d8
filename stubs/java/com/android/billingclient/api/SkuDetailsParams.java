// Stand-in for the Play Billing Library 1.x (com.android.billingclient:billing). Written from the app's calls only.
package com.android.billingclient.api;

import java.util.List;

/**
 * Stores type and SKU list with no getters, unlike the library's getSkuType and getSkusList.
 */
public class SkuDetailsParams {
    private String skuType;
    private List<String> skusList;

    private SkuDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        private Builder() {
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
