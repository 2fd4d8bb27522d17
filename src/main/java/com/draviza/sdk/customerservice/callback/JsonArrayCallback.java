/*
 * Receives a JSON array on success, or an error code and message.
 */
package com.draviza.sdk.customerservice.callback;

import org.json.JSONArray;

public interface JsonArrayCallback {

  void onSuccess(JSONArray response);

  void onFailure(int errorCode, String errorMessage);
}
