/*
 * Callback pair through which the manager and vendors report one result or one failure.
 */
package com.bravovio.thirdparty;

public interface ThirdPartyListener {

    public void onSuccess(int vendor, Object result);

    public void onError(int vendor, int code, String error);
}
