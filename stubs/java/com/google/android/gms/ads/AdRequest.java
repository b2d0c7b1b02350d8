// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads). Written from the app's calls only.
package com.google.android.gms.ads;

public final class AdRequest {
    /**
     * The only answer the stand-in ads give: there is no ad to show.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
