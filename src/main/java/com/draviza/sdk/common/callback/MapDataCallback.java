/*
 * Delivers a string-to-string map on success, or an error code and message.
 */
package com.draviza.sdk.common.callback;

import java.util.Map;

public interface MapDataCallback {
    void onSuccess(Map<String, String> params);

    void onFail(int code, String msg);
}
