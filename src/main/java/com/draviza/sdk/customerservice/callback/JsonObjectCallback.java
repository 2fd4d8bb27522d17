/*
 * Receives a JSON object on success, or an error code and message.
 */
package com.draviza.sdk.customerservice.callback;

import org.json.JSONObject;

public interface JsonObjectCallback {
    void onSuccess(JSONObject response);
    void onFailure(int errorCode, String errorMessage);
}
