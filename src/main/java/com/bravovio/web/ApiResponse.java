/*
 * A plain mutable holder passed from RequestExecutor's background work to the callback on the main
 * thread; the no-argument constructor leaves requestType 0 and both references null.
 */
package com.bravovio.web;

import android.os.Bundle;

/**
 * What a {@link ResponseCallback} receives: the request code given to
 * {@link RequestExecutor#execute(HttpRequest, Class, ResponseCallback, int, Bundle)}, the parsed model
 * (null when the request or the parse failed) and the caller's params.
 */
public class ApiResponse {
    public int requestType;
    public Object data;
    public Bundle params;

    public ApiResponse() {
    }

    public ApiResponse(int requestType, Object data, Bundle params) {
        this.requestType = requestType;
        this.data = data;
        this.params = params;
    }
}
