/*
 * Receives a JSON array result, or an error code and message.
 */
package com.draviza.sdk.customerservice.callback;

import org.json.JSONArray;

public interface JsonArrayListener {

  void onSuccess(JSONArray response);

  void onFailure(int errorCode, String errorMessage);
}
