/*
 * Plain holder filled by a native-ad vendor; its fields keep their defaults (0 and null) until
 * set.
 */
package com.bravovio.ad;

/**
 * The texts of a loaded native ad, and how many ads the place asked for.
 */
public class NativeAdInfo {
    public int count;
    public String title;
    public String body;
    public String adChoicesLinkUrl;
}
