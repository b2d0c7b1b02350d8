// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk). Written from the app's calls only.
package com.facebook.ads;

public class AdError {
    /**
     * The only answer the stand-in ads give: there is no ad to show.
     */
    public static final AdError NO_FILL = new AdError(1001, "No Fill");

    /**
     * The code and message are kept, but there are no getters for them, unlike the SDK's
     * getErrorCode and getErrorMessage.
     */
    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
