/*
 * A fluent builder over an insertion-ordered map; putting a name again overwrites its value but
 * keeps its first position.
 */
package com.bravovio.util;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects named parameters in order; toMap() gives them as a map, build() as JSON object text.
 */
public class ParamBuilder {
    private final Map<String, Object> params = new LinkedHashMap<>();

    public static ParamBuilder create() {
        return new ParamBuilder();
    }

    public ParamBuilder put(String name, Object value) {
        params.put(name, value);
        return this;
    }

    public Map<String, Object> toMap() {
        // Returns the live map, so later put calls show up in it.
        return params;
    }

    public String build() {
        return JSON.toJSONString(params);
    }
}
