/*
 * Two request codes, 80 and 81, kept above the ranges AppConstants uses.
 */
package com.sysato.comic.constants;

/**
 * Request codes of the category screen's cached loads (RequestError.requestType).
 */
public class RequestCodes {
    public static final int CACHE_CHANNEL_ERROR = 80;
    public static final int CACHE_CHANNEL_TAES_ERROR = 81;
}
