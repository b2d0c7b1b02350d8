/*
 * One-method callback that receives an asynchronous request's ApiResponse once it finishes.
 */
package com.bravovio.web;

/**
 * Called on the main thread when an asynchronous request has finished.
 */
public interface ResponseCallback {
    void onResult(ApiResponse response);
}
