/*
 * Returns a string map result on success, or a code and message on failure.
 */
package com.draviza.sdk.common.callback;

import java.util.Map;

public interface MapResultCallback {
    void onSuccess(Map<String, String> params);

    void onFail(int code, String msg);
}
