/*
 * Base result model: status and message come from the server's JSON, and a result counts as
 * successful only when status equals "success" exactly.
 */
package com.bravovio.web;

import android.os.Bundle;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Base of the server's result models (parsed with fastjson). requestType and extras are not part of
 * the answer: RequestExecutor copies the request code and the caller's params into them.
 */
public class RequestResult {
    public String status;
    public String message;
    @JSONField(serialize = false, deserialize = false)
    public int requestType;
    @JSONField(serialize = false, deserialize = false)
    public Bundle extras;

    public boolean isSuccess() {
        // The literal comes first, so a null status gives false instead of throwing.
        return "success".equals(status);
    }

    public boolean isValid() {
        return isSuccess();
    }
}
