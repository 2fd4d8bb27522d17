/*
 * Listener for sending a reply: a bare success, or an int code with text.
 */
package com.draviza.sdk.customerservice.callback;

/**
 * The reply was sent. On failure, a code and a message.
 */
public interface ReplyCallback {

  void onSuccess();

  void onFailure(int errorCode, String errorMessage);
}
