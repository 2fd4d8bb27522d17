/*
 * Listener for submitting a question: onSuccess carries nothing, onFailure an int code and text.
 */
package com.draviza.sdk.customerservice.callback;

/**
 * The question was submitted. On failure, a code and a message.
 */
public interface FeedbackCallback {

  void onSuccess();

  void onFailure(int errorCode, String errorMessage);
}
