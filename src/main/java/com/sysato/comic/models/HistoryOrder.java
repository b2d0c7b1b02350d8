/*
 * Plain data holder whose four public String fields are set and read directly, with no behavior of
 * its own.
 */
package com.sysato.comic.models;

/**
 * One Google Play order as sent to the server. purchaseData and signature hold the purchase
 * JSON and its signature, both encrypted with purchaseTime as the key.
 */
public class HistoryOrder {

    public String orderId;

    public String purchaseTime;

    public String purchaseData;

    public String signature;
}
