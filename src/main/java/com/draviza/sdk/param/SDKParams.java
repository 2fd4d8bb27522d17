/*
 * Wraps a HashMap of string keys to arbitrary values as a chainable parameter bag. The put and
 * putAll methods return the same instance. The get methods fall back to a default when a key is
 * absent or mapped to null.
 */
package com.draviza.sdk.param;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * SDK参数结构
 */

public class SDKParams implements Serializable {
    /**
     * 参数存储
     */
    private Map<String, Object> paramMap = new HashMap<>();

    public SDKParams() {
    }

    public SDKParams(String key, Object value) {
        paramMap.put(key, value);
    }

    public boolean isEmpty() {
        return this.paramMap.isEmpty();
    }

    /**
     * Copies the entries of sdkParams, so null or empty input yields an empty instance. The values
     * themselves are shared between both instances, not cloned.
     */
    public SDKParams(SDKParams sdkParams) {
        if (sdkParams != null && !sdkParams.isEmpty()) {
            this.paramMap.putAll(sdkParams.paramMap);
        }
    }

    public boolean contains(String key) {
        return paramMap.containsKey(key);
    }

    public SDKParams put(String key, Object value) {
        paramMap.put(key, value);
        return this;
    }

    public SDKParams putAll(Map<String, Object> map) {
        paramMap.putAll(map);
        return this;
    }

    public Iterator<Map.Entry<String, Object>> iterator() {
        if (paramMap != null) {
            return paramMap.entrySet().iterator();
        }
        return null;
    }

    /**
     * The cast is unchecked, so a stored value of a type other than T passes here and fails with a
     * ClassCastException at the caller's assignment.
     */
    public <T> T get(String key, T defaultObj) {
        Object obj = paramMap.get(key);
        if (obj == null) {
            obj = defaultObj;
        }
        return (T) obj;
    }

    @Override
    public String toString() {
        return paramMap.toString();
    }

    public static <T> T get(SDKParams SDKParams, String key, T defaultObj) {
        return SDKParams == null ? defaultObj : SDKParams.get(key, defaultObj);
    }

    public void remove(String key) { paramMap.remove(key); }

}
