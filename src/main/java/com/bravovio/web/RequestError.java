/*
 * A plain mutable event holder with the request code, an error code, a message and extras; the
 * no-argument constructor leaves the numbers 0 and the references null.
 */
package com.bravovio.web;

import android.os.Bundle;

/**
 * EventBus event for a failed request: requestType is the request code, code the kind of error.
 */
public class RequestError {
    public int requestType;
    public int code;
    public String message;
    public Bundle extras;

    public RequestError() {
    }

    public RequestError(int requestType, int code, String message, Bundle extras) {
        this.requestType = requestType;
        this.code = code;
        this.message = message;
        this.extras = extras;
    }
}
