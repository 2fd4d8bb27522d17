/*
 * Listener for closing a question: a bare success, or an int code with text.
 */
package com.draviza.sdk.customerservice.callback;

/**
 * The question was closed. On failure, a code and a message.
 */
public interface CloseCallback {

  void onSuccess();

  void onFailure(int errorCode, String errorMessage);
}
