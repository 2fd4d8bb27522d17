/*
 * Listener for account registration: onSuccess carries no data, onError an int code and text.
 */
package com.draviza.sdk.draviza.callback;

/**
 * The DraviZa account was registered. On failure, a code and a message.
 */
public interface RegisterAccountCallback {
    void onSuccess();

    void onError(int code, String message);
}
