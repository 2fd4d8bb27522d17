/*
 * Listener for account binding: onSuccess carries no data, onError an int code and text.
 */
package com.draviza.sdk.draviza.callback;

/**
 * The DraviZa account was bound to the current user. On failure, a code and a message.
 */
public interface BindAccountCallback {
    void onSuccess();

    void onError(int code, String message);
}
