/*
 * Classifies a url by its scheme prefix, ignoring case, and removes that prefix.
 */
package com.bravovio.emojikeyboard.data.image;

import java.util.Locale;

/**
 * The url schemes ImageLoader tells apart. UNKNOWN is for any other url, a bare resource id or null.
 */
public enum UriScheme {
    HTTP("http"), HTTPS("https"), FILE("file"), ASSETS("assets"), DRAWABLE("drawable"), CONTENT("content"), UNKNOWN("");

    private final String uriPrefix;

    UriScheme(String scheme) {
        uriPrefix = scheme + "://";
    }

    public static UriScheme fromUri(String uri) {
        if (uri != null) {
            String lower = uri.toLowerCase(Locale.US);
            for (UriScheme scheme : values()) {
                if (scheme != UNKNOWN && lower.startsWith(scheme.uriPrefix)) {
                    return scheme;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * "file:///sdcard/a.png" -> "/sdcard/a.png".
     */
    public String stripScheme(String uri) {
        // Assumes uri starts with this scheme's prefix, as it does when fromUri returned this
        // scheme.
        return uri.substring(uriPrefix.length());
    }
}
