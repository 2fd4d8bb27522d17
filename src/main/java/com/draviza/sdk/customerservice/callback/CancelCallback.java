/*
 * Listener for cancelling a question: onSuccess carries no data, onFailure an int code and text.
 */
package com.draviza.sdk.customerservice.callback;

/**
 * The question was cancelled. On failure, a code and a message.
 */
public interface CancelCallback {

  void onSuccess();

  void onFailure(int errorCode, String errorMessage);
}
