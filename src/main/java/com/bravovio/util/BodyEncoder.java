/*
 * Builds one body string from a map. Each value is turned into text, then key and text are
 * URL-encoded in UTF-8 and joined as key=value pairs with '&', in the map's iteration order.
 */
package com.bravovio.util;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Encodes parameters as a form body (application/x-www-form-urlencoded). Strings, numbers and
 * booleans are written as text, other objects as JSON text, null as empty.
 */
public class BodyEncoder {
    public static String encode(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            String text;
            if (value == null) {
                text = "";
            } else if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean) {
                text = value.toString();
            } else {
                text = JSON.toJSONString(value);
            }
            // The separator goes before every pair except the first, so there is no leading or
            // trailing '&'; an empty map gives an empty string.
            if (sb.length() > 0) {
                sb.append('&');
            }
            // URLEncoder writes a space as '+', so for example "a b" becomes "a+b".
            sb.append(urlEncode(entry.getKey())).append('=').append(urlEncode(text));
        }
        return sb.toString();
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch is not expected to run.
            return s;
        }
    }
}
